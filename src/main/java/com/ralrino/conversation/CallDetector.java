package com.ralrino.conversation;

import com.ralrino.record.ServerSocketsManager;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.Optional;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import org.apache.log4j.Logger;

/**
 * Detects the conversations of one conversation program: whether it is connected, whether its
 * process runs and whether a conversation is going on. Programs other than Skype are found by the
 * process and window lists kept in the settings: a conversation goes on while one of the processes
 * runs and, when window names or classes are known and windows can be looked up, one of those
 * windows is shown. During a conversation the sound input named by the output device setting is
 * sent to the recorder's participants socket.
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
                Thread thread = new Thread(this::sendSound, type + "-sound");
                thread.setDaemon(true);
                thread.start();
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
     * Sends the sound input to the recorder while the conversation goes on.
     */
    private void sendSound() {
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocketsManager.getOutputPort());
             TargetDataLine line = getLine(format)) {
            line.open(format);
            line.start();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[3200];
            while (conversation.get()) {
                out.write(buffer, 0, line.read(buffer, 0, buffer.length));
            }
        } catch (IOException | LineUnavailableException | IllegalArgumentException e) {
            LOGGER.error("No sound input for " + type + ": " + e.getMessage());
        }
    }

    /**
     * The line of the mixer whose name holds the output device name, else the default one.
     */
    private TargetDataLine getLine(AudioFormat format) throws LineUnavailableException {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (getOutputDeviceName() != null && info.getName().contains(getOutputDeviceName())) {
                return AudioSystem.getTargetDataLine(format, info);
            }
        }
        return AudioSystem.getTargetDataLine(format);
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
     * Name of the audio output device the program plays to; null when unknown.
     */
    public String getOutputDeviceName() {
        return settingService == null ? null : settingService.getSettingValue(settingService.getId(type, "-output-device"));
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
