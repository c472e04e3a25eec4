package com.ralrino.service.account.exceptions;

/**
 * The Evernote server does not speak the protocol version of the client library.
 */
public class EvernoteIncompatibleProtocolException extends Exception {
}
