package com.ralrino.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.dao.Call;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.ui.StageFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Needs a sound input: the test makes one as the README does, a PulseAudio null sink whose monitor is
 * the default source (packages pulseaudio, pulseaudio-utils, libasound2-plugins).
 */
class CallDetectorTest extends FxTestSupport {

    static {
        run("pulseaudio", "--start", "--exit-idle-time=-1");
        run("pactl", "load-module", "module-null-sink", "sink_name=CallRecorder");
        run("pactl", "set-default-source", "CallRecorder.monitor");
        run("pactl", "unload-module", "module-suspend-on-idle");
    }

    @Test
    void viberProcessIsDetectedAndItsEndStopsTheConversation() throws Exception {
        Stage stage = fx(() -> new Stage());
        fx(() -> {
            bean(StageFactory.class).getMainWindow(stage);
            stage.show();
        });
        assertEquals("Viber", fx(() -> ((Button) stage.getScene().lookup(".viber")).getText()));

        File program = new File(Files.createTempDirectory("viber").toFile(), "ViberTest");
        Files.copy(new File("/bin/sleep").toPath(), program.toPath());
        program.setExecutable(true);
        SettingService settings = bean(SettingService.class);
        settings.setRecordWindowNames(ConversationType.VIBER, List.of());
        settings.setRecordWindowClasses(ConversationType.VIBER, List.of());
        settings.setConversationProcesses(ConversationType.VIBER, List.of("ViberTest"));
        settings.setSetting("viber-disable-record", true);
        settings.setSetting("email", "user@example.com");

        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        CallDetector detector = resolver.getDetector(ConversationType.VIBER);
        List<String> events = new CopyOnWriteArrayList<>();
        resolver.addStartListener("test", type -> events.add("start " + type));
        resolver.addStopListener("test", type -> events.add("stop " + type));
        resolver.addProcessListener("test", type -> events.add("process " + type));

        CompletableFuture<Call> stopped = new CompletableFuture<>();
        bean(Recorder.class).addListener("test", new RecordListener() {
            public void onStart() {
            }

            public void onInitialized(Call call) {
            }

            public void onStop(Call call) {
                if (call != null) {
                    stopped.complete(call);
                }
            }
        });
        Process process = new ProcessBuilder(program.getPath(), "60").start();
        try {
            // Disabled: the process is seen, no conversation.
            assertTrue(await(() -> events.contains("process VIBER")));
            // Its sound plays to no device of the program: the sound-switching notice shows.
            assertTrue(await(() -> Window.getWindows().stream().anyMatch(window -> window.getScene().getRoot().lookupAll(".label")
                    .stream().anyMatch(node -> String.valueOf(((Labeled) node).getText()).contains("of Viber calls")))));
            assertFalse(resolver.hasConversation(ConversationType.VIBER));
            assertFalse(detector.enabledProperty().get());
            assertEquals(program.getName(), detector.getApplication().getName());

            settings.setSetting("viber-auto-record", true);
            settings.setSetting("viber-disable-record", false);
            assertTrue(await(() -> resolver.hasConversation(ConversationType.VIBER)));
            assertTrue(await(() -> bean(Recorder.class).getCall() != null));
            Thread.sleep(6000);
        } finally {
            process.destroy();
        }
        assertTrue(await(() -> !resolver.hasConversation()));
        assertEquals(List.of("process VIBER", "start VIBER", "stop VIBER"), events);
        String id = stopped.get(20, TimeUnit.SECONDS).getId();
        assertTrue(await(() -> saved(id) != null));
        Call call = saved(id);
        assertEquals(ConversationType.VIBER, call.getType());
        assertTrue(call.getLength() >= 2, "length " + call.getLength());
        assertTrue(bean(CallService.class).getParticipantsAudio(call).length() > 0);
        assertTrue(bean(CallService.class).getAudio(call).length() > 0);
        fx(stage::close);
    }

    private static Call saved(String id) {
        try {
            return bean(CallService.class).getCall(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static void run(String... command) {
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
