/*
 * Records Skype calls from end to end against a SkypeClient started once for the class, with its
 * port published as skype.port before the context reads it. The tests share one main window and
 * client and run in @Order, each driving the client with console commands and waiting on recorder,
 * popup or detector state. After each test, hangUp turns off auto-record and video and waits until
 * the recorder and the detector are idle, so the next test starts with no call. Saved calls come
 * from the onStop future and are checked for participants, chat, length and media.
 */
package com.ralrino.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.dao.Call;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.skype.SkypeClient;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: test 1 reconnects the detector, and test 6 relies on the chat history left by
 * test 2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SkypeRecordingTest extends FxTestSupport {
    private static final SkypeClient SKYPE;
    private static Stage stage;

    static {
        try {
            // The port the client really uses is read back with getPort and set as skype.port; the
            // static block runs before openMainWindow, so the context sees it.
            SKYPE = SkypeClient.start(0);
        } catch (IOException e) {
            // If the client cannot start, the class fails to initialize and no test runs.
            throw new IllegalStateException(e);
        }
        System.setProperty("skype.port", String.valueOf(SKYPE.getPort()));
    }

    @BeforeAll
    static void openMainWindow() throws Exception {
        SettingService settings = bean(SettingService.class);
        settings.setSetting("email", "user@example.com");
        settings.setSetting("record-chat", true);
        settings.setSetting("notify-participants", true);
        stage = mainWindow();
        // The detector connects to the client through skype.port.
        assertTrue(await(() -> detector().isConnected()));
    }

    @AfterAll
    static void closeAll() throws Exception {
        fx(stage::close);
        SKYPE.close();
    }

    @AfterEach
    void hangUp() throws Exception {
        // This runs even when a test failed in the middle of a call, so the next test never starts
        // inside one.
        SKYPE.console("hangup");
        bean(SettingService.class).setSetting("skype-auto-record", false);
        bean(SettingService.class).setSetting("skype-record-video", false);
        // Both are needed: the recorder stopping and the detector's conversation ending happen
        // separately.
        assertTrue(await(() -> !recorder().isStarted() && !bean(CallDetectorResolver.class).hasConversation()));
    }

    @Test
    @Order(1)
    void connectAttachesAndWithoutSkypeTheErrorDialogShows() throws Exception {
        // The test waits for this visible label before it presses disconnect.
        assertTrue(await(() -> labelShown(stage, "Test Author")));
        fx(() -> button(stage, "DISCONNECT").fire());
        // There is no await, so firing DISCONNECT on the FX thread has already disconnected.
        assertFalse(detector().isConnected());
        // A socket on port 0 picks a free port and closes at the end of the try block, leaving a
        // port nobody listens on, so the connect attempt fails.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("skype.port", String.valueOf(free.getLocalPort()));
        }
        fx(() -> button(stage, "CONNECT").fire());
        assertTrue(await(() -> errorDialog() != null));
        // The real port is restored before the dialog's retry, so the retry succeeds.
        System.setProperty("skype.port", String.valueOf(SKYPE.getPort()));
        fx(() -> ((Button) errorDialog().getScene().lookup("#buttonConnect")).fire());
        // A successful retry must both connect and close the error dialog.
        assertTrue(await(() -> detector().isConnected() && errorDialog() == null));
    }

    @Test
    @Order(2)
    void autoRecordedCallKeepsChatSendsNoticeAndIsRegistered() throws Exception {
        bean(SettingService.class).setSetting("skype-auto-record", true);
        // Registrations made before this call are counted first, so the last check counts only
        // this call's.
        int registrations = makerServer.getRegistrations().size();
        CompletableFuture<Call> stopped = onStop();
        SKYPE.console("call bob");
        // With auto-record on, recording starts with no button press and the popup still appears.
        assertTrue(await(() -> recorder().getCall() != null && popup() != null));
        String notice = bean(LocaleMessageSource.class).getMessage("notify.call.recording");
        // The notice is sent because openMainWindow set notify-participants; it is matched as a
        // suffix of the sent text.
        assertTrue(await(() -> SKYPE.getSent().stream().anyMatch(sent -> sent.endsWith(notice))));
        SKYPE.console("chat bob Hello from Bob");
        // 10.5 s of recording puts the length inside the 10 to 12 s range checked below.
        Thread.sleep(10500);
        SKYPE.console("hangup");
        Call call = saved(stopped);
        // Participants hold the id bob, while the chat sender is the display name Bob.
        assertEquals(List.of("bob"), call.getParticipants());
        assertTrue(call.getMessages().stream().anyMatch(message -> message.getContent().equals("Hello from Bob")
                && message.getSender().equals("Bob")));
        assertTrue(call.getLength() >= 10 && call.getLength() <= 12, "length " + call.getLength());
        assertMp3MatchesLength(call);
        assertTrue(bean(CallService.class).getAuthorAudio(call).length() > 0);
        assertTrue(bean(CallService.class).getParticipantsAudio(call).length() > 0);
        assertTrue(await(() -> makerServer.getRegistrations().size() == registrations + 1));
    }

    @Test
    @Order(3)
    void twoParticipantsRecordedWithPauseResumeSnapshotAndStop() throws Exception {
        CompletableFuture<Call> stopped = onStop();
        SKYPE.console("call alice carol");
        // Without auto-record the call waits for the popup's record button, which must be enabled
        // before it is fired.
        assertTrue(await(() -> popup() != null && !popupButton("#recordButton").isDisabled()));
        fx(() -> popupButton("#recordButton").fire());
        assertTrue(await(() -> recorder().getCall() != null));
        // The clock starts only once recording has begun, so elapsed covers about 1 s recorded,
        // 1.5 s paused and 1 s recorded, plus overhead.
        long begin = System.currentTimeMillis();
        Thread.sleep(1000);
        fx(() -> popupButton("#pauseButton").fire());
        assertTrue(await(() -> recorder().isPaused()));
        Thread.sleep(1500);
        fx(() -> popupButton("#resumeButton").fire());
        fx(() -> popupButton("#snapButton").fire());
        // The snapshot is fired right after resume and counted through CallService on the
        // recorder's current call.
        assertTrue(await(() -> !recorder().isPaused() && bean(CallService.class).getSnapshots(recorder().getCall()).size() == 1));
        Thread.sleep(1000);
        fx(() -> popupButton("#stopButton").fire());
        long elapsed = System.currentTimeMillis() - begin;
        Call call = saved(stopped);
        assertEquals(List.of("alice", "carol"), call.getParticipants());
        assertEquals(1, bean(CallService.class).getSnapshots(call).size());
        // With elapsed of about 3600 ms, the limit is 2600 ms: a 2 s length passes, while a 3 s
        // length that counted the pause would fail.
        assertTrue(call.getLength() >= 1 && call.getLength() * 1000 <= elapsed - 1000, "length without the pause " + call.getLength());
        assertMp3MatchesLength(call);
        // Stopping from the popup leaves the call up, so it is hung up here and the popup must
        // close.
        SKYPE.console("hangup");
        assertTrue(await(() -> popup() == null && !bean(CallDetectorResolver.class).hasConversation()));
    }

    @Test
    @Order(4)
    void recordVideoGivesAnMp4OfTheScreenBesideTheCallAudio() throws Exception {
        bean(SettingService.class).setSetting("skype-auto-record", true);
        bean(SettingService.class).setSetting("skype-record-video", true);
        CompletableFuture<Call> stopped = onStop();
        SKYPE.console("call dave");
        assertTrue(await(() -> recorder().getCall() != null));
        // This records about 2.5 s of screen and sound.
        Thread.sleep(2500);
        SKYPE.console("hangup");
        Call call = saved(stopped);
        // With video on, the call's own file is an MP4.
        assertTrue(call.getFile().getName().endsWith(".mp4"));
        long video = Metadata.getDuration(call.getFile(), 0, null);
        // The video duration in milliseconds must be within 1 s of the call length in seconds.
        assertTrue(Math.abs(video - call.getLength() * 1000) <= 1000, "video " + video + " ms");
        try (SeekableByteChannel mp4 = NIOUtils.readableChannel(call.getFile())) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(mp4);
            // The MP4 has exactly one video track, for the screen, and one audio track.
            assertEquals(1, demuxer.getVideoTracks().size());
            assertEquals(1, demuxer.getAudioTracks().size());
        }
        // The separate audio from CallService must match the same length.
        assertMp3MatchesLength(call);
    }

    @Test
    @Order(5)
    void stopWhileTheStartWaitsForAConversationEndsTheStart() throws Exception {
        // start runs on the executor because it blocks while it waits for a conversation, and none
        // is running.
        Future<Boolean> start = bean(ScheduledExecutorService.class).submit(() -> recorder().start(null));
        assertTrue(await(() -> recorder().isStarted()));
        recorder().stop();
        // The stop must make start return false within 2 s; a start still blocked would throw
        // TimeoutException and fail the test.
        assertFalse(start.get(2, TimeUnit.SECONDS));
        assertFalse(recorder().isStarted());
    }

    @Test
    @Order(6)
    void aBurstOfChatKeepsTheChatHistoryBeforeTheCallOut() throws Exception {
        bean(SettingService.class).setSetting("skype-auto-record", true);
        CompletableFuture<Call> stopped = onStop();
        SKYPE.console("call bob");
        // the recorder resets the tracker after it sets the call, and chat counts once the tracker is in progress
        assertTrue(await(() -> recorder().getCall() != null && bean(SkypeCallTracker.class).isInprogress()));
        // the chat with Bob holds the message of the earlier call; the first messages of the burst
        // are no longer among the chat's ten newest when they are handled
        for (int i = 1; i <= 12; i++) {
            SKYPE.console("chat bob Burst " + i);
        }
        // The test waits until all 12 burst lines have reached the recorder, so none is still
        // pending at hangup.
        assertTrue(await(() -> recorder().getChatMessages().stream().filter(m -> m.getContent().startsWith("Burst")).count() == 12));
        SKYPE.console("hangup");
        List<String> texts = saved(stopped).getMessages().stream().map(Message::getContent).collect(Collectors.toList());
        // The earlier call's message must not appear in this call; the list is printed if it does.
        assertFalse(texts.contains("Hello from Bob"), texts.toString());
    }

    @Test
    @Order(7)
    void aListenerAddedWhileTheRecorderStopsLetsTheStopEnd() throws Exception {
        bean(SettingService.class).setSetting("skype-auto-record", true);
        CompletableFuture<Call> stopped = onStop();
        // This listener registers another listener from inside onStop, and the test passes only if
        // the stop still finishes and saves the call.
        recorder().addListener("adds-on-stop", new RecordListener() {
            public void onStart() {
            }

            public void onInitialized(Call call) {
            }

            public void onStop(Call call) {
                // onStop can be called with null, and the extra listener is added only for a real
                // call.
                if (call != null) {
                    recorder().addListener("added-on-stop", this);
                }
            }
        });
        SKYPE.console("call carol");
        assertTrue(await(() -> recorder().getCall() != null));
        SKYPE.console("hangup");
        // The check is that saved returns at all.
        saved(stopped);
    }

    private static void assertMp3MatchesLength(Call call) throws IOException {
        // Metadata gives the audio duration in milliseconds.
        long audio = Metadata.getDuration(bean(CallService.class).getAudio(call), 0, null);
        // The tolerance is 1 s: a call of 11 s accepts audio from 10000 to 12000 ms.
        assertTrue(Math.abs(audio - call.getLength() * 1000) <= 1000, "audio " + audio + " ms, call " + call.getLength() + " s");
    }

    private static Recorder recorder() {
        return bean(Recorder.class);
    }

    private static com.ralrino.conversation.SkypeCallDetector detector() {
        return bean(CallDetectorResolver.class).getSkypeCallDetector();
    }

    private static Window window(String id) {
        // This returns the first showing window whose scene has a node with the id, or null, so
        // awaits can wait for a window to appear or to close.
        return Window.getWindows().stream().filter(window -> window.isShowing() && window.getScene() != null
                && window.getScene().lookup(id) != null).findFirst().orElse(null);
    }

    private static Window popup() {
        return window("#popupPanel");
    }

    private static Window errorDialog() {
        return window("#skypeErrorLabel");
    }

    private static Button popupButton(String id) {
        // Callers first wait for popup() to be non-null; otherwise this throws a
        // NullPointerException.
        return (Button) popup().getScene().lookup(id);
    }

    private static Button button(Stage stage, String text) {
        // The button must match the text exactly and be visible; orElseThrow makes a missing
        // button fail the action.
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node.isVisible() && text.equals(((Button) node).getText())).findFirst().orElseThrow();
    }

    private static boolean labelShown(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(node -> node.isVisible() && ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text));
    }
}
