package com.ralrino.conversation.mac;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Transport to the Skype proxy process on macOS: starts and stops it, sends commands and reads
 * the events it reports.
 */
public interface ClientImplementor {

    void init();

    boolean isReady();

    void destroy();

    void exit();

    JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException;

    int nextActionId();

    /**
     * Events by action id; the proxy's error output lines are added to errorLines.
     */
    Map<String, JSONObject> readEvents(List<String> errorLines) throws MacClientException, ParseException;
}
