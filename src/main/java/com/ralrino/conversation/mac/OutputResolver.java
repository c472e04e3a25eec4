package com.ralrino.conversation.mac;

import com.ralrino.config.condition.MacCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Keeps the output lines read from the Skype proxy until they are resolved to replies.
 */
@Component
@Conditional(MacCondition.class)
public class OutputResolver {

    public void clear() {
    }
}
