package com.ralrino.service.account.exceptions;

/**
 * A connection to an account, or to the licence server, failed. The message is shown to the user.
 */
public class ConnectException extends Exception {

    public ConnectException(String message) {
        super(message);
    }
}
