package com.ralrino.service.account.exceptions;

/**
 * Evernote refused the authorisation.
 */
public class EvernoteAuthException extends Exception {
}
