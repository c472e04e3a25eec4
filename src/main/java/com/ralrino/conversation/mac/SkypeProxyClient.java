package com.ralrino.conversation.mac;

import com.ralrino.config.condition.MacCondition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Default ClientImplementor, chosen by the property mac.skype.proxy.bean.name.
 */
@Component("skypeProxyClient")
@Conditional(MacCondition.class)
public class SkypeProxyClient implements ClientImplementor {

    private final AtomicInteger actionId = new AtomicInteger();

    @Override
    public void init() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void exit() {
    }

    @Override
    public JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException {
        throw new MacClientException("Skype proxy not ready.");
    }

    @Override
    public int nextActionId() {
        return actionId.incrementAndGet();
    }

    @Override
    public Map<String, JSONObject> readEvents(List<String> errorLines) {
        return Collections.emptyMap();
    }
}
