/*
 * Defines tracking of one call: whether it is in progress, its participants, chats and collected
 * chat messages, and its conversation type, with reset and finish bracketing a call.
 */
package com.ralrino.record;

import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.SkypeException;
import com.skype.User;

import java.util.Collection;
import java.util.List;

public interface CallTracker {

    /**
     * Implementations may derive this apart from setInprogress; MacCallTracker uses start and end
     * times.
     */
    boolean isInprogress();

    void setInprogress(boolean inProgress);

    void addParticipants(Collection<User> users);

    void sendChatMessage(User user) throws SkypeException;

    void finish();

    void reset();

    List<String> getParticipants();

    List<Message> getChatMessages();

    void addChatMessage(ChatMessage chatMessage) throws SkypeException;

    Collection<Chat> getChats();

    void removeChat(Chat chat);

    void addChats(List<Chat> chats);

    ConversationType getType();

    void setType(ConversationType conversationType);


}
