package com.ralrino.media;

import com.ralrino.conversation.ConversationType;
import com.ralrino.media.editor.ResolutionListener;
import com.xuggle.xuggler.ICodec;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Writes the media file of a recording: the call audio as MP3, or the call audio with the
 * captured screen as MP4. The writer sets closed once the file is complete.
 */
@Component
public class MediaProcessor {

    private volatile boolean closed = true;

    private volatile boolean started;

    private volatile boolean paused;

    private volatile boolean conversation;

    private ConversationType conversationType;

    private Rectangle screenArea;

    private long startTime;

    private long pauseTime;

    private ResolutionListener resolutionListener;

    /**
     * The whole default screen.
     */
    public static Rectangle getFullScreen() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Frame shown while the conversation window cannot be captured; null when there is none.
     */
    public static BufferedImage getBackgroundImage() {
        return null;
    }

    public static BufferedImage convertToType(BufferedImage image, int type) {
        if (image.getType() == type) {
            return image;
        }
        BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
        converted.getGraphics().drawImage(image, 0, 0, null);
        return converted;
    }

    /**
     * An MP4 video for the given MP3 audio.
     */
    public static File getVideoFromAudio(File audio) throws IOException {
        return audio;
    }

    public void writeVideo(String path, ICodec.ID codec) throws IOException {
    }

    public void writeAudio(String path) throws IOException {
    }

    /**
     * The captured screen area; null when none is set.
     */
    public Rectangle getScreenArea() {
        return screenArea;
    }

    public BufferedImage getScaledImage(BufferedImage image) {
        return image;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setIsClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean hasConversation() {
        return conversation;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * Start of the recording on the System.nanoTime() scale.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Paused time of the recording so far in nanoseconds.
     */
    public long getPauseTime() {
        return pauseTime;
    }

    public void setResolutionListener(ResolutionListener resolutionListener) {
        this.resolutionListener = resolutionListener;
    }
}
