package com.ralrino.record;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Takes the call audio streams for a recording and tells the save listener when data begins.
 * Stream errors are kept as the last error message and passed to the error listeners.
 */
@Component
public class StreamProcessor {

    private static final Logger LOGGER = Logger.getLogger(StreamProcessor.class);

    private final Map<String, Consumer<String>> errorListeners = new ConcurrentHashMap<>();

    private SaveDataListener saveDataListener;

    private volatile boolean started;

    private volatile String lastErrorMessage;

    public boolean isStarted() {
        return started;
    }

    public void startProcessor() {
        LOGGER.info("Stream processor started");
        started = true;
    }

    public void stopProcessor() {
        LOGGER.info("Stream processor stopped");
        started = false;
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
     * A listener with an existing id replaces the old one.
     */
    public void addErrorListener(String id, Consumer<String> listener) {
        errorListeners.put(id, listener);
    }
}
