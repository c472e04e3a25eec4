package com.ralrino.service.account.exceptions;

/**
 * The file to attach to a note is too small to be a recording.
 */
public class EvernoteEmptyFileException extends Exception {

    public EvernoteEmptyFileException(String fileName) {
        super(fileName);
    }
}
