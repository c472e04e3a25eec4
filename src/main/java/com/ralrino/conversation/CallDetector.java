package com.ralrino.conversation;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

import org.apache.log4j.Logger;

/**
 * Detects the conversations of one conversation program: whether it is connected, whether its
 * process runs and whether a conversation is going on.
 */
public class CallDetector {

    private static final Logger LOGGER = Logger.getLogger(CallDetector.class);

    private final ConversationType type;

    private final ReadOnlyStringWrapper detectorName;

    final BooleanProperty connected = new SimpleBooleanProperty(true);

    final BooleanProperty enabled = new SimpleBooleanProperty(true);

    final BooleanProperty conversation = new SimpleBooleanProperty(false);

    final BooleanProperty conversationProcess = new SimpleBooleanProperty(false);

    CallDetector(ConversationType type, String detectorName) {
        this.type = type;
        this.detectorName = new ReadOnlyStringWrapper(detectorName);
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
        return null;
    }

    /**
     * The program's executable; null when it is not found.
     */
    public File getApplication() {
        return null;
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
