package com.ralrino;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.AppConfig;
import com.ralrino.dao.Call;
import com.ralrino.record.Recorder;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.CallService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import stubs.server.CloudServer;
import stubs.server.MakerServer;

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

    /** The library row of the stopped call. */
    protected static Call saved(CompletableFuture<Call> stopped) throws Exception {
        String id = stopped.get(20, TimeUnit.SECONDS).getId();
        assertTrue(await(() -> row(id) != null));
        return row(id);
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
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
