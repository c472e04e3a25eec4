package com.ralrino.media.capture;

/**
 * Extra pause between captured frames, in milliseconds, while the capture runs.
 */
public class PerformanceCounter {

    private volatile boolean running = true;

    private volatile long interval;

    public long getInterval() {
        return interval;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
