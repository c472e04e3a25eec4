package com.ralrino.record;

/**
 * Told when the audio data of a recording begins, so the media file can be written.
 */
public interface SaveDataListener {

    void onSave();
}
