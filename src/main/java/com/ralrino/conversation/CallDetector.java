package com.ralrino.conversation;

import com.ralrino.record.ServerSocketsManager;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects the conversations of one conversation program: whether it is connected, whether its
 * process runs and whether a conversation is going on. Programs other than Skype are found by the
 * process and window lists kept in the settings: a conversation goes on while one of the processes
 * runs and, when window names or classes are known and windows can be looked up, one of those
 * windows is shown. During a conversation the sound input goes to the recorder's microphone socket
 * and the monitor of the program's output device to its participants socket.
 */
public class CallDetector {

    private static final Logger LOGGER = Logger.getLogger(CallDetector.class);

    private final ConversationType type;

    private final ReadOnlyStringWrapper detectorName;

    final BooleanProperty connected = new SimpleBooleanProperty(true);

    final BooleanProperty enabled = new SimpleBooleanProperty(true);

    final BooleanProperty conversation = new SimpleBooleanProperty(false);

    final BooleanProperty conversationProcess = new SimpleBooleanProperty(false);

    private SettingService settingService;

    private WindowFinder windowFinder;

    private ServerSocketsManager serverSocketsManager;

    private File application;

    CallDetector(ConversationType type, String detectorName) {
        this.type = type;
        this.detectorName = new ReadOnlyStringWrapper(detectorName);
    }

    CallDetector(ConversationType type, String detectorName, SettingService settingService, WindowFinder windowFinder,
            ServerSocketsManager serverSocketsManager) {
        this(type, detectorName);
        this.settingService = settingService;
        this.windowFinder = windowFinder;
        this.serverSocketsManager = serverSocketsManager;
        conversation.addListener((observable, oldValue, started) -> {
            if (started) {
                JSONObject device = getOutputDevice();
                String output = device == null ? "@DEFAULT_MONITOR@" : device.getString("name") + ".monitor";
                new Thread(() -> sendSound(serverSocketsManager.getMicPort(), "@DEFAULT_SOURCE@"), type + "-mic").start();
                new Thread(() -> sendSound(serverSocketsManager.getOutputPort(), output), type + "-output").start();
            }
        });
    }

    /**
     * Looks for the program's process and window and sets the properties.
     */
    void find() {
        enabled.set(!settingService.getSettingValue(settingService.getId(type, "-disable-record"), false));
        List<String> names = settingService.getConversationProcesses(type);
        Optional<String> command = ProcessHandle.allProcesses()
                .map(process -> process.info().command().orElse(""))
                .filter(path -> names.stream().anyMatch(name -> name.equalsIgnoreCase(new File(path).getName())))
                .findFirst();
        command.ifPresent(path -> application = new File(path));
        conversationProcess.set(command.isPresent());
        boolean anyWindow = settingService.getRecordWindowNames(type).isEmpty() && settingService.getRecordWindowClasses(type).isEmpty()
                || !windowFinder.canFindWindows();
        conversation.set(enabled.get() && command.isPresent() && (anyWindow || windowFinder.getConversation(type) != null));
    }

    /**
     * Sends the sound input, and what the program plays to its output device, to the recorder
     * while the conversation goes on.
     */
    private void sendSound(int port, String device) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            Process parec = new ProcessBuilder("parec", "--device=" + device, "--raw", "--format=s16le",
                    "--rate=16000", "--channels=1").start();
            try (InputStream in = parec.getInputStream()) {
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[3200];
                int read;
                while (conversation.get() && (read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                parec.destroy();
            }
        } catch (IOException e) {
            LOGGER.error("No sound from " + device + " for " + type + ": " + e.getMessage());
        }
    }

    public ConversationType getType() {
        return type;
    }

    /**
     * Used as a style class of the detector's tab.
     */
    public String getDetectorId() {
        return type.name().toLowerCase();
    }

    public String getDetectorName() {
        return detectorName.get();
    }

    public ObservableValue<String> detectorNameProperty() {
        return detectorName.getReadOnlyProperty();
    }

    /**
     * Name of the PulseAudio output device one of the program's processes plays to; null when it
     * plays to none.
     */
    public String getOutputDeviceName() {
        JSONObject device = settingService == null ? null : getOutputDevice();
        return device == null ? null : device.getString("description");
    }

    private JSONObject getOutputDevice() {
        List<String> names = settingService.getConversationProcesses(type);
        try {
            JSONArray sinks = new JSONArray(pactl("sinks"));
            for (Object input : new JSONArray(pactl("sink-inputs"))) {
                JSONObject sinkInput = (JSONObject) input;
                String binary = sinkInput.getJSONObject("properties").optString("application.process.binary");
                if (names.stream().noneMatch(binary::equalsIgnoreCase)) {
                    continue;
                }
                for (int i = 0; i < sinks.length(); i++) {
                    if (sinks.getJSONObject(i).getInt("index") == sinkInput.getInt("sink")) {
                        return sinks.getJSONObject(i);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            LOGGER.error("No output device for " + type + ": " + e.getMessage());
        }
        return null;
    }

    private static String pactl(String list) throws IOException {
        Process process = new ProcessBuilder("pactl", "--format=json", "list", list).start();
        return IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The program's executable; null when it is not found.
     */
    public File getApplication() {
        return application;
    }

    public void open() {
        try {
            Desktop.getDesktop().open(getApplication());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public BooleanExpression connectedProperty() {
        return connected;
    }

    public BooleanExpression enabledProperty() {
        return enabled;
    }

    public BooleanExpression conversationProcessProperty() {
        return conversationProcess;
    }
}
