package com.ralrino.media.editor;

/**
 * Told when the ratio of the captured window changes during a video recording.
 */
public interface ResolutionListener {

    void ratioChanged();
}
