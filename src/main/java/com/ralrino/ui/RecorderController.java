/*
 * Controller for the record, pause, resume, stop and snapshot buttons. Each action is submitted to
 * the shared taskExecutor, so the recorder calls run off the event handler's thread. initialize
 * binds each button's visibility and disabled state to the recorder's started and paused
 * properties, the call detector's conversation property and the license's recording permission. As
 * a result record, pause and resume take turns in the same layout slot.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.record.Recorder;
import com.ralrino.service.StatusService;

import java.awt.AWTException;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecorderController extends AbstractController implements Initializable {

    @FXML
    private Button recordButton;

    @FXML
    private Button pauseButton;

    @FXML
    private Button resumeButton;

    @FXML
    private Button stopButton;

    @FXML
    private Button snapButton;

    @Autowired
    private  CallDetectorResolver callDetectorResolver;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StatusService statusService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private Recorder recorder;

    private static final Logger LOGGER = Logger.getLogger(RecorderController.class);


    private MediaPlayer clickPlayer;

    public Button getRecordButton() {
        return recordButton;
    }

    public Button getPauseButton() {
        return pauseButton;
    }

    public Button getResumeButton() {
        return resumeButton;
    }

    public Button getStopButton() {
        return stopButton;
    }

    public Button getSnapButton() {
        return snapButton;
    }

    /**
     * Created on first use from a resource next to this class, then reused for every click.
     */
    private MediaPlayer getClickPlayer() {
        if(clickPlayer == null ) {
            clickPlayer = new MediaPlayer(new Media(getClass().getResource("audio/camera-click.mp3").toString()));
        }
        return clickPlayer;
    }

    public void playClickSound() {
        try {
            // Stopping first rewinds the player, so a click that is already playing starts again
            // from the beginning.
            getClickPlayer().stop();
            getClickPlayer().play();
        } catch (RuntimeException e) {
            // no sound output: the snapshot is taken without the click
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void handleSnapButtonAction() {
        // The status entry is registered before the task is submitted. The task later marks that
        // same id as OK or as an error.
        String id = statusService.appendProcess(messageSource.getMessage("status.snapshot.making"));

        taskExecutor.submit(() -> {
            try {
                playClickSound();
                recorder.snapshot();
                statusService.showProcessOk(id);
            } catch (AWTException | IOException e) {
                LOGGER.error(e.getMessage(), e);
                statusService.showProcessError(e.getMessage(), id);
            }
        });
    }

    public void handlePauseButtonAction() {

        taskExecutor.submit(() -> recorder.pause());

    }

    public void handleResumeButtonAction() {
        taskExecutor.submit(() -> recorder.resume());
    }


    public void handleRecordButtonAction() {
        taskExecutor.submit(() -> {
            try {
                // A start failure is only logged and does not appear in the status display.
                recorder.start(null);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
    }

    public void handleStopButtonAction() {
        taskExecutor.submit(recorder::stop);
    }

    public void initialize(URL location, ResourceBundle resources) {

        // Record is disabled when there is no conversation, when recording has already started, or
        // when recording is not allowed. It is never disabled while paused, because the final
        // and(...) is false then.
        recordButton.disableProperty().bind((callDetectorResolver.conversationProperty().not().or(recorder.startedProperty())
                .or(licenseService.recordingAllowedProperty().not())).and(recorder.pausedProperty().not()));
        // Binding managed to visible removes hidden buttons from the layout. Record shows when not
        // started, pause shows when started and not paused, and resume shows when paused.
        recordButton.visibleProperty().bind(recorder.startedProperty().not());
        recordButton.managedProperty().bind(recordButton.visibleProperty());
        pauseButton.visibleProperty().bind(recorder.startedProperty().and(recorder.pausedProperty().not()));
        pauseButton.managedProperty().bind(pauseButton.visibleProperty());
        resumeButton.visibleProperty().bind(recorder.pausedProperty());
        resumeButton.managedProperty().bind(resumeButton.visibleProperty());
        stopButton.disableProperty().bind(recorder.startedProperty().not());
        snapButton.disableProperty().bind(recorder.startedProperty().not());
        toUpperCase(recordButton);
        toUpperCase(pauseButton);
        toUpperCase(resumeButton);
        toUpperCase(stopButton);
        toUpperCase(snapButton);
    }


}
