/*
 * Listens to Skype chat events and forwards the messages that belong to the current call to the
 * CallTracker. Both callbacks first pass isValid: a said message, a call in progress, chat
 * recording enabled for the detected type, at most one participant, and a chat whose members can
 * be read. A received message triggers a rescan of the chat's most recent messages, so earlier
 * ones are offered too. Sent messages are added directly, including the localized recording notice
 * when every chat member is a conversation user. Whether a message belongs to the call is decided
 * by chat tracking or membership.
 */
package com.ralrino.record;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.service.SettingService;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.ChatMessageAdapter;
import com.skype.SkypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChatMessagesRecorder extends ChatMessageAdapter {

    @Autowired
    private CallTracker callTracker;

    @Autowired
    private SkypeCallDetector callDetector;

    @Autowired
    private SettingService settingService;

    @Autowired
    private LocaleMessageSource messageSource;

    /**
     * How many of the newest messages are rescanned for each received message.
     */
    private static final int TOP_MESSAGE_COUNT = 10;

    private static final Logger LOGGER = Logger.getLogger(ChatMessagesRecorder.class);

    @Override
    public synchronized void chatMessageReceived(ChatMessage chatMessage) throws SkypeException {
        if (isValid(chatMessage)) {
            logMessage(chatMessage);
            // Messages seen on earlier events are offered again, so the tracker can get the same
            // message more than once.
            for (ChatMessage message : getLastMessages(chatMessage)) {
                if (isConversation(message)) {
                    callTracker.addChatMessage(message);
                }
            }
        }
    }

    @Override
    public void chatMessageSent(ChatMessage chatMessage) throws SkypeException {
        if (isValid(chatMessage)) {
            logMessage(chatMessage);
            // The notice counts only if its text matches the localized "notify.call.recording"
            // message and the chat holds no one outside the conversation.
            if (isConversation(chatMessage) || (chatMessage.getContent().equals(messageSource.getMessage("notify.call.recording")) && containsAllConversationUsers(chatMessage.getChat()))) {
                callTracker.addChatMessage(chatMessage);
            }
        }
    }

    /**
     * For an unreadable chat, the sender decides. Otherwise the chat must be tracked, or, while no
     * chats are tracked, it must include every conversation user.
     */
    private boolean isConversation(ChatMessage message) throws SkypeException {
        Chat chat = message.getChat();
        if (!isCorrect(chat)) {
            return callDetector.getConversationUsers().contains(message.getSender());
        }
        return callTracker.getChats().contains(chat) || (callTracker.getChats().isEmpty() && containsConversationUsers(chat));
    }

    private boolean containsConversationUsers(Chat chat) throws SkypeException {
        // Checks that all conversation users are chat members, while containsAllConversationUsers
        // checks that all members are conversation users. Example: users {A,B} and chat {A,B,C}
        // make this true and the other false.
        return isCorrect(chat) && CollectionUtils.isSubCollection(callDetector.getConversationUsers(), Arrays.asList(chat.getAllMembers()));
    }

    private boolean containsAllConversationUsers(Chat chat) throws SkypeException {
        return isCorrect(chat) && callDetector.getConversationUsers().containsAll(Arrays.asList(chat.getAllMembers()));
    }

    //a chat is usable only if its members can be read
    public boolean isCorrect(Chat chat) {
        if (chat != null) {
            try {
                // Called only to see whether it throws; any Throwable makes the chat unusable.
                chat.getAllMembers();
                return true;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Returns the ten highest-id messages in ascending order, with the given message first when it
     * is older. Example: ids 1..25 give 16..25.
     */
    private List<ChatMessage> getLastMessages(ChatMessage chatMessage) throws SkypeException {
        if (!isCorrect(chatMessage.getChat())) {
            // An unreadable chat yields just the message itself.
            return Collections.singletonList(chatMessage);
        }
        ChatMessage[] messages = chatMessage.getChat().getAllChatMessages();
        List<ChatMessage> topMessages = new ArrayList<ChatMessage>();
        Arrays.sort(messages, (o1, o2) -> {
            try {
                // Sorts by numeric id, highest first. Ids that fail to parse compare as equal.
                return new Integer(o2.getId()) - new Integer(o1.getId());
            } catch (Exception ignore) {
            }
            return 0;
        });
        try {
            //copy top messages
            topMessages.addAll(Arrays.asList(messages).subList(0, Math.min(TOP_MESSAGE_COUNT, messages.length)));
            //add latest message if it's not in top list
            if (!topMessages.contains(chatMessage) && topMessages.size() < messages.length) {
                // Looks past the top ten for the received message and adds it alone.
                for (int i = TOP_MESSAGE_COUNT; i < messages.length; i++) {
                    if (messages[i].equals(chatMessage)) {
                        topMessages.add(messages[i]);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // The error is logged and whatever was collected so far is returned.
            LOGGER.error(e.getMessage(), e);
        }
        // Turned to ascending order so the tracker gets the oldest message first.
        Collections.reverse(topMessages);
        return topMessages;
    }

    private boolean isValid(ChatMessage chatMessage) throws SkypeException {
        // Chat is recorded only when the tracker lists at most one participant.
        return chatMessage.getType() == ChatMessage.Type.SAID && callTracker.isInprogress() &&
                settingService.getRecordChat(callDetector.getType()) && callTracker.getParticipants().size() <= 1
                && isCorrect(chatMessage.getChat());
    }

    private void logMessage(ChatMessage chatMessage) throws SkypeException {
        LOGGER.info(
                chatMessage.getId() + " " + chatMessage.getChat().getId() + " [" + chatMessage.getSenderId() + "] " +
                        chatMessage.getContent());
    }

}
