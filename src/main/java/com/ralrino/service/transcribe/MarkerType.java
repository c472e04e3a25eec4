package com.ralrino.service.transcribe;

/**
 * Who speaks in a transcript line: the recording user or the other participants.
 */
public enum MarkerType {
    AUTHOR, PARTICIPANTS
}
