package com.ralrino.conversation.mac;

/**
 * The Skype proxy could not be started or did not answer a command.
 */
public class MacClientException extends Exception {

    public MacClientException(String message) {
        super(message);
    }
}
