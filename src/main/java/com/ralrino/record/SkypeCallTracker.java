/*
 * Collection state is guarded by the object's monitor: every method that touches the lists or sets
 * is synchronized, and each getter hands out a copy so callers can iterate while other threads
 * keep adding. The in-progress flag and the type are set and read without the lock. reset empties
 * everything and clears the flag, while finish only clears the flag.
 */
package com.ralrino.record;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.condition.MacCondition;
import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.SkypeException;
import com.skype.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Component;

/**
 * Call tracker everywhere but on macOS: keeps the participants, chats and chat messages of the
 * tracked call in memory and talks to Skype through skype-java-api.
 */
@Component
@Conditional(SkypeCallTracker.NotMacCondition.class)
public class SkypeCallTracker implements CallTracker {

    @Autowired
    private LocaleMessageSource messageSource;

    /**
     * User ids, each kept once, in the order first added.
     */
    private final List<String> participants = new ArrayList<>();

    private final List<Message> messages = new ArrayList<>();

    /**
     * Ids of messages already stored, so a message seen again is not added twice.
     */
    private final Set<String> messageIds = new HashSet<>();

    /**
     * Keeps chats in first-added order without duplicates.
     */
    private final Set<Chat> chats = new LinkedHashSet<>();

    /**
     * Volatile so the flag can be read without the lock from other threads.
     */
    private volatile boolean inprogress;

    private ConversationType type;

    @Override
    public boolean isInprogress() {
        return inprogress;
    }

    @Override
    public void setInprogress(boolean inprogress) {
        this.inprogress = inprogress;
    }

    @Override
    public synchronized void addParticipants(Collection<User> users) {
        // Duplicates are dropped by a linear contains check, so adding the same user twice keeps
        // one id.
        for (User user : users) {
            if (!participants.contains(user.getId())) {
                participants.add(user.getId());
            }
        }
    }

    /**
     * Tells the user by chat that the call is being recorded.
     */
    @Override
    public void sendChatMessage(User user) throws SkypeException {
        user.send(messageSource.getMessage("notify.call.recording"));
    }

    @Override
    public void finish() {
        // Keeps participants, messages and chats so they can still be read after the call; only
        // reset clears them.
        setInprogress(false);
    }

    @Override
    public synchronized void reset() {
        setInprogress(false);
        participants.clear();
        messages.clear();
        messageIds.clear();
        chats.clear();
    }

    @Override
    public synchronized List<String> getParticipants() {
        return new ArrayList<>(participants);
    }

    @Override
    public synchronized List<Message> getChatMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Keeps the message once, with its chat.
     */
    @Override
    public synchronized void addChatMessage(ChatMessage chatMessage) throws SkypeException {
        // The chat is recorded even when its message is a duplicate.
        chats.add(chatMessage.getChat());
        // Set.add returns false for an id already seen, which skips building the message.
        if (messageIds.add(chatMessage.getId())) {
            Message message = new Message();
            message.setTime(chatMessage.getTime());
            message.setSender(chatMessage.getSenderDisplayName());
            message.setContent(chatMessage.getContent());
            messages.add(message);
        }
    }

    @Override
    public synchronized Collection<Chat> getChats() {
        return new ArrayList<>(chats);
    }

    @Override
    public synchronized void removeChat(Chat chat) {
        chats.remove(chat);
    }

    @Override
    public synchronized void addChats(List<Chat> chats) {
        this.chats.addAll(chats);
    }

    @Override
    public ConversationType getType() {
        return type;
    }

    @Override
    public void setType(ConversationType type) {
        this.type = type;
    }

    static class NotMacCondition extends MacCondition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Negates MacCondition so this tracker is registered only when that condition does not
            // match.
            return !super.matches(context, metadata);
        }
    }
}
