/*
 * Implements CallTracker for macOS, enabled by MacCondition. It keeps call start and end times
 * locally and forwards reset, setInprogress and finish to a MacClient delegate. A small HTTP
 * server on loopback port 9876 takes a comma-separated participants query parameter and passes it
 * to the delegate while the in-progress flag is set. Participants and chat messages come from the
 * delegate, for Skype conversations only. The interface's chat and user methods do nothing here,
 * and getChats returns an empty set. The expected order is reset at call start, then
 * setInprogress, then finish.
 */
package com.ralrino.record;

import com.ralrino.config.condition.MacCondition;
import com.ralrino.conversation.ConversationType;
import com.ralrino.conversation.mac.MacClient;
import com.ralrino.entities.Message;
import com.ralrino.service.SettingService;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.SkypeException;
import com.skype.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.SocketConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacCallTracker implements CallTracker {

    private static final Logger LOGGER = Logger.getLogger(MacCallTracker.class);

    /**
     * Used here only as the lock shared by the HTTP handler and reset. It is never filled;
     * participants are read from the delegate.
     */
    private final List<String> participants = Collections.synchronizedList(new ArrayList<String>());

    private ConversationType type;

    /**
     * One thread, so the proxy gets reset, setInprogress and finish in the order they were made.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        // A daemon thread, so pending delegate tasks do not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private MacClient delegate;

    @Autowired
    protected SettingService settingService;

    private Date startTime;

    private Date endTime;

    /**
     * Set by setInprogress and read by the HTTP handler. It is separate from isInprogress, which
     * is based on the start and end times.
     */
    private boolean inprogress;

    private Server server;

    /**
     * Starts the HTTP listener. A failure to bind is only logged, and the tracker still works
     * without it.
     */
    public MacCallTracker() {
        Container container = new Container() {

            @Override
            public void handle(Request request, Response response) {
                try {
                    Query query = request.getQuery();
                    // This local shadows the field, hence the MacCallTracker.this qualifier used
                    // below for the lock.
                    String participants = query.get("participants");
                    //send participants in case skype inprogress and we received participants
                    if (StringUtils.isNotBlank(participants) && wasInprogress()) {
                        List<String> participantList = new ArrayList<String>();
                        // Splits without trimming, and String.split drops trailing empty parts:
                        // "a,b," gives [a, b] and "a, b" gives [a, " b"].
                        for (String participant : participants.split(",")) {
                            participantList.add(participant);
                        }
                        synchronized (MacCallTracker.this.participants) {
                            delegate.addParticipants(participantList);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                }

                try {
                    // Closes the response whatever happened above, so the caller gets an empty
                    // reply.
                    response.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
        };
        try {
            server = new ContainerServer(container);
            SocketConnection connection = new SocketConnection(server);
            // Binds to the loopback address, so only local processes can connect.
            SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 9876);
            connection.connect(address);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    private boolean wasInprogress() {
        return inprogress;
    }

    @Override
    public boolean isInprogress() {
        // True between reset, which sets the start and clears the end, and finish, which sets the
        // end. Before the first reset the start is null, so this is false.
        return getStartTime() != null && getEndTime() == null;
    }

    @Override
    public void setInprogress(boolean inprogress) {
        this.inprogress = inprogress;
        // The flag changes at once on the calling thread, while the delegate update is queued
        // behind earlier tasks.
        taskExecutor.submit(() -> delegate.setInprogress(inprogress));
    }

    @Override
    public void addParticipants(Collection<User> users) {
        //do nothing
    }

    @Override
    public void sendChatMessage(User user) throws SkypeException {
        //do nothing
    }

    @Override
    public void finish() {
        // Set on the calling thread, so isInprogress turns false at once, before the delegate
        // finishes.
        endTime = new Date();
        taskExecutor.submit(() -> {
            delegate.finish();
        });
    }

    @Override
    public void reset() {
        // Holds the lock the HTTP handler uses, so a participant update cannot interleave with a
        // reset. The reset clears the flag, so participants are ignored until setInprogress(true).
        synchronized (participants) {
            setEndTime(null);
            setStartTime(new Date());
            setInprogress(false);
            taskExecutor.submit(() -> {
                delegate.reset();
            });
        }
    }

    @Override
    public List<String> getParticipants() {
        // Other conversation types get a new empty list.
        if (ConversationType.SKYPE.equals(getType())) {
            return delegate.getParticipants();
        } else {
            return new ArrayList<String>();
        }
    }

    @Override
    public List<Message> getChatMessages() {
        // The same conditions as ChatMessagesRecorder's isValid: chat recording enabled and at
        // most one participant.
        if (ConversationType.SKYPE.equals(getType()) && settingService.getRecordChat(getType()) && getParticipants().size() <= 1) {
            return delegate.getChatMessages();
        }
        return new ArrayList<Message>();
    }

    @Override
    public void addChatMessage(ChatMessage chatMessage) throws SkypeException {
        //do nothing
    }

    @Override
    public Collection<Chat> getChats() {
        // A new empty set on every call, so ChatMessagesRecorder checks every readable chat by
        // membership.
        return new HashSet<Chat>();
    }

    @Override
    public void removeChat(Chat chat) {
        //do nothing
    }

    @Override
    public void addChats(List<Chat> chats) {
        //do nothing
    }

    @Override
    public ConversationType getType() {
        return type;
    }

    @Override
    public void setType(ConversationType type) {
        this.type = type;
    }
}
