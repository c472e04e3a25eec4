package com.ralrino.record.window;

import com.ralrino.conversation.ConversationType;

import org.springframework.stereotype.Component;

/**
 * Finds the window of a conversation program and raises or lowers it. A window is known by its
 * title; null when none is found.
 */
@Component
public class WindowFinder {

    public String getConversation(ConversationType type) {
        return null;
    }

    public void moveToTop(String window) {
    }

    public void moveToBack(String window) {
    }
}
