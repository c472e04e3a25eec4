package com.ralrino.conversation;

/**
 * Conversation programs whose calls can be recorded.
 */
public enum ConversationType {
    SKYPE, VIBER, GOTOMEETING, WEBEX, FACETIME
}
