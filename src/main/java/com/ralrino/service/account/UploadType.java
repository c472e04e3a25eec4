package com.ralrino.service.account;

/**
 * 
 * Upload Type
 */
public enum UploadType {
    VIDEO, AUDIO, TEXT, SNAPSHOT;

    /**
     * Return an internal identifier for identifying UploadType.
     * @return id
     */
    public String getId() {
        // The ids are the message keys of the upload type labels. Every constant has a case, so the
        // default branch is not reached.
        switch (this) {
        	case AUDIO:
        		return "apply.audio";
            case VIDEO:
                return "apply.video";
            case TEXT:
                return "apply.chat";
            case SNAPSHOT:
                return "apply.snapshots";
            default:
                return null;
        }
    }
}
