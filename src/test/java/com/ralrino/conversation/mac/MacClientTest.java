package com.ralrino.conversation.mac;

import com.ralrino.FxTestSupport;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.record.MacCallTracker;
import com.ralrino.service.account.ConnectionListener;
import com.skype.Call;
import com.skype.CallAdapter;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The macOS beans, made here by hand on top of the program's context (MacCondition is false on
 * this system), drive the Skype proxy stand-in that SkypeProxyClient starts as a process.
 */
class MacClientTest extends FxTestSupport {
    private static GenericApplicationContext mac;
    private static MacClient client;
    private static MacCallTracker tracker;

    @BeforeAll
    static void startMacBeans() {
        mac = new GenericApplicationContext(context);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(mac);
        mac.registerBean("skypeProxyClient", SkypeProxyClient.class);
        mac.registerBean(OutputResolver.class);
        mac.registerBean(MacClient.class);
        mac.registerBean(MacCallTracker.class);
        mac.refresh();
        client = mac.getBean(MacClient.class);
        tracker = mac.getBean(MacCallTracker.class);
        tracker.setType(ConversationType.SKYPE);
    }

    @AfterAll
    static void stopMacBeans() {
        client.exit();
        mac.close();
    }

    @Test
    void macBeansAreNotMadeOnThisSystem() {
        assertEquals(0, context.getBeanNamesForType(MacClient.class).length);
        assertEquals(0, context.getBeanNamesForType(ClientImplementor.class).length);
        assertEquals(0, context.getBeanNamesForType(MacCallTracker.class).length);
    }

    @Test
    void recordedCallGetsParticipantsAndChatFromProxy() throws Exception {
        assertTrue(await(client::isInitialized));
        assertTrue(client.isSkypeRunning());
        assertEquals("8.0.0", client.getSkypeVersion());
        assertEquals("Proxy User", client.getProfileFullName());
        client.setConnectBlock("Recorder", null);
        List<String> calls = new CopyOnWriteArrayList<>();
        client.addCallListener(new CallAdapter() {
            @Override
            public void callReceived(Call call) {
                calls.add(call.getId());
            }
        });

        tracker.reset();
        tracker.setInprogress(true);
        client.executeCommand("stub.call", List.of("alice", "Alice Ä"), true);
        assertTrue(await(() -> !calls.isEmpty()));
        assertTrue(client.hasInProgressCalls());
        assertEquals("alice", client.getConversationUsers().get(0).getId());
        assertTrue(await(() -> tracker.getParticipants().equals(List.of("Alice Ä"))));

        client.executeCommand("stub.chat", List.of("Alice Ä", "hello ü"), false);
        assertTrue(await(() -> tracker.getChatMessages().stream()
                .anyMatch(m -> "hello ü".equals(m.getContent()) && "Alice Ä".equals(m.getSender()) && m.getTime() != null)));
        client.executeCommand("stub.hangup", null, false);
    }

    @Test
    void loopbackListenerAddsParticipantsOnlyWhileInProgress() throws Exception {
        assertTrue(await(client::isInitialized));
        tracker.reset();
        sendParticipants("Eve");
        tracker.setInprogress(true);
        // sent again until the proxy has taken the reset queued before
        assertTrue(await(() -> sendParticipants("Bob,Carol") && tracker.getParticipants().containsAll(List.of("Bob", "Carol"))));
        assertFalse(tracker.getParticipants().contains("Eve"));
    }

    @Test
    void skypeDetectorUsesProxyOnMac() throws Exception {
        assertTrue(await(client::isInitialized));
        SkypeCallDetector detector = bean(SkypeCallDetector.class);
        Field field = SkypeCallDetector.class.getDeclaredField("macClient");
        field.setAccessible(true);
        field.set(detector, client);
        List<String> names = new CopyOnWriteArrayList<>();
        detector.addConnectionListener("test", new ConnectionListener() {
            @Override
            public void onConnect(String username) {
                names.add(username);
            }

            @Override
            public void onDisconnect() {
            }
        });
        detector.skypeInit(event -> { });
        assertTrue(detector.isSkypeRunning());
        detector.connect(event -> { });
        assertTrue(detector.isConnected());
        assertEquals(List.of("Proxy User"), names);
        client.executeCommand("stub.call", List.of("dave", "Dave"), true);
        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        assertTrue(await(() -> resolver.hasConversation(ConversationType.SKYPE)));
        client.executeCommand("stub.hangup", null, false);
        assertTrue(await(() -> !resolver.hasConversation(ConversationType.SKYPE)));
    }

    private static boolean sendParticipants(String names) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9876/call?participants=" + names)).build();
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
