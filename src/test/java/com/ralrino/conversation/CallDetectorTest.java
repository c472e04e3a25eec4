/*
 * Runs the call detectors against real processes and windows, with the main window open. The
 * static block prepares PulseAudio null sinks: "Speakers" as the default sink and "CallRecorder"
 * as a second device. The first test runs a copy of pacat under the process name configured for
 * VIBER. It checks the detector's events, the sound-output notice, and that enabling auto-record
 * starts a recording that is stopped and saved when the process ends. The second test runs a copy
 * of sleep as the GOTOMEETING process and shows JavaFX windows titled as configured. It checks
 * that recording waits for the window, follows its size and captures that window in a video file.
 */
package com.ralrino.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.record.Recorder;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.Test;

/**
 * Needs a sound input: the test makes one as the README does, a PulseAudio null sink whose monitor is
 * the default source (packages pulseaudio, pulseaudio-utils, libasound2-plugins).
 */
class CallDetectorTest extends FxTestSupport {

    static {
        // Starts the sound server with idle exit disabled, so it stays up for every test in the
        // class.
        run("pulseaudio", "--start", "--exit-idle-time=-1");
        // Unloading first removes null sinks left over from an earlier run, so the loads below do
        // not add duplicates; run ignores the exit code, so this succeeds even when none are
        // loaded.
        run("pactl", "unload-module", "module-null-sink");
        run("pactl", "load-module", "module-null-sink", "sink_name=Speakers", "sink_properties=device.description=Speakers");
        run("pactl", "set-default-sink", "Speakers");
        run("pactl", "load-module", "module-null-sink", "sink_name=CallRecorder",
                "sink_properties='device.description=\"Call Recorder\"'");
        // Stops idle sinks from being suspended while the tests play silence into them.
        run("pactl", "unload-module", "module-suspend-on-idle");
    }

    @Test
    void viberProcessIsDetectedAndItsEndStopsTheConversation() throws Exception {
        Stage stage = mainWindow();
        assertEquals("Viber", fx(() -> ((Button) stage.getScene().lookup(".viber")).getText()));

        File program = program("/usr/bin/pacat", "ViberTest");
        SettingService settings = bean(SettingService.class);
        settings.setRecordWindowNames(ConversationType.VIBER, List.of());
        settings.setRecordWindowClasses(ConversationType.VIBER, List.of());
        settings.setConversationProcesses(ConversationType.VIBER, List.of("ViberTest"));
        // Recording for VIBER starts out disabled; the test turns it on later through auto-record.
        settings.setSetting("viber-disable-record", true);
        settings.setSetting("email", "user@example.com");

        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        CallDetector detector = resolver.getDetector(ConversationType.VIBER);
        // Copy-on-write list, since the resolver's listeners may run on other threads than the
        // test.
        List<String> events = new CopyOnWriteArrayList<>();
        resolver.addStartListener("test", type -> events.add("start " + type));
        resolver.addStopListener("test", type -> events.add("stop " + type));
        resolver.addProcessListener("test", type -> events.add("process " + type));

        // Registered before the process starts, so the recording's stop cannot be missed.
        CompletableFuture<Call> stopped = onStop();
        // plays silence to the default device
        Process process = new ProcessBuilder(program.getPath()).redirectInput(new File("/dev/zero")).start();
        try {
            // Disabled: the process is seen, no conversation.
            assertTrue(await(() -> events.contains("process VIBER")));
            // Its sound plays to no device of the program: the sound-switching notice shows.
            assertTrue(await(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot().lookupAll(".label")
                    .stream().anyMatch(node -> String.valueOf(((Labeled) node).getText()).endsWith("of Viber calls, set the "
                            + "sound output of Viber to the recorder device. It now plays to: Speakers")))));
            // With recording disabled there is no conversation, the detector is not enabled, and
            // its application is still the copied program file.
            assertFalse(resolver.hasConversation(ConversationType.VIBER));
            assertFalse(detector.enabledProperty().get());
            assertEquals(program.getName(), detector.getApplication().getName());

            // Auto-record is turned on before disable is turned off; a conversation and a recorder
            // call must then appear.
            settings.setSetting("viber-auto-record", true);
            settings.setSetting("viber-disable-record", false);
            assertTrue(await(() -> resolver.hasConversation(ConversationType.VIBER)));
            assertTrue(await(() -> bean(Recorder.class).getCall() != null));
            // Keeps the process playing so the recording lasts long enough to meet the length
            // check below.
            Thread.sleep(6000);
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the copied program
            // running.
            process.destroy();
        }
        // The process ending must end every conversation, and the events are then exactly process,
        // start and stop, in that order, once each.
        assertTrue(await(() -> !resolver.hasConversation()));
        assertEquals(List.of("process VIBER", "start VIBER", "stop VIBER"), events);
        // saved waits for the stopped call's library row; the row must have type VIBER, a length
        // of at least 2, and non-empty participant and main audio files.
        Call call = saved(stopped);
        assertEquals(ConversationType.VIBER, call.getType());
        assertTrue(call.getLength() >= 2, "length " + call.getLength());
        assertTrue(bean(CallService.class).getParticipantsAudio(call).length() > 0);
        assertTrue(bean(CallService.class).getAudio(call).length() > 0);
        fx(stage::close);
    }

    @Test
    void goToMeetingWindowIsRaisedAndRecordedAsVideo() throws Exception {
        // the library panel keeps the recorded call
        Stage stage = mainWindow();
        SettingService settings = bean(SettingService.class);
        // Here the window title is the match rule, and window classes are emptied.
        settings.setConversationProcesses(ConversationType.GOTOMEETING, List.of("MeetingTest"));
        settings.setRecordWindowNames(ConversationType.GOTOMEETING, List.of("GoToMeeting Test"));
        settings.setRecordWindowClasses(ConversationType.GOTOMEETING, List.of());
        settings.setSetting("gotomeeting-auto-record", true);
        settings.setSetting("gotomeeting-record-video", true);
        // With on-top set, the frame check below expects the meeting window's red even where the
        // blue cover overlaps it.
        settings.setSetting("gotomeeting-on-top", true);
        settings.setSetting("email", "user@example.com");
        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        CompletableFuture<Call> stopped = onStop();
        // The argument 60 keeps the named process alive until the finally block destroys it.
        Process process = new ProcessBuilder(program("/bin/sleep", "MeetingTest").getPath(), "60").start();
        // Created but not shown, so at first only the process exists.
        Stage meeting = window("GoToMeeting Test", "red", 100, 100, 320, 240);
        try {
            // The process alone is no conversation while the window is hidden.
            assertTrue(await(() -> resolver.getDetector(ConversationType.GOTOMEETING).conversationProcessProperty().get()));
            // Gives the detector time to react before asserting that the process alone started no
            // conversation.
            Thread.sleep(1500);
            assertFalse(resolver.hasConversation(ConversationType.GOTOMEETING));

            fx(meeting::show);
            // shown after the meeting window, over part of it
            Stage cover = window("Other", "blue", 300, 200, 200, 200);
            fx(cover::show);
            assertTrue(await(() -> bean(Recorder.class).getCall() != null));
            // The captured area is the meeting window's own screen rectangle, not the cover's.
            assertEquals(new Rectangle(100, 100, 320, 240), bean(MediaProcessor.class).getScreenArea());
            Thread.sleep(4000);
            // a key frame comes after the resize
            fx(() -> {
                meeting.setWidth(480);
                meeting.setHeight(360);
            });
            // The capture area follows the resize to 480x360 at the same position.
            assertTrue(await(() -> new Rectangle(100, 100, 480, 360).equals(bean(MediaProcessor.class).getScreenArea())));
            Thread.sleep(6000);
            fx(meeting::hide);
            fx(cover::hide);
        } finally {
            process.destroy();
        }
        Call call = saved(stopped);
        // Waits for the media processor to close, so the video file is complete before it is read.
        assertTrue(await(() -> bean(MediaProcessor.class).isClosed()));
        // the window's own area, raised above the other window
        BufferedImage frame = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(call.getFile(), 8));
        // The grabbed frame keeps the first size, 320x240, although the window grew to 480x360.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        // Frame pixel (310,230) is screen point (410,330), which the cover at (300,200) overlaps,
        // so red there means the meeting window was captured above the cover.
        java.awt.Color corner = new java.awt.Color(frame.getRGB(310, 230));
        assertTrue(corner.getRed() > 150 && corner.getBlue() < 100, corner.toString());
        // every frame decodes at the first frame's size
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(call.getFile()));
        int frames = 0;
        // frames is incremented in the loop update right after each body runs, so it ends equal to
        // the number of decoded pictures.
        for (Picture picture = grab.getNativeFrame(); picture != null; picture = grab.getNativeFrame(), frames++) {
            assertEquals(320, AWTUtil.toBufferedImage(picture).getWidth());
        }
        assertTrue(frames > 25, "frames " + frames);
        fx(stage::close);
    }

    /**
     * Builds a stage without showing it, with the given title, background colour, scene size and
     * screen position.
     */
    private static Stage window(String title, String color, int x, int y, int width, int height) throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            stage.setTitle(title);
            Pane pane = new Pane();
            pane.setStyle("-fx-background-color: " + color);
            stage.setScene(new Scene(pane, width, height));
            stage.setX(x);
            stage.setY(y);
            return stage;
        });
    }

    /** A copy of the command under the conversation program's process name. */
    private static File program(String command, String name) throws Exception {
        // Each copy gets its own new temporary folder, so a repeated name never collides.
        File program = new File(Files.createTempDirectory("program").toFile(), name);
        Files.copy(new File(command).toPath(), program.toPath());
        program.setExecutable(true);
        return program;
    }

    private static void run(String... command) {
        try {
            // Inherits the test's console output and waits for the command to finish. The exit
            // code is ignored; only a failed start or an interrupted wait throws.
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
