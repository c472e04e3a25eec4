package com.ralrino;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.AppConfig;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.Message;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;
import com.ralrino.ui.StageFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.server.CloudServer;
import stubs.server.MakerServer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts JavaFX once and, for each test class, the program's own Spring context on a fresh data
 * folder.
 */
public abstract class FxTestSupport {
    protected static AnnotationConfigApplicationContext context;
    protected static MakerServer makerServer;
    protected static CloudServer cloudServer;

    @BeforeAll
    static void startContext() throws IOException {
        System.setProperty("data.directory", Files.createTempDirectory("recorder").toString());
        if (makerServer == null) {
            makerServer = MakerServer.start(0);
            System.setProperty("server.host", "127.0.0.1:" + makerServer.getPort());
        }
        if (cloudServer == null) {
            startCloudServer();
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit serves all test classes
        }
        Platform.setImplicitExit(false);
        context = new AnnotationConfigApplicationContext(AppConfig.class);
    }

    /**
     * Starts the cloud services stand-in on a free port and points every address of
     * application.properties that names its usual port at it, before Constant reads them.
     */
    private static void startCloudServer() throws IOException {
        System.setProperty("stubs.storage", Files.createTempDirectory("stubs").toString());
        cloudServer = CloudServer.start(0);
        Properties properties = new Properties();
        try (InputStream in = FxTestSupport.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        }
        properties.forEach((key, value) -> {
            if (value.toString().contains("127.0.0.1:18081")) {
                System.setProperty(key.toString(), value.toString().replace("18081", "" + cloudServer.getPort()));
            }
        });
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    protected static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** Runs the task on the FX thread and waits for its result. */
    protected static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    protected static void fx(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** The call the recorder stops next. */
    protected static CompletableFuture<Call> onStop() {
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
        return stopped;
    }

    /** The library row of the stopped call, as the wait for it read it. */
    protected static Call saved(CompletableFuture<Call> stopped) throws Exception {
        String id = stopped.get(20, TimeUnit.SECONDS).getId();
        Call[] saved = new Call[1];
        assertTrue(await(() -> (saved[0] = row(id)) != null));
        return saved[0];
    }

    private static Call row(String id) {
        try {
            return bean(CallService.class).getCall(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    protected static boolean await(BooleanSupplier condition) throws Exception {
        return await(condition, 15000);
    }

    /** Waits up to millis until the condition, checked on the FX thread, holds. */
    protected static boolean await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The program's main window on a new stage, shown. */
    protected static Stage mainWindow() throws Exception {
        Stage stage = fx(() -> new Stage());
        fx(() -> {
            bean(StageFactory.class).getMainWindow(stage);
            stage.show();
        });
        return stage;
    }

    /** Hides every window the test left showing. */
    protected static void hideWindows() throws Exception {
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** A short MP3 of silence. */
    protected static void writeMp3(File file) throws Exception {
        LameEncoder encoder = new LameEncoder(new AudioFormat(8000, 16, 1, true, false), 32,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, pcm.length, mp3));
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        }
        encoder.close();
    }

    /** A saved audio recording with a chat message and two snapshots. */
    protected static Call recording() throws Exception {
        CallService calls = bean(CallService.class);
        Call call = calls.create(RecordType.Audio, ConversationType.SKYPE);
        FileUtils.writeStringToFile(call.getFile(), "ID3 audio", "UTF-8");
        for (String snapshot : Arrays.asList("1.jpg", "2.jpg")) {
            FileUtils.writeStringToFile(new File(calls.getSnapDirectory(call), snapshot), "JPEG " + snapshot, "UTF-8");
        }
        Message message = new Message();
        message.setTime(new Date());
        message.setSender("alice");
        message.setContent("hello there");
        call.setMessages(Collections.singletonList(message));
        call.setNote("<p>alice: hello there</p>");
        calls.saveOrUpdate(call);
        return call;
    }

    /** Gives the call a chat message from Bob and a 4x4 snapshot 1.png; the call is not saved. */
    protected static void chatAndSnapshot(Call call) throws Exception {
        CallService calls = bean(CallService.class);
        Message message = new Message();
        message.setTime(new Date());
        message.setSender("Bob");
        message.setContent("hello");
        call.setMessages(Collections.singletonList(message));
        calls.getSnapDirectory(call).mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(calls.getSnapDirectory(call), "1.png"));
    }
}
