/*
 * Controller for the main window. It maps the four content panels to their tab buttons for the
 * base class's panel switching. It binds status bars, record controls, upgrade and update buttons
 * to properties of the recorder, the call detector resolver and the license service. It swaps the
 * footer between an info grid and a row of status messages that reverts after five seconds. It
 * also raises dialogs for stream errors, window ratio changes, sound device switching and
 * quitting. Listener callbacks may arrive off the JavaFX thread, so they pass their UI work
 * through Platform.runLater.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.media.editor.ResolutionListener;
import com.ralrino.record.Recorder;
import com.ralrino.record.StreamProcessor;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.StatusService;
import com.ralrino.service.VersionService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.converters.DurationConverter;
import com.ralrino.ui.listener.QuitListener;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainController extends RecorderController implements Initializable, InitializingBean,
        RecordListener, StatusRenderer, ResolutionListener, QuitListener {

    /**
     * Confirm identifier for the macOS audio-recording note that onShow shows.
     */
    public static final String CONFIRM_AUDIO_NOTE = "mac-audio-note-confirm";
    private static final Logger LOGGER = Logger.getLogger(MainController.class);
    /**
     * Shared by all instances. It stays null until it is read or set, and processStreamErrors()
     * treats null as true. It gates stream-error dialogs, the macOS audio note and the
     * Viber/GoToMeeting sound-switching notice.
     */
    private static Boolean processStreamErrors;
    @FXML
    private VBox leftBox;
    @FXML
    private Pane rootPane;
    @FXML
    private Button logoImageView;
    @FXML
    private Pane mainPanel;
    @FXML
    private Button recordingTabButton;
    @FXML
    private Button libraryTabButton;
    @FXML
    private Button accountTabButton;
    @FXML
    private Button optionsTabButton;
    @FXML
    private VBox recordPanel;
    @FXML
    private VBox libraryPanel;
    @FXML
    private VBox accountPanel;
    @FXML
    private VBox optionsPanel;
    @FXML
    private Label versionLabel;
    @FXML
    private HBox readyStatusBar;
    @FXML
    private Label inactiveRecordStatus;
    @FXML
    private Label activeRecordStatus;
    @FXML
    private Label timerLabel;
    @FXML
    private HBox recordingStatusBar;
    @FXML
    private Label recordingStatusLabel;
    @FXML
    private HBox mainFooterBox;
    @FXML
    private Pane licensePane;
    @FXML
    private Pane versionPane;
    @FXML
    private Pane kandaPane;
    @FXML
    private GridPane mainFooterGridPane;
    @FXML
    private HBox statusFooterBox;
    @FXML
    private Button upgradeButton;
    @FXML
    private HBox recordControlsBar;
    @FXML
    private Label remainingLabel;
    @FXML
    private ToolBar alertBar;
    @FXML
    private HBox headerBar;
    @FXML
    private HBox tabBar;
    @FXML
    private Button updateButton;
    @Autowired
    private CallDetectorResolver detectorResolver;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private Recorder recorder;
    @Autowired
    private DurationConverter durationConverter;
    @Autowired
    private StatusService statusService;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private StreamProcessor streamProcessor;
    @Autowired
    private VersionService versionService;
    @Autowired
    private CallDao callDao;
    @Autowired
    private CallnoteApplicationContext applicationContext;
    @Autowired
    private ThemeResolver themeResolver;
    @Value("${app.name}")
    private String appName;
    /**
     * Created on demand by getPopup. closePopup sets it back to null, so the next show builds a
     * new window.
     */
    private PopupWindowController popup;
    /**
     * Holds the pending revert of the footer to the info pane. Each render cancels the previous
     * timer, so only the latest render's revert runs.
     */
    private Timer timer;
    /**
     * Makes the ratio-change warning appear at most once per recording. onStop resets it.
     */
    private boolean hasChangedResolution;
    /**
     * Cached so onInitialized and onStop add and remove the same instance. A new lambda would not
     * match, and the removal would leave the old listener attached.
     */
    private ChangeListener<Number> lengthListener;
    /**
     * Kept so that a new stream error can close a dialog that is still showing before opening its
     * own.
     */
    private DialogController streamErrorDialog;
    /**
     * Once set, onShow never shows the macOS audio note again for this controller.
     */
    private DialogController audioNoteDialog;
    /**
     * A field rather than a local because the dialog's button handlers refer to it. They only run
     * after the assignment has completed.
     */
    private LogoutDialogController logoutDialogController;

    /**
     * Lazily turns an unset flag into true, so errors are processed unless
     * setProcessStreamErrors(false) was called.
     */
    public static Boolean processStreamErrors() {
        if (processStreamErrors == null) {
            processStreamErrors = true;
        }
        return processStreamErrors;
    }

    public static void setProcessStreamErrors(Boolean processStreamErrors) {
        MainController.processStreamErrors = processStreamErrors;
    }

    public VBox getOptionsPanel() {
        return optionsPanel;
    }

    public Button getRecordingTabButton() {
        return recordingTabButton;
    }

    public Button getAccountTabButton() {
        return accountTabButton;
    }

    public Button getLibraryTabButton() {
        return libraryTabButton;
    }

    public Button getOptionsTabButton() {
        return optionsTabButton;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // LinkedHashMap keeps the insertion order record, library, account, options. The
        // anonymous-subclass initializer fills it when it is created.
        Map<Node, Button> panels = new LinkedHashMap() {{
            put(recordPanel, getRecordingTabButton());
            put(libraryPanel, getLibraryTabButton());
            put(accountPanel, getAccountTabButton());
            put(optionsPanel, getOptionsTabButton());
        }};
        Statistics.start(getClass().getName());
        super.initialize(location, resources);
        // The root panel is mainPanel itself if it carries the "root-panel" style class; otherwise
        // it is the first descendant that matches that selector.
        if (mainPanel.getStyleClass().contains("root-panel")) {
            setRootPanel(mainPanel);
        } else {
            setRootPanel((Pane) mainPanel.lookup(".root-panel"));
        }
        setPanels(panels);
        // Starts from recordPanel's position among the root panel's children; indexOf gives -1 if
        // it is not a direct child.
        setPanelIndex(getRootPanel().getChildren().indexOf(recordPanel));
        // Restores the panel stored in settings under the root panel's id, which is why the root
        // panel must be resolved first.
        setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));
        mainPanel.prefHeightProperty().bind(rootPane.heightProperty());
        mainPanel.prefWidthProperty().bind(rootPane.widthProperty());
        // Adds the locale language code as a style class so stylesheets can apply per-language
        // rules.
        mainPanel.getStyleClass().add(localeResolver.getLocale().getLanguage());

        recorder.addListener(getClass().getName(), this);
        // The ready bar shows while not recording. Inside it, the inactive label shows when no
        // conversation is detected and the active label shows when one is detected. Binding
        // managed to visible makes hidden nodes take no layout space.
        readyStatusBar.visibleProperty().bind(recorder.startedProperty().not());
        readyStatusBar.managedProperty().bind(readyStatusBar.visibleProperty());
        inactiveRecordStatus.visibleProperty().bind(detectorResolver.conversationProperty().not());
        inactiveRecordStatus.managedProperty().bind(inactiveRecordStatus.visibleProperty());
        activeRecordStatus.visibleProperty().bind(recorder.startedProperty().not()
                .and(detectorResolver.conversationProperty()));
        activeRecordStatus.managedProperty().bind(activeRecordStatus.visibleProperty());

        recordingStatusBar.visibleProperty().bind(recorder.startedProperty());
        recordingStatusBar.managedProperty().bind(recordingStatusBar.visibleProperty());

        recorder.setResolutionListener(this);

        mainFooterGridPane.setAlignment(Pos.BASELINE_CENTER);

        setImageLogo();

        upgradeButton.visibleProperty().bind(licenseService.proProperty().not());
        upgradeButton.managedProperty().bind(upgradeButton.visibleProperty());
        remainingLabel.managedProperty().bind(licenseService.proProperty().not());
        remainingLabel.visibleProperty().bind(licenseService.proProperty().not());

        updateButton.managedProperty().bind(updateButton.visibleProperty());
        updateButton.visibleProperty().bind(versionService.hasNewVersion());
        updateButton.textProperty().bind(versionService.updateMessageProperty());

        // The listener may fire on a background thread, so the label update is posted to the FX
        // thread.
        licenseService.remainedNumberProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> remainingLabel.setText(messageSource.getMessage("records.remaining",
                        newValue))));

        // Copies the current value first because the listener below only reacts to later changes.
        recordingStatusLabel.setText(recorder.statusMessageProperty().getValue());
        recorder.statusMessageProperty().addListener((observable, oldValue, status) ->
                Platform.runLater(() -> recordingStatusLabel.setText(status))
        );
        remainingLabel.setText(messageSource.getMessage("records.remaining",
                licenseService.getRemainedNumber()));

        versionLabel.setText(appName + " " + versionService.getVersion());

        // When recording is not allowed, the record controls are hidden and the alert bar takes
        // their place; the two are always opposite.
        recordControlsBar.visibleProperty().bind(licenseService.recordingAllowedProperty());
        recordControlsBar.managedProperty().bind(licenseService.recordingAllowedProperty());
        alertBar.visibleProperty().bind(licenseService.recordingAllowedProperty().not());
        alertBar.managedProperty().bind(licenseService.recordingAllowedProperty().not());

        themeResolver.collapsedProperty().addListener((observable, oldValue, newValue) ->
                setCollapsed(newValue)
        );
        // Applies the present collapsed state, since the listener above fires only on change.
        setCollapsed(themeResolver.isCollapsed());

        statusService.addRenderer(this);

        licenseService.premiumProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                Platform.runLater(() ->
                        setImageLogo()
                )
        );

        // A stream error that happened before this controller registered its listener is shown
        // once, then cleared so it is not replayed.
        if (StringUtils.isNotBlank(streamProcessor.getLastErrorMessage())) {
            onStreamError(streamProcessor.getLastErrorMessage());
            streamProcessor.setLastErrorMessage(null);
        }
        streamProcessor.addErrorListener(getClass().getName(), this::onStreamError);
        drawInfoPane();
        // After five seconds, if the DAO reports a moved database, shows its canonical path in a
        // dialog and clears the value so the dialog appears once. An IOException from
        // getCanonicalPath is only logged.
        taskExecutor.schedule(() -> {
            if (callDao.getMovedDatabase() != null) {
                Platform.runLater(() -> {
                    try {
                        String message = messageSource.getMessage("error.database",
                                callDao.getMovedDatabase().getCanonicalPath());
                        showDialog(stageFactory.getDialog(getWindow(), message,
                                buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
                        callDao.setMovedDatabase(null);
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                });
            }
        }, 5, TimeUnit.SECONDS);

        // USE_PREF_SIZE makes each tab button's minimum width follow its preferred width, so the
        // button will not shrink below its text.
        panels.values().forEach(button -> button.setMinWidth(Control.USE_PREF_SIZE));
        // Lets the record-bar buttons keep their preferred width too, except the snap button,
        // which can still shrink.
        recordControlsBar.getChildren().forEach(node -> {
            if (node instanceof Button && node != getSnapButton()) {
                ((Button) node).setMinWidth(Control.USE_PREF_SIZE);
            }
        });

        toUpperCaseChildren(rootPane);

        // Marks the controller initialized only after every binding and listener above is in
        // place.
        setInitialized(true);
        Statistics.stop(getClass().getName());
    }

    /**
     * Blank messages and a disabled error flag are ignored. An older dialog that is still showing
     * is closed, so at most one stream-error dialog from this controller is visible.
     */
    private void onStreamError(String message) {
        if (StringUtils.isBlank(message) || !processStreamErrors()) {
            return;
        }
        Platform.runLater(() -> {
            if (streamErrorDialog != null && streamErrorDialog.getStage().isShowing()) {
                streamErrorDialog.close();
            }
            streamErrorDialog = stageFactory.getDialog(getWindow(), message,
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true));
            showDialog(streamErrorDialog);
        });
    }

    /**
     * Does nothing while the start page panel is the application's stage controller. On macOS it
     * shows the audio note once, and only if stream errors are being processed.
     */
    @Override
    public void onShow() {
        if (applicationContext.getStageController() != null &&
                applicationContext.getStageController() instanceof StartPagePanelController) {
            return;
        }
        if (SystemOS.isMac() && audioNoteDialog == null && MainController.processStreamErrors()) {
            audioNoteDialog = stageFactory.getConfirmDialog(getWindow(),
                    messageSource.getMessage("note.osx.audio.recording"),
                    CONFIRM_AUDIO_NOTE,
                    null,
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true));
            showDialog(audioNoteDialog);
        }
    }

    /**
     * Removing before adding keeps at most one "pro" class on the root pane; a non-pro license
     * leaves it absent.
     */
    private void setImageLogo() {
        rootPane.getStyleClass().remove("pro");
        if (licenseService.isPro()) {
            rootPane.getStyleClass().add("pro");
        }
    }

    public void handleRecordingTabButtonAction() {
        setCurrentPanel(recordPanel);
    }

    public void handleLibraryTabButtonAction() {
        setCurrentPanel(libraryPanel);
    }

    public void handleAccountTabButtonAction() {
        setCurrentPanel(accountPanel);
    }

    public void handleOptionsTabButtonAction() {
        setCurrentPanel(optionsPanel);
    }

    /**
     * Clears the offline license, then opens the license window over the main stage.
     */
    public void handleLogoutTabButtonAction() {
        licenseService.clearOfflineLicense();
        stageFactory.getLicenseWindow((Stage) getWindow(), null);
    }

    /**
     * The first handler closes the dialog and logs out; the second closes it and exits the
     * application.
     */
    public void handleLogoutDialogTabButtonAction() {
        logoutDialogController = stageFactory.getLogoutDialogWindow(getWindow(),
                event -> {
                    logoutDialogController.handleCloseButtonAction();
                    handleLogoutTabButtonAction();

                }, event -> {
                    logoutDialogController.handleCloseButtonAction();
                    applicationContext.exit();
                });
        showDialog(logoutDialogController);
    }

    /**
     * Synchronized with closePopup so a show and a close on the same instance cannot interleave.
     * getPopup creates the window if none exists.
     */
    public synchronized PopupWindowController showPopup() {
        getPopup().getStage().show();
        return getPopup();
    }

    /**
     * Closing and then nulling means the next showPopup builds a fresh popup window.
     */
    public synchronized void closePopup() {
        getPopup().close();
        setPopup(null);
    }

    public PopupWindowController getPopup() {
        if (popup == null) {
            popup = stageFactory.getPopupWindow();
        }
        return popup;
    }

    public void setPopup(PopupWindowController popup) {
        this.popup = popup;
    }

    /**
     * Runs the license check on the executor and tracks it as a status process. A false result
     * reports "invalid". Success clears the temporary license type and reports OK on the FX
     * thread. Connection and validation failures report the exception message.
     */
    public void handleLicenseAction() {
        taskExecutor.submit(() -> {
            String message = messageSource.getMessage("status.license.checking");
            String id = statusService.appendProcess(message);
            try {
                if (!licenseService.checkEmailOnly(false, false)) {
                    statusService.showProcessError(messageSource.getMessage("error.license.invalid"), id);
                    return;
                }
                licenseService.setTemporaryLicenseType(null);
                Platform.runLater(() -> statusService.showProcessOk(
                        messageSource.getMessage("status.license.checking.success"), id));
            } catch (ConnectException | LicenseValidationException e) {
                statusService.showProcessError(e.getMessage(), id);
            }
        });
    }

    @Override
    public void onStart() {
        LOGGER.info("onStart");
    }

    /**
     * Only a started recording with a non-null call gets the timer listener.
     */
    @Override
    public void onInitialized(Call call) {
        if (recorder.isStarted() && call != null) {
            call.lengthProperty().addListener(getLengthListener());
        }
    }

    /**
     * Detaches the timer listener, resets the timer label to zero and re-arms the ratio warning
     * for the next recording. If recording is no longer allowed, it also closes the popup.
     */
    @Override
    public void onStop(Call call) {
        LOGGER.info("onStop " + call);
        if (call != null) {
            call.lengthProperty().removeListener(getLengthListener());
        }
        Platform.runLater(() -> timerLabel.setText(durationConverter.toString(0)));
        setHasChangedResolution(false);
        if (!licenseService.isRecordingAllowed()) {
            Platform.runLater(() -> closePopup());
        }
    }

    /**
     * Rebuilds the status row. Each non-blank message becomes a label styled by its status. Before
     * every label except the first, a " | " delimiter and a growing spacer are added. For messages
     * A, blank, B the children are A, " | ", spacer, B; index counts only shown messages, so a
     * blank one adds no delimiter.
     */
    private void renderMessagePane(List<StatusService.Message> messages) {
        List<Node> messageNodes = statusFooterBox.getChildren();
        for (Iterator<Node> iterator = messageNodes.iterator(); iterator.hasNext(); ) {
            iterator.next();
            iterator.remove();
        }
        int index = -1;
        for (StatusService.Message msg : messages) {
            if (msg != null && !StringUtils.isBlank(msg.getMessage())) {
                index++;
                Label lbl = new Label();
                lbl.setText(msg.getMessage());
                lbl.setTextOverrun(OverrunStyle.CLIP);
                switch (msg.getStatus()) {
                    case ONGOING:
                        lbl.getStyleClass().add("ongoing");
                        break;
                    case SUCCESSFUL:
                        lbl.getStyleClass().add("successful");
                        break;
                    case FAILED:
                        lbl.getStyleClass().add("failed");
                        break;
                }
                lbl.getStyleClass().add("status-label");
                if (index > 0) {
                    Label lblDelim = new Label();
                    lblDelim.setText(" | ");
                    lblDelim.getStyleClass().add("delimeter");
                    statusFooterBox.getChildren().add(lblDelim);
                    HBox delimPane = new HBox();
                    delimPane.setAlignment(Pos.BASELINE_CENTER);
                    HBox.setHgrow(delimPane, Priority.ALWAYS);
                    statusFooterBox.getChildren().add(delimPane);
                }
                statusFooterBox.getChildren().add(lbl);
            }
        }
        // Removes both boxes, then adds the status box, so it appears exactly once and the info
        // grid is taken out.
        mainFooterBox.getChildren().remove(mainFooterGridPane);
        mainFooterBox.getChildren().remove(statusFooterBox);
        mainFooterBox.getChildren().add(statusFooterBox);
        statusFooterBox.setVisible(true);
        // Cancels any earlier revert, so the messages stay 5000 ms after the latest render rather
        // than the first.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();

        // clear the status messages and restore the info footer after a delay
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    statusService.clearMessages();
                    drawInfoPane();
                });
            }
        }, 5000);
    }

    /**
     * Clears the status labels and puts the info grid back in the footer in place of the status
     * box. This is the inverse of renderMessagePane's swap.
     */
    private synchronized void drawInfoPane() {
        List<Node> messageNodes = statusFooterBox.getChildren();
        for (Iterator<Node> iterator = messageNodes.iterator(); iterator.hasNext(); ) {
            iterator.next();
            iterator.remove();
        }
        mainFooterBox.getChildren().remove(mainFooterGridPane);
        mainFooterBox.getChildren().remove(statusFooterBox);
        mainFooterBox.getChildren().add(mainFooterGridPane);
    }

    @Override
    public void onRenderMessages(List<StatusService.Message> messages) {
        Platform.runLater(() -> renderMessagePane(messages));
    }

    public void handleUpgradeButtonAction() {
        openLink(licenseService.getUpgradePayUrl());
    }

    public void handleKandaAction() {
        openLink(licenseService.getDeveloperSiteUrl());
    }

    public void handleCallnoteAction() {
        openLink(licenseService.getAppSiteUrl());
    }

    @Override
    public void ratioChanged() {
        // Warns only once per recording, only while recording, and only if the window-ratio
        // setting for the recorder's conversation type is on.
        if (!hasChangedResolution() && recorder.isStarted() && settingService.getWindowRatio(recorder.getType())) {
            setHasChangedResolution(true);
            Platform.runLater(() -> showDialog(stageFactory.getDialog(getWindow(),
                    messageSource.getMessage("warning.ratio.changed", recorder.getType()),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true))));
        }
    }

    public boolean hasChangedResolution() {
        return hasChangedResolution;
    }

    public void setHasChangedResolution(boolean hasChangedResolution) {
        this.hasChangedResolution = hasChangedResolution;
    }

    /**
     * Built on first use; the same instance is returned afterwards, which the add/remove pairing
     * relies on.
     */
    public ChangeListener<Number> getLengthListener() {
        if (lengthListener == null) {
            lengthListener = (observable, oldValue, length) ->
                    Platform.runLater(() -> timerLabel.setText(durationConverter.toString(length)));

        }
        return lengthListener;
    }

    /**
     * The start listener shows the popup when recording is allowed, and the stop listener closes
     * it once no conversation remains. The process listener does nothing on Windows. Elsewhere,
     * for Viber or GoToMeeting, it warns when the detector's output device name does not contain
     * the app name. Finally, a first detector check is submitted to the executor.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        detectorResolver.addStartListener(getClass().getName(), type -> {
            if (licenseService.isRecordingAllowed()) {
                Platform.runLater(() -> showPopup());
            }
        });
        detectorResolver.addStopListener(getClass().getName(), type -> {
            if (!detectorResolver.hasConversation()) {
                Platform.runLater(() -> closePopup());
            }
        });
        detectorResolver.addProcessListener(getClass().getName(), type -> {
            if (SystemOS.isWindows()) {
                return;
            }
            CallDetector detector = detectorResolver.getDetector(type);
            // A null or empty device name becomes "", which never contains a non-empty app name,
            // so the warning is shown.
            String deviceName = StringUtils.defaultIfEmpty(detector.getOutputDeviceName(), "");
            if ((type == ConversationType.VIBER || type == ConversationType.GOTOMEETING) &&
                    !StringUtils.containsIgnoreCase(deviceName, appName) &&
                    processStreamErrors()) {
                String message = messageSource.getMessage("dialog.sound.switching.notification",
                        detector.getDetectorName(), deviceName);
                String confirmId = settingService.getId(type, "-notify-sound-switching-confirm");
                // Records that switching was notified for this type; onQuit later uses this flag
                // to pick which detectors need a quit dialog.
                settingService.setNotifySoundSwitching(type, true);
                Platform.runLater(() -> showDialog(stageFactory.getConfirmDialog(getWindow(), message,
                        confirmId,
                        null,
                        buttonFactory.getButton(messageSource.getMessage("button.ok"), true))
                ));
            }
        });
        taskExecutor.submit(detectorResolver::check);
    }

    /**
     * Shows a quit dialog for each detector whose type was flagged for sound switching and whose
     * output device equals the app name; the dialog's handler runs the action. If no detector
     * matches, the action runs at once. Always returns true.
     */
    @Override
    public boolean onQuit(Runnable action) {
        boolean hasDialog = false;
        for (CallDetector detector : detectorResolver.getDetectors(d ->
                settingService.getNotifySoundSwitching(d.getType()) &&
                        StringUtils.equals(appName, d.getOutputDeviceName())
        )) {
            String message = messageSource.getMessage("dialog.quit.notification", detector.getDetectorName(), appName);
            showDialog(stageFactory.getDialog(getWindow(), message, "", "", action, event -> action.run(),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true))
            );
            hasDialog = true;
        }
        if (!hasDialog) {
            action.run();
        }
        return true;
    }

    /**
     * Opening the latest build is done away from the FX thread so the UI does not block.
     */
    public void handleUpdateButtonAction() {
        runOffFxThread(versionService::openLatestBuild);
    }

    /**
     * After the theme toggles, a collapsed window leaves full screen and shrinks to the theme's
     * minimum width.
     */
    public void handleCollapseButtonAction() {
        themeResolver.collapse(() -> {
            if (themeResolver.isCollapsed()) {
                getStage().setFullScreen(false);
                getWindow().setWidth(themeResolver.minWidthProperty().getValue());
            }
        });
    }

    /**
     * Mirrors the theme's collapsed state as the "collapsed" style class on mainPanel.
     */
    private void setCollapsed(boolean isCollapsed) {
        if (isCollapsed) {
            mainPanel.getStyleClass().add("collapsed");
        } else {
            mainPanel.getStyleClass().remove("collapsed");
        }
    }
}
