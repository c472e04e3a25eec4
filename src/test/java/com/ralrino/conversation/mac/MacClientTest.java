/*
 * Builds the program's context as on macOS, then records one call driven through MacClient
 * commands and checks what the saved call holds. The MacOs extension runs before the context
 * starts, so macOS beans are chosen while the JDK keeps its real os.name. The test waits for the
 * Skype detector to connect, starts a call, adds a participant and a chat line, and hangs up. It
 * then takes the saved call from the stop future, checks its participant and message, and decodes
 * its file to WAV to look for real sound.
 */
package com.ralrino.conversation.mac;

import com.ralrino.FxTestSupport;
import com.ralrino.SystemOS;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.dao.Call;
import com.ralrino.record.MacCallTracker;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.ConnectionListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javafx.stage.Stage;

import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's context made as on macOS, so it makes the macOS beans and MacClient starts the
 * Skype proxy stand-in.
 */
@ExtendWith(MacClientTest.MacOs.class)
class MacClientTest extends FxTestSupport {
    /** The program's OS check, read once, sees macOS; the JDK and JavaFX, which read os.name too, see this system. */
    static class MacOs implements BeforeAllCallback {
        @Override
        public void beforeAll(ExtensionContext context) {
            // The real value is saved so it can be put back once the program has taken its answer.
            String os = System.getProperty("os.name");
            System.setProperty("os.name", "Mac OS X");
            // Calling isMac here, while the property says macOS, is what fixes the program's
            // answer, so the restore must come after this call.
            assertTrue(SystemOS.isMac());
            System.setProperty("os.name", os);
        }
    }

    @Test
    void callThroughTheProxyIsRecordedWithSoundParticipantAndChat() throws Exception {
        SettingService settings = bean(SettingService.class);
        settings.setSetting("email", "user@example.com");
        settings.setSetting("record-chat", true);
        settings.setSetting("skype-auto-record", true);
        SkypeCallDetector detector = bean(CallDetectorResolver.class).getSkypeCallDetector();
        // The listener may be called off the test thread while await reads the list, so a
        // concurrent list is used.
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
        Stage stage = mainWindow();
        // Opening the window connects once and gives the first name.
        assertTrue(await(() -> detector.isConnected() && names.equals(List.of("Proxy User"))));
        detector.check();
        // No await is needed here: check reports the connect again before it returns, which adds
        // the second name.
        assertEquals(List.of("Proxy User", "Proxy User"), names);

        MacClient client = bean(MacClient.class);
        // The stop future is taken before the call starts, so its stop cannot be missed.
        CompletableFuture<Call> stopped = onStop();
        client.executeCommand("stub.call", List.of("alice", "Alice"), true);
        // The tracker holds the display name Alice, not the id alice given first.
        assertTrue(await(() -> bean(MacCallTracker.class).getParticipants().equals(List.of("Alice"))));
        client.executeCommand("stub.chat", List.of("Alice", "hello"), true);
        // This gives the recording time to gather sound and handle the chat line.
        Thread.sleep(3000);
        client.executeCommand("stub.hangup", null, true);
        Call call = saved(stopped);
        assertEquals(List.of("Alice"), call.getParticipants());
        assertTrue(call.getMessages().stream().anyMatch(message -> message.getContent().equals("hello")
                && message.getSender().equals("Alice")));
        File wave = File.createTempFile("call", ".wav");
        // The saved MP3 is decoded to WAV with jump3r so its samples can be read.
        new Main().run(new String[]{"--silent", "--decode", call.getFile().getPath(), wave.getPath()});
        byte[] pcm = AudioSystem.getAudioInputStream(wave).readAllBytes();
        // The bytes are read as 16-bit little-endian samples, with the low byte masked against
        // sign extension: 0x30 and 0x0C give 0x0C30 = 3120, which is louder than 2000.
        assertTrue(IntStream.range(0, pcm.length / 2).anyMatch(i -> Math.abs((short) (pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8)) > 2000),
                "the call's sound");
        fx(stage::close);
    }
}
