package com.ralrino.service;

/**
 * The licence server refused the check with a message of its own.
 */
public class LicenseValidationException extends Exception {

    public LicenseValidationException(String message) {
        super(message);
    }
}
