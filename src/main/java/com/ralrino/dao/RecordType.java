package com.ralrino.dao;

/**
 * What a call record holds: a video with sound, sound only, or snapshots only.
 */
public enum RecordType {
    Video, Audio, Snapshot
}
