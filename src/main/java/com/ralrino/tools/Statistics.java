package com.ralrino.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.log4j.Logger;

/**
 * Timings written to the log: named spans (start-up, panels) and the total time spent grabbing
 * and converting screen frames.
 */
public final class Statistics {

    private static final Logger LOGGER = Logger.getLogger(Statistics.class);

    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

    private static final LongAdder MAKE = new LongAdder();

    private static final LongAdder CONVERT = new LongAdder();

    private Statistics() {
    }

    public static void start(String name) {
        STARTS.put(name, System.currentTimeMillis());
    }

    /**
     * Logs the time since start(name). A name not started, or already stopped, is ignored.
     */
    public static void stop(String name) {
        Long start = STARTS.remove(name);
        if (start != null) {
            LOGGER.info(name + ": " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Milliseconds spent grabbing screen frames.
     */
    public static LongAdder getMake() {
        return MAKE;
    }

    /**
     * Milliseconds spent converting screen frames.
     */
    public static LongAdder getConvert() {
        return CONVERT;
    }
}
