package com.ralrino.service.transcribe;

/**
 * State of a transcription job as the transcription server reports it.
 */
public enum TranscriptionStatus {
    PROCESSING, DONE, NOT_FOUND, ERROR;

    /**
     * Reads the server's status text, ignoring case. Unknown text counts as ERROR.
     */
    public static TranscriptionStatus parse(String text) {
        for (TranscriptionStatus status : values()) {
            if (status.name().equalsIgnoreCase(text)) {
                return status;
            }
        }
        return ERROR;
    }
}
