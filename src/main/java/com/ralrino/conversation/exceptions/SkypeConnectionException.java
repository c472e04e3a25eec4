package com.ralrino.conversation.exceptions;

import org.apache.commons.lang3.StringUtils;

/**
 * Skype refused or could not complete the connection; the status names the connector state.
 */
public class SkypeConnectionException extends Exception {

    public SkypeConnectionException(String message, String status) {
        super(StringUtils.isEmpty(status) ? message : message + ": " + status);
    }
}
