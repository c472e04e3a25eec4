package com.ralrino.service.account.exceptions;

/**
 * An upload to an account failed. A processed exception carries the final message for the user,
 * otherwise the caller may replace it with a connection message.
 */
public class UploadException extends Exception {

    private final boolean processed;

    public UploadException(String message) {
        this(message, false);
    }

    public UploadException(String message, boolean processed) {
        super(message);
        this.processed = processed;
    }

    public boolean isProcessed() {
        return processed;
    }
}
