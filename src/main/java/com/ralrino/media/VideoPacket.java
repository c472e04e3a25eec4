package com.ralrino.media;

import java.awt.image.BufferedImage;

/**
 * One captured frame with its time from the start of the recording in nanoseconds.
 */
public class VideoPacket {

    final long timestamp;

    final BufferedImage image;

    public VideoPacket(long timestamp, BufferedImage image) {
        this.timestamp = timestamp;
        this.image = image;
    }
}
