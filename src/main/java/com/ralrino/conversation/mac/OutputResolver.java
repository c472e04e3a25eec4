package com.ralrino.conversation.mac;

import com.ralrino.config.condition.MacCondition;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Keeps the replies read from the Skype proxy until the command that waits for them takes them.
 * Replies are keyed by the id the command was sent with.
 */
@Component
@Conditional(MacCondition.class)
public class OutputResolver {

    private final Map<String, JSONObject> replies = new HashMap<>();

    public synchronized void put(String id, JSONObject reply) {
        replies.put(id, reply);
        notifyAll();
    }

    /**
     * Waits up to timeout ms for the reply to the command with this id; null when none came.
     */
    public synchronized JSONObject take(String id, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return replies.remove(id);
    }

    public synchronized void clear() {
        replies.clear();
    }
}
