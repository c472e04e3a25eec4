// Stand-in for the Skype proxy process that the macOS build runs next to Skype (MacClient talks to
// it through SkypeProxyClient). It reads one JSON command per line on its input
// ({id, command, params, wait}), answers commands sent with wait by {replyTo, type, responseObject}
// (responseObject is JSON text, names hex UTF-8) and writes events {id, action, EventData, status}
// for the listener ids it was given. It keeps a signed-in profile, the calls and the call tracker
// state (in progress, participants, chat messages), so a recorded call gets participants and chat,
// and while there are calls it streams generated audio (16 kHz, 16 bit, mono PCM) to the output and
// microphone ports given with the service settings, with stubs.skype.SkypeClient.stream.
// Start: the program starts it itself with the java arguments of "mac.skype.proxy.args". Besides
// MacClient's commands it takes, for driving it by hand or from tests:
//   stub.call <userId> <full name>   a call with that user starts
//   stub.chat <sender> <text>        a chat message in the call
//   stub.hangup                      the calls end
package stubs.skypeproxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.skype.SkypeClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SkypeProxy {
    private static final String PROFILE = "Proxy User";

    private final Set<String> connectorListeners = new LinkedHashSet<>();
    private final Set<String> callListeners = new LinkedHashSet<>();
    private final Map<String, String> calls = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<Integer> streams = ConcurrentHashMap.newKeySet();
    private final Set<String> participants = new LinkedHashSet<>();
    private final JSONArray chat = new JSONArray();
    private boolean inprogress;
    private boolean messageSend;
    private boolean recordChat = true;
    private String notice = "";
    private int outputPort;
    private int micPort;
    private int callId = 100;

    public static void main(String[] args) throws Exception {
        SkypeProxy proxy = new SkypeProxy();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            JSONObject command = (JSONObject) JSONValue.parse(line);
            List<?> params = command.get("params") == null ? new ArrayList<>() : (List<?>) command.get("params");
            Object result = proxy.execute((String) command.get("command"), params);
            if (Boolean.TRUE.equals(command.get("wait"))) {
                JSONObject reply = new JSONObject();
                reply.put("replyTo", command.get("id"));
                reply.put("type", result == null ? "ERROR" : "OK");
                reply.put("responseObject", result == null ? "\"NO_RESPONSE\"" : JSONValue.toJSONString(result));
                print(reply);
            }
        }
    }

    /** The reply's content, or null for a command it does not know. */
    private Object execute(String command, List<?> params) {
        switch (command) {
            case "connector.addConnectorListener":
                connectorListeners.add((String) params.get(0));
                return "";
            case "skype.addCallListener":
                callListeners.add((String) params.get(0));
                return "";
            case "proxy.ping":
            case "connector.isRunning":
                return message("true");
            case "connector.executeResponseWithHeader":
                return message("SKYPEVERSION 8.0.0");
            case "detector.connectBlock":
                connectorListeners.forEach(id -> event(id, "statusChanged", null, "ATTACHED"));
                JSONObject attached = message("true");
                attached.put("access_status", "ATTACHED");
                return attached;
            case "skype.getProfileFullName":
                return message(hex(PROFILE));
            case "skype.allActiveCallsLength":
            case "skype.inProgressCallsLength":
            case "skype.processedCallsLength":
                return message("" + calls.size());
            case "detector.hasConversationBlock":
                return message("" + !calls.isEmpty());
            case "detector.getConversationUsers":
                JSONArray users = new JSONArray();
                users.addAll(calls.keySet());
                return users;
            case "service.setServiceSettings":
                messageSend = Boolean.parseBoolean((String) params.get(0));
                recordChat = Boolean.parseBoolean((String) params.get(1));
                notice = (String) params.get(2);
                outputPort = Integer.parseInt((String) params.get(4));
                micPort = Integer.parseInt((String) params.get(5));
                return "";
            case "callTracker.setInprogress":
                inprogress = Boolean.parseBoolean((String) params.get(0));
                if (inprogress) {
                    calls.values().forEach(participants::add);
                }
                return "";
            case "callTracker.finish":
                inprogress = false;
                return "";
            case "callTracker.reset":
                inprogress = false;
                participants.clear();
                chat.clear();
                return "";
            case "callTracker.addParticipants":
                params.forEach(name -> participants.add((String) name));
                return "";
            case "callTracker.getParticipants":
                JSONArray names = new JSONArray();
                participants.forEach(name -> names.add(hex(name)));
                return names;
            case "callTracker.getChatMessages":
                return chat;
            case "stub.call":
                String id = "" + callId++;
                calls.put((String) params.get(0), (String) params.get(1));
                callListeners.forEach(listener -> event(listener, "callReceived", id, null));
                SkypeClient.stream(streams, outputPort, 660, () -> !calls.isEmpty());
                SkypeClient.stream(streams, micPort, 440, () -> !calls.isEmpty());
                if (inprogress) {
                    participants.add((String) params.get(1));
                    if (messageSend) {
                        chatMessage(PROFILE, notice);
                    }
                }
                return id;
            case "stub.chat":
                chatMessage((String) params.get(0), (String) params.get(1));
                return "";
            case "stub.hangup":
                calls.clear();
                return "";
            default:
                // connect, timeouts, debug and the like need no reply; unknown ones waited for fail
                return null;
        }
    }

    private void chatMessage(String sender, String content) {
        if (inprogress && recordChat) {
            JSONObject message = new JSONObject();
            message.put("content", hex(content));
            message.put("sender", hex(sender));
            message.put("time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            chat.add(message);
        }
    }

    private static JSONObject message(String text) {
        JSONObject message = new JSONObject();
        message.put("message", text);
        return message;
    }

    private static void event(String id, String action, String data, String status) {
        JSONObject event = new JSONObject();
        event.put("id", id);
        event.put("action", action);
        event.put("EventData", data);
        event.put("status", status);
        print(event);
    }

    private static synchronized void print(JSONObject object) {
        System.out.println(object.toJSONString());
        System.out.flush();
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
