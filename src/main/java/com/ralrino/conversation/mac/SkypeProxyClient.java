/*
 * Starts the Skype proxy as a child java process and exchanges one JSON object per line with it.
 * init builds the command line and starts two daemon reader threads: output lines are parsed and
 * sent either to the OutputResolver (replies, by replyTo) or to the events queue, and error output
 * lines go to the errorLines queue. executeCommand writes a command under this object's lock and,
 * when asked to wait, blocks on the resolver for the reply carrying its id. readEvents later
 * drains both queues for the caller. init must succeed before commands go out; destroy closes the
 * input and stops the process, and exit also drops unread events.
 */
package com.ralrino.conversation.mac;

import com.ralrino.config.condition.MacCondition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Default ClientImplementor, chosen by the property mac.skype.proxy.bean.name. Runs the Skype
 * proxy as a separate java process and talks to it one JSON object per line: commands
 * {id, command, params, wait} go to its input; its output carries replies {replyTo, type,
 * responseObject} (only for commands sent with wait) and events {id, action, EventData, status},
 * where id is the listener's action id. Its error output lines are handed on as error lines.
 */
@Component("skypeProxyClient")
@Conditional(MacCondition.class)
public class SkypeProxyClient implements ClientImplementor {

    private static final Logger LOGGER = Logger.getLogger(SkypeProxyClient.class);

    /**
     * Milliseconds executeCommand waits for a reply before it throws, so a silent proxy costs up
     * to ten seconds for each waited command.
     */
    private static final long REPLY_TIMEOUT = 10000;

    /**
     * Source of nextActionId and of every command id; incrementAndGet keeps ids unique across
     * threads, and the first one is 1.
     */
    private final AtomicInteger actionId = new AtomicInteger();

    /**
     * Filled by the output reader thread and emptied by readEvents; exit clears it.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();

    /**
     * Holds the proxy's error output and also the message of a failed start, until readEvents
     * moves them to the caller's list.
     */
    private final BlockingQueue<String> errorLines = new LinkedBlockingQueue<>();

    @Autowired
    private OutputResolver outputResolver;

    /**
     * The java executable of the runtime the proxy needs; empty means the one running this program.
     */
    @Value("${mac.skype.proxy.java:}")
    private String java;

    /**
     * Split on whitespace after the java executable, so no single argument can contain a space.
     */
    @Value("${mac.skype.proxy.args}")
    private String args;

    /**
     * Null before init, after a failed start and after destroy.
     */
    private Process process;

    /**
     * Guarded by this object's lock together with process; autoflush makes each println reach the
     * proxy at once.
     */
    private PrintWriter input;

    @Override
    public synchronized void init() {
        List<String> command = new ArrayList<>();
        // With no configured executable, the java under this JVM's java.home is used, e.g.
        // <java.home>/bin/java.
        command.add(StringUtils.isEmpty(java) ? Paths.get(System.getProperty("java.home"), "bin", "java").toString() : java);
        command.addAll(Arrays.asList(StringUtils.split(args)));
        LOGGER.info("Starting Skype proxy: " + command);
        try {
            // On failure process stays null and no reader starts; the message goes to errorLines
            // so the next readEvents hands it to the caller.
            process = new ProcessBuilder(command).start();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            errorLines.add(e.getMessage());
            return;
        }
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        // Both pipes get their own reader so neither fills up and stalls the proxy.
        read(process.getInputStream(), this::readLine);
        read(process.getErrorStream(), errorLines::add);
    }

    /**
     * Starts a daemon thread, so it never keeps the JVM alive, that passes each line to the
     * consumer until end of stream; an IOException only ends the thread.
     */
    private void read(InputStream stream, Consumer<String> consumer) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (IOException e) {
                LOGGER.debug(e.getMessage());
            }
        }, "skype-proxy-reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void readLine(String line) {
        try {
            // A line that fails to parse, or parses to a non-object such as an array (the cast
            // throws), is logged as plain output.
            JSONObject jo = (JSONObject) new JSONParser().parse(line);
            // replyTo must be a string equal to the sent id; anything else throws
            // ClassCastException and the line is only logged.
            if (jo.containsKey("replyTo")) {
                outputResolver.put((String) jo.get("replyTo"), jo);
            } else {
                events.add(jo);
            }
        } catch (ParseException | ClassCastException e) {
            LOGGER.info("Skype proxy output: " + line);
        }
    }

    /**
     * Ready once the started proxy answers.
     */
    @Override
    public boolean isReady() {
        try {
            // The ping is only sent to a live process; a ping with no reply within REPLY_TIMEOUT
            // throws, which here means not ready.
            return process != null && process.isAlive() && executeCommand("proxy.ping", null, true) != null;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized void destroy() {
        // A second call does nothing; closing the input first ends the proxy's command stream
        // before the process is stopped.
        if (process != null) {
            input.close();
            process.destroy();
            process = null;
            input = null;
        }
    }

    @Override
    public void exit() {
        destroy();
        // Unread events of the stopped process are dropped; error lines are kept for the next
        // readEvents.
        events.clear();
    }

    /**
     * Returns the proxy's reply when waitResult is set, otherwise null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException {
        // Sent as a string, e.g. "7", the same key the resolver stores the reply under.
        String id = "" + nextActionId();
        JSONObject jo = new JSONObject();
        jo.put("id", id);
        jo.put("command", command);
        jo.put("params", params);
        jo.put("wait", waitResult);
        // The lock keeps lines from concurrent callers whole and orders the write with destroy;
        // the wait for the reply is outside it so other commands can run meanwhile.
        synchronized (this) {
            if (input == null) {
                throw new MacClientException("Skype proxy is not started.");
            }
            input.println(jo.toJSONString());
            // PrintWriter hides IOExceptions; checkError reports one, e.g. when the proxy's input
            // pipe has closed.
            if (input.checkError()) {
                throw new MacClientException("Skype proxy does not take commands.");
            }
        }
        if (!waitResult) {
            return null;
        }
        try {
            // A reply read before take starts stays in the resolver, so it is still found; null
            // means none came within REPLY_TIMEOUT.
            JSONObject reply = outputResolver.take(id, REPLY_TIMEOUT);
            if (reply == null) {
                throw new MacClientException("No reply from Skype proxy to " + command);
            }
            return reply;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
            throw new MacClientException("Interrupted while waiting for " + command);
        }
    }

    @Override
    public int nextActionId() {
        return actionId.incrementAndGet();
    }

    /**
     * Takes the events read so far, at most one per action id; later ones wait for the next call.
     */
    @Override
    public Map<String, JSONObject> readEvents(List<String> errorLinesOut) {
        // Error lines are moved on every call, whether or not events are waiting.
        errorLines.drainTo(errorLinesOut);
        Map<String, JSONObject> result = new HashMap<>();
        JSONObject event;
        // Stops at the first event whose id is already taken, even if later ones have new ids, so
        // each id's events come out in order, one per call. E.g. queue A1, B1, A2, C1 gives {A:
        // A1, B: B1}; A2 and C1 stay.
        while ((event = events.peek()) != null && !result.containsKey(event.get("id"))) {
            result.put((String) event.get("id"), events.poll());
        }
        return result;
    }
}
