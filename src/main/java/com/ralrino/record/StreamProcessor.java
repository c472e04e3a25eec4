package com.ralrino.record;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Takes the call audio streams for a recording and tells the save listener when data begins.
 * Stream errors are kept as the last error message and passed to the error listeners.
 * The audio is 16 kHz, 16 bit, mono, little-endian PCM, kept per channel until the writer takes it.
 */
@Component
public class StreamProcessor {

    public static final int AUTHOR = 0;

    public static final int PARTICIPANTS = 1;

    private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class);

    private final Map<String, Consumer<String>> errorListeners = new ConcurrentHashMap<>();

    private final ByteArrayOutputStream[] buffers = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};

    private final int[] connections = new int[2];

    private SaveDataListener saveDataListener;

    private volatile boolean started;

    private boolean saving;

    private volatile String lastErrorMessage;

    public boolean isStarted() {
        return started;
    }

    public synchronized void startProcessor() {
        LOGGER.info("Stream processor started");
        buffers[AUTHOR].reset();
        buffers[PARTICIPANTS].reset();
        saving = false;
        started = true;
    }

    public void stopProcessor() {
        LOGGER.info("Stream processor stopped");
        started = false;
    }

    synchronized void setConnected(int channel, boolean connected) {
        connections[channel] += connected ? 1 : -1;
    }

    /**
     * Keeps the data while started; the first data of a recording tells the save listener.
     */
    synchronized void receive(int channel, byte[] data, int length) {
        if (!started) {
            return;
        }
        buffers[channel].write(data, 0, length);
        if (!saving) {
            saving = true;
            saveDataListener.onSave();
        }
    }

    /**
     * Takes the same number of bytes from both channels: as much as every connected channel has,
     * or everything when last. A channel with less data is filled with silence.
     */
    public synchronized byte[][] take(boolean last) {
        int length = last ? 0 : Integer.MAX_VALUE;
        for (int channel = 0; channel < buffers.length; channel++) {
            if (last || connections[channel] > 0) {
                length = last ? Math.max(length, buffers[channel].size()) : Math.min(length, buffers[channel].size());
            }
        }
        length = length == Integer.MAX_VALUE ? 0 : length & ~1;
        byte[][] result = new byte[buffers.length][length];
        for (int channel = 0; channel < buffers.length; channel++) {
            byte[] data = buffers[channel].toByteArray();
            int taken = Math.min(length, data.length);
            System.arraycopy(data, 0, result[channel], 0, taken);
            buffers[channel].reset();
            buffers[channel].write(data, taken, data.length - taken);
        }
        return result;
    }

    public void setSaveDataListener(SaveDataListener saveDataListener) {
        this.saveDataListener = saveDataListener;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage) {
        this.lastErrorMessage = lastErrorMessage;
    }

    /**
     * Keeps the message and tells the error listeners.
     */
    void onError(String message) {
        setLastErrorMessage(message);
        errorListeners.values().forEach(listener -> listener.accept(message));
    }

    /**
     * A listener with an existing id replaces the old one.
     */
    public void addErrorListener(String id, Consumer<String> listener) {
        errorListeners.put(id, listener);
    }
}
