/*
 * Backs the dialog that edits one recorded call. setCall loads a Call into the title field, the
 * tag and participant chips, and the note and transcription editors. It also sets boolean
 * properties that drive the button disable bindings made in initialize and setCall, so initialize
 * must run before setCall. Saving copies the fields back into the Call, persists it through
 * CallService, notifies the save listener and closes. Other handlers open editor windows or an
 * external editor, open media with the desktop application, or queue a transcription whose result
 * returns through onTranscribe. Height listeners on the two chip panes grow or shrink the window
 * by one row when chips wrap, gated by static flags.
 */
package com.ralrino.ui;

import com.j256.ormlite.dao.Dao;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.service.CallService;
import com.ralrino.service.StatusService;
import com.ralrino.service.transcribe.TranscribeListener;
import com.ralrino.service.transcribe.TranscribeService;
import com.ralrino.tools.HtmlCleaner;
import com.ralrino.ui.editors.TagsEditor;
import com.ralrino.ui.listener.CallSaveListener;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.HTMLEditor;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EditCallDialogController extends AbstractController implements Initializable, TranscribeListener {

    public static final int WAIT_EDIT_SECONDARY_START = 2000;

    /**
     * Upper bound in pixels for a chip's text field width. addTagEditor applies it after rounding
     * the measured width.
     */
    public static final double MAX_EDITED_TAG_WIDTH = 200d;
    /**
     * Amount, in pixels, that layoutDialog adds to or takes from the window height when a chip
     * pane gains or loses a row.
     */
    public static final double NEXT_ROW_HEIGHT = 34D;
    public static final String EVENT_TYPE_CLICK = "click";
    public static final String EVENT_TYPE_MOUSEOVER = "mouseover";
    public static final String EVENT_TYPE_MOUSEOUT = "mouseout";
    /**
     * Style class that selectButton and unSelectButton add to or remove from a button.
     */
    public static final String SELECTED_CLASS = "selected";

    @FXML
    private GridPane mediaControlsPane;

    @FXML
    private HBox mediaControlsHBoxPane;

    @FXML
    private VBox editPanel;

    @FXML
    private BorderPane editBorderPanel;

    /**
     * Shown only when Save is pressed with a blank title. Its managed property is bound to visible
     * in initialize, so it takes no layout space while hidden.
     */
    @FXML
    private HBox titleErrorBox;
    @FXML
    private Label titleErrorLable;
    @FXML
    private GridPane tagsEditorsPane;


    @FXML
    private TextField titleField;

    @FXML
    private FlowPane tagsBox;

    @FXML
    private FlowPane participantsBox;

    @FXML
    private HTMLEditor noteEditor;

    @FXML
    private Label titleLabel;

    @FXML
    private ToolBar headerBar;

    @FXML
    private Button generalButton;

    @FXML
    private Button editVideoButton;

    @FXML
    private Button editAudioButton;

    @FXML
    private Button transcribeButton;

    @FXML
    private Button playVideoButton;

    @FXML
    private Button playAudioButton;

    @FXML
    private Button snapshotsButton;

    @FXML
    private Button saveButton;

    @FXML
    private Label titleLbl;
    @FXML
    private Label tagsLbl;
    @FXML
    private Label participantsLbl;

    @FXML
    private HBox transcribeButtonBox;

    @FXML
    private HBox editAudioButtonBox;

    @FXML
    private HBox editVideoButtonBox;

    @FXML
    private HBox generalButtonBox;

    @FXML
    private VBox callEditorPane;

    @FXML
    private VBox transcribeEditorPane;

    /**
     * initialize removes transcribeEditorPane from this holder, so the transcription pane is not
     * part of the layout.
     */
    @FXML
    private HBox editorHolderPane;

    @FXML
    private Label transcribeHeaderLbl;

    @FXML
    private HTMLEditor transcribeEditor;

    @FXML
    private ToolBar footer;

    @Autowired
    private CallService callService;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private ButtonFactory buttonFactory;
    
    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ThemeResolver themeResolver;

    @Autowired
    private TranscribeService transcribeService;

    /**
     * Runs the transcription upload in handleEditTranscriptionDialog away from the FX application
     * thread.
     */
    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StatusService statusService;


    @Value("${app.name}")
    private String appName;

    /**
     * Calls whose length is below this get their edit buttons disabled by the bindings in setCall,
     * and updateTooltip shows a hint about it.
     */
    public static final int MIN_EDIT_LENGTH = 3;

    private static final Logger LOGGER = Logger.getLogger(EditCallDialogController.class);
    /**
     * Null until setCall or getCall assigns it. setCall(null) sets it back to null.
     */
    private Call call;

    /**
     * Called only when saveOrUpdate reports a create or an update.
     */
    private CallSaveListener onSave;

    private String lastHtmlText;

    /**
     * The transcribe button is disabled while either this flag or transcribeUploadingStatus is
     * true, or while hasAudio is false.
     */
    private BooleanProperty transcribingStatus = new SimpleBooleanProperty(false);
    private BooleanProperty transcribeUploadingStatus = new SimpleBooleanProperty(false);
    private BooleanProperty hasAudio = new SimpleBooleanProperty(false);
    private BooleanProperty hasVideo = new SimpleBooleanProperty(false);
    private BooleanProperty hasSnapshots = new SimpleBooleanProperty(false);
    /**
     * True when the call has transcription text or a transcription is still running. It picks the
     * "transcribed" button label in setCall.
     */
    private BooleanProperty hasTranscription = new SimpleBooleanProperty(false);
    /**
     * Kept as a single instance so setCall can remove exactly the same listener object from the
     * previous call's length property.
     */
    private ChangeListener<Number> lengthListener;
    private Tooltip tooltip;
    /**
     * Hold only saved chips. The new-entry editor is added to the pane but never to these sets, so
     * collectTagsData does not read its text. Being HashSets, their iteration order need not match
     * the order on screen.
     */
    private Set<TagsEditor> tagsEditors = new HashSet<>();
    private Set<TagsEditor> participantsEditors = new HashSet<>();

    /**
     * These values are static, so every instance of the controller shares them. A true flag makes
     * the matching height listener ignore changes until something resets it to false.
     */
    private static double errorAlertChangeHeight = 15D;
    private static double tagsChangeHeight = 0D;
    private static double partChangeHeight = 0D;
    private static boolean tagsChanged = false;
    private static boolean partChanged = false;

    /**
     * Lazily creates an empty Call, so Save still has an object to fill and persist when setCall
     * was never given one.
     */
    public Call getCall() {
        if (this.call == null) {
            this.call = new Call();
        }
        return this.call;
    }

    /**
     * Pending height changes are reset first. The length listener is moved off the previous call
     * so that call's length changes no longer touch the tooltip.
     */
    public void setCall(Call call) {
        tagsChangeHeight = 0D;
        partChangeHeight = 0D;
        if (this.call != null) {
            this.call.lengthProperty().removeListener(getLengthListener());
        }
        if (call != null) {
            titleField.setText(call.getTitle());

            fillTags(call);

            fillParticipants(call);

            // While tagsChanged is false, the first change is handled as follows. A shrink under
            // 18 px only sets the flag. A larger shrink sets one row less, and any growth sets one
            // row more. Example: height 34 to 68 makes tagsChangeHeight +34, and the window grows
            // by 34.
            tagsBox.heightProperty().addListener((observable, oldValue, newValue) -> {
                if (!tagsChanged) {
                    if (newValue.doubleValue() < oldValue.doubleValue()) {
                        if (oldValue.doubleValue() - newValue.doubleValue() < 18) {
                            tagsChanged = true;
                            return;
                        }
                        tagsChangeHeight = -NEXT_ROW_HEIGHT;
                    } else {
                        tagsChangeHeight = NEXT_ROW_HEIGHT;
                    }
                    tagsChanged = true;
                    // The resize is deferred to after the current layout pass. Clearing the
                    // pending height afterwards makes a later layoutDialog with no new change a
                    // no-op.
                    Platform.runLater(() -> {
                        layoutDialog(true);
                        tagsChangeHeight = 0D;
                    });
                }
            });

            // Works like the tags listener, except that growth under 28 px is also ignored.
            // Example: 30 to 52 is a 22 px growth, so only the flag is set and the window keeps
            // its height.
            participantsBox.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if (!partChanged) {
                        if (newValue.doubleValue() < oldValue.doubleValue()) {
                            if (oldValue.doubleValue() - newValue.doubleValue() < 18) {
                                partChanged = true;
                                return;
                            }
                            partChangeHeight = -NEXT_ROW_HEIGHT;
                        } else {
                            if (newValue.doubleValue() - oldValue.doubleValue() < 28) {
                                partChanged = true;
                                return;
                            }
                            partChangeHeight = NEXT_ROW_HEIGHT;
                        }
                        partChanged = true;
                        Platform.runLater(() -> {
                            layoutDialog(false);
                            partChangeHeight = 0D;
                        });
                    }
                }
            });

            noteEditor.setHtmlText(call.getNote());

            if (transcribeEditor != null) {
                // Plain newlines become <br/> because the HTML editor would otherwise collapse
                // them. StringUtils.replace returns null for null input.
                transcribeEditor.setHtmlText(StringUtils.replace(call.getTranscription(), "\n", "<br/>"));
            }

            hasSnapshots.setValue(!callService.getSnapshots(call).isEmpty());
            // Snapshot-only calls never count as having audio, even if an audio file exists.
            hasAudio.setValue(call.getMediaType() != RecordType.Snapshot && callService.getAudio(call) != null && callService.getAudio(call).exists());
            hasVideo.setValue(call.getMediaType() == RecordType.Video);
            hasTranscription.setValue(call.getTranscription() != null || transcribeService.isTranscribing(call));

            if (editVideoButton != null) {
                if (Theme.LIGHT.equals(themeResolver.getTheme())) {
                    // bind replaces the disable binding made in initialize, adding the
                    // minimum-length condition for this call. In the non-light theme the pro
                    // license is also required.
                    editVideoButton.disableProperty().bind(hasVideo.not().or(call.lengthProperty().lessThan(MIN_EDIT_LENGTH)));
                } else {
                    editVideoButton.disableProperty().bind(licenseService.proProperty().not().or(hasVideo.not()).or(call.lengthProperty().lessThan(MIN_EDIT_LENGTH)));
                }
            }

            if (editAudioButton != null) {
                if (Theme.LIGHT.equals(themeResolver.getTheme())) {
                    editAudioButton.disableProperty().bind(hasAudio.not().or(call.lengthProperty().lessThan(MIN_EDIT_LENGTH)));
                } else {
                    editAudioButton.disableProperty().bind(licenseService.proProperty().not().or(hasAudio.not()).or(call.lengthProperty().lessThan(MIN_EDIT_LENGTH)));
                }
            }

            // Registered after the bindings, with an immediate tooltip update for the current
            // length so the hint matches the starting state.
            call.lengthProperty().addListener(getLengthListener());
            updateTooltip(call.getLength());
        }
        this.call = call;
        transcribingStatus.setValue(transcribeService.isTranscribing(call));
        transcribeUploadingStatus.setValue(transcribeService.isUploadingProcess(call));
        // Label priority: a running transcription or upload comes first, then an existing
        // transcription, then the default transcribe label.
        if (transcribeService.isTranscribing(call) || transcribeService.isUploadingProcess(call)) {
            transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribing"));
        } else {
            if (hasTranscription.getValue()) {
                transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribed"));
            } else {
                transcribeButton.setText(messageSource.getMessage("button.transcribe"));
            }
        }

    }

    /**
     * Work is posted to the FX application thread. The tooltip goes on the button's parent because
     * below MIN_EDIT_LENGTH the button itself is disabled by its binding.
     */
    private void updateTooltip(long length) {
        Platform.runLater(() -> {
            if (editVideoButton != null) {
                if (length < MIN_EDIT_LENGTH) {
                    Tooltip.install(editVideoButton.getParent(), getTooltip());
                } else {
                    Tooltip.uninstall(editVideoButton.getParent(), getTooltip());
                }
            }
        });
    }

    /**
     * The text is set again on every call, with MIN_EDIT_LENGTH passed as the message argument.
     */
    public Tooltip getTooltip() {
        if (tooltip == null) {
            tooltip = new Tooltip();
        }
        tooltip.setText(messageSource.getMessage("edit.video.min.length", MIN_EDIT_LENGTH));
        return tooltip;
    }

    /**
     * Created once on first use. Returning the same object lets removeListener in setCall detach
     * it.
     */
    private ChangeListener<Number> getLengthListener() {
        if (lengthListener == null) {
            lengthListener = (observable, oldValue, length) -> {
                updateTooltip(length.longValue());
            };
        }
        return lengthListener;
    }

    public Button getEditVideoButton() {
        return editVideoButton;
    }

    public TextField getTitleField() {
        return titleField;
    }

    public HTMLEditor getNoteEditor() {
        return noteEditor;
    }

    public CallSaveListener getOnSave() {
        return onSave;
    }

    public void setOnSave(CallSaveListener onSave) {
        this.onSave = onSave;
    }

    /**
     * In the light theme the app name and field labels are uppercased. The transcribe button's
     * managed property is bound to its visibility, so hiding it when transcription is disabled
     * also frees its space.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (Theme.DARK.equals(themeResolver.getTheme())) {
            titleLabel.setText(appName + " | " + messageSource.getMessage("dialog.edit.description"));
        } else {
            titleLabel.setText(appName.toUpperCase() + " | " + messageSource.getMessage("dialog.edit.description"));

            titleLbl.setText(titleLbl.getText().toUpperCase());
            tagsLbl.setText(tagsLbl.getText().toUpperCase());
            participantsLbl.setText(participantsLbl.getText().toUpperCase());
        }

        // Registers this controller with transcribeService under its class name, so finished
        // transcriptions reach onTranscribe.
        transcribeService.addListener(getClass().getName(), this);

        setDraggable(headerBar);
        toUpperCase(editAudioButton);
        toUpperCase(transcribeButton);
        toUpperCase(editVideoButton);
        toUpperCase(playAudioButton);
        toUpperCase(playVideoButton);
        toUpperCase(snapshotsButton);
        toUpperCase(saveButton);
        if (snapshotsButton != null) {
            // These first bindings read flags that stay false until setCall fills them.
            snapshotsButton.disableProperty().bind(hasSnapshots.not());
        }
        if (playAudioButton != null) {
            playAudioButton.disableProperty().bind(hasAudio.not());
        }

        if (editVideoButton != null) {
            if (Theme.LIGHT.equals(themeResolver.getTheme())) {
                editVideoButton.disableProperty().bind(hasVideo.not());
            } else {
                editVideoButton.disableProperty().bind(licenseService.proProperty().not().or(hasVideo.not()));
            }
        }

        if (playVideoButton != null) {
            playVideoButton.disableProperty().bind(hasVideo.not());
        }
        if (transcribeButton != null) {
            transcribeButton.disableProperty().bind(hasAudio.not().or(transcribingStatus).or(transcribeUploadingStatus));
            transcribeButton.managedProperty().bind(transcribeButton.visibleProperty());
            transcribeButton.setVisible(transcribeService.isEnabled());
        }
        if (transcribeHeaderLbl != null) {
            toUpperCase(transcribeHeaderLbl);
        }

        // Set true so height changes caused by the first layout of the chip panes do not resize
        // the window.
        tagsChanged = true;
        partChanged = true;


        Platform.runLater(() -> { // start tracking box height changes after the initial layout
            tagsChanged = false;
            partChanged = false;
        });

        if (editorHolderPane != null) {
            editorHolderPane.getChildren().remove(transcribeEditorPane);
        }

        titleErrorBox.managedProperty().bind(titleErrorBox.visibleProperty());

        this.setInitialized(true);
    }

    /**
     * Adds the class only when absent, so repeated calls leave a single entry.
     */
    private void selectButton(Button btn) {
        if (!btn.getStyleClass().contains(SELECTED_CLASS)) {
            btn.getStyleClass().add(SELECTED_CLASS);
        }
    }

    private void unSelectButton(Button btn) {
        if (btn.getStyleClass().contains(SELECTED_CLASS)) {
            btn.getStyleClass().remove(SELECTED_CLASS);
        }
    }

    public void handleCancelButtonAction() {
        close();
    }

    /**
     * Title, tags, note, participants and transcription are copied into the Call before it is
     * saved.
     */
    public void handleSaveButtonAction() throws SQLException {

        // A blank title keeps the dialog open and grows the window once by errorAlertChangeHeight
        // (15 px) to fit the error box.
        if (StringUtils.isBlank(this.titleField.getText())) {
            // The error box is shown and the window grown only the first time. Later blank saves
            // just return.
            if (!titleErrorBox.isVisible()) {
                titleErrorBox.setVisible(true);
                layoutErrorAlertDialog();
            }
            return;
        }
        getCall().setTitle(this.titleField.getText());
        getCall().setTags(collectTags());
        getCall().setNote(this.noteEditor.getHtmlText());
        getCall().setParticipants(collectParticipants());
        if (transcribeEditor != null) {
            getCall().setTranscription(this.transcribeEditor.getHtmlText());
            // A transcription that is blank once its markup is cleaned is stored as null. On the
            // next load hasTranscription then stays false and the button offers transcription
            // again.
            if (StringUtils.isBlank(HtmlCleaner.clean(getCall().getTranscription()))) {
                getCall().setTranscription(null);
            }
        }
        Dao.CreateOrUpdateStatus status = callService.saveOrUpdate(getCall());
        if ((status.isCreated() || status.isUpdated()) && getOnSave() != null) {
            getOnSave().save(getCall());
        }
        close();
    }

    private List<String> collectTags() {
        return collectTagsData(this.tagsEditors);
    }

    private List<String> collectParticipants() {
        return collectTagsData(this.participantsEditors);
    }

    /**
     * Entries that are empty after trimming are skipped, but kept entries are added untrimmed.
     * Example: " a " is stored as " a ", and "  " is dropped.
     */
    private List<String> collectTagsData(Set<TagsEditor> tagsEditors) {
        List<String> result = new ArrayList<>();
        for (TagsEditor te : tagsEditors) {
            if (!StringUtils.isEmpty(te.getTextField().getText().trim())) {
                result.add(te.getTextField().getText());
            }
        }
        return result;
    }

    /**
     * In the light theme, with licenseService.isPremium() true, the upgrade dialog opens instead
     * of the audio editor.
     */
    public void handleEditAudioButtonAction() throws IOException {
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && licenseService.isPremium()) {
            showUpgradeDialog();
            return;
        }
        stageFactory.getEditAudioWindow(getWindow(), getCall()).getStage().show();
    }

    /**
     * Starts a new transcription when the call has none, otherwise opens the transcription dialog.
     * The same light-theme premium check as the other edit actions applies first.
     */
    public void handleEditTranscriptionDialog() throws IOException {
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && licenseService.isPremium()) {
            showUpgradeDialog();
            return;
        }
        // The flags are set before submitting, so the button disables and shows the transcribing
        // label at once. On success transcribingStatus stays true until onTranscribe clears it.
        if (StringUtils.isBlank(getCall().getTranscription())) {
            this.hasTranscription.setValue(false);
            this.transcribingStatus.setValue(true);
            this.transcribeUploadingStatus.setValue(false);
            this.transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribing"));
            this.taskExecutor.submit(() -> {
                String id = this.statusService.appendProcess(transcribeService.getUploadingMessage(getCall()));
                try {
                    transcribeService.add(getCall());
                    this.statusService.showProcessOk(id);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                    this.statusService.showProcessError(e.getMessage(), id);
                    Platform.runLater(() -> {
                        this.transcribingStatus.setValue(false);
                        this.transcribeButton.setText(messageSource.getMessage("button.transcribe"));
                    });
                }
            });
        } else {
            stageFactory.getEditTranscriptionDialog(getWindow(), getCall()).getStage().show();
        }
    }

    public void handleCloseButtonAction() {
        close();
    }

    public void handleEditVideoButtonAction() throws IOException {
        if (Theme.LIGHT.equals(themeResolver.getTheme()) && licenseService.isPremium()) {
            showUpgradeDialog();
            return;
        }

        // With a custom video editor configured, a yes/no prompt appears. Yes launches the
        // external editor. No hides the window of the first entry of getDialogs() and opens the
        // built-in editor.
        String customEditorPath = this.settingService.getCustomVideoEditor();
        if (!StringUtils.isBlank(customEditorPath)) {
            Button btn = buttonFactory.getButton(messageSource.getMessage("button.no"));
            btn.setOnAction(event -> {
                try {
                    DialogController dialog = getDialogs().get(0);
                    dialog.getView().getScene().getWindow().hide();

                    runEmbededEditor();

                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            });
            DialogController dialog = stageFactory.getConfirmDialog(getWindow(), messageSource.getMessage("dialog.secondary.editor.confirm"), null,
                    () -> runSecondaryEditor(customEditorPath), buttonFactory.getButton(messageSource.getMessage("button.yes"), true), btn);
            showDialog(dialog);

        } else {
            runEmbededEditor();
        }
    }

    private void runEmbededEditor() throws IOException {
        stageFactory.getEditVideoWindow(getWindow(), getCall()).getStage().show();
    }

    /**
     * For a macOS .app bundle the file is passed through "open -a ... --args". Otherwise the
     * editor path runs directly with the file's canonical path as its one argument. exec does not
     * wait for the process.
     */
    private void runSecondaryEditor(String customEditorPath) {
        try {
            String[] cmd;
            if (SystemOS.isMac() && customEditorPath.contains(".app")) {
                cmd = new String[]{"/usr/bin/open", "-a", customEditorPath, "--args", getCall().getFile().getCanonicalPath()};
            } else {
                cmd = new String[]{customEditorPath, getCall().getFile().getCanonicalPath()};
            }
            Runtime.getRuntime().exec(cmd);

        } catch (Exception e) {
            // Any failure, including one resolving the file path, is logged and shown to the user
            // as an error dialog.
            LOGGER.error(e.getMessage(), e);
            showErrorStartEditor();
        }
    }

    private void showErrorStartEditor() {
        showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("dialog.secondary.editor.error"),
                buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
    }

    public void handlePlayVideoButtonAction() {
        runOffFxThread(() -> Desktop.getDesktop().open(getCall().getFile()));
    }

    public void handlePlayAudioButtonAction() {
        runOffFxThread(() -> Desktop.getDesktop().open(callService.getAudio(getCall())));
    }

    /**
     * Only the first snapshot in the list is opened. Nothing happens if there are none.
     */
    public void handleSnapshotsButtonAction() {
        List<File> snapshots = callService.getSnapshots(call);
        if (!snapshots.isEmpty()) {
            runOffFxThread(() -> Desktop.getDesktop().open(snapshots.get(0)));
        }
    }

    /**
     * Uses editBorderPanel when that layout is loaded, otherwise editPanel. The window grows by
     * errorAlertChangeHeight, for example from 400 to 415.
     */
    private void layoutErrorAlertDialog() {
        double heightChange = errorAlertChangeHeight;
        Node node;
        if (editBorderPanel != null) {
            node = editBorderPanel;
        } else {
            node = editPanel;
        }
        double newHeight = node.getScene().getWindow().getHeight() + heightChange;
        node.getScene().getWindow().setHeight(newHeight);
    }

    /**
     * Applies the pending change for the pane named by isTags. A pending value of zero leaves the
     * window untouched.
     */
    private void layoutDialog(boolean isTags) {
        double heightChange;
        if (isTags) {
            heightChange = tagsChangeHeight;
        } else {
            heightChange = partChangeHeight;
        }

        if (heightChange != 0D) {
            Node node;
            if (editBorderPanel != null) {
                node = editBorderPanel;
            } else {
                node = editPanel;
            }
            double newHeight = node.getScene().getWindow().getHeight() + heightChange;
            node.getScene().getWindow().setHeight(newHeight);
        }
    }

    /**
     * Clears the set and the pane, adds the new-entry editor first, then adds one chip per
     * participant after it.
     */
    private void fillParticipants(Call call) {
        participantsEditors.clear();
        participantsBox.getChildren().clear();
        addNewEditor(participantsBox, participantsEditors, false); // editor for entering new entries
        if (call.getParticipants() != null && call.getParticipants().size() > 0) {
            for (String participant : call.getParticipants()) {
                addParticipant(participant);
            }
        }
    }

    private void fillTags(Call call) {
        fillTags(call.getTags());
    }

    /**
     * Public, so another component can replace the tag chips without reloading the whole call.
     */
    public void fillTags(List<String> tags) {
        tagsEditors.clear();
        tagsBox.getChildren().clear();
        addNewEditor(tagsBox, tagsEditors, true); // editor for entering new entries
        if (tags != null && tags.size() > 0) {
            for (String tag : tags) {
                addTag(tag);
            }
        }
    }

    /**
     * A mouse click or Enter with non-empty text turns the text into a chip and clears the field.
     * Text of spaces only still becomes a chip, but collectTagsData later skips it.
     */
    private void addNewEditor(FlowPane editorsHolder, Set<TagsEditor> editors, boolean isTags) {
        NewTagsEditor te = new NewTagsEditor();
        te.addMouseHandlers(event -> {
            if (!StringUtils.isEmpty(te.getTextField().getText())) {
                if (isTags) {
                    // The flag is reset so the next height change of this pane, for example a new
                    // row of chips, resizes the window.
                    tagsChanged = false;
                } else {
                    partChanged = false;
                }

                addTagEditor(editorsHolder, editors, te.getTextField().getText(), isTags);
                te.getTextField().setText("");
            }
        });
        te.addKeyHandler(event -> {
            // Compares with "\r" because the character reported by the key event for Enter is a
            // carriage return.
            if (event.getCharacter().equals("\r") && !StringUtils.isEmpty(te.getTextField().getText())) {
                if (isTags) {
                    tagsChanged = false;
                } else {
                    partChanged = false;
                }
                addTagEditor(editorsHolder, editors, te.getTextField().getText(), isTags);
                te.getTextField().setText("");
            }
        });
        editorsHolder.getChildren().add(te);
    }

    private void addParticipant(String participant) {
        addTagEditor(participantsBox, participantsEditors, participant, false);
    }

    private void addTag(String tag) {
        addTagEditor(tagsBox, tagsEditors, tag, true);
    }

    /**
     * Clicking a chip's removal control clears both height flags and removes the chip from its set
     * and its pane.
     */
    private void addTagEditor(FlowPane editorsHolder, Set<TagsEditor> editors, String editorText, boolean isTags) {
        EditTagsEditor te = new EditTagsEditor();
        te.addMouseHandlers(event -> {
            partChanged = false;
            tagsChanged = false;
            editors.remove(te);
            editorsHolder.getChildren().remove(te);
        });

        te.getTextField().focusedProperty().addListener((observable, oldValue, newValue) -> {
        });

        // Autosize width of text editor
        double width = calculateTagEditorWidth(editorText, te);

        // Example: measured text 47.3 px plus 20 gives 67.3, stored as 67. A measured 250 px is
        // capped at 200.
        width = Math.round(width);

        // fix maximum width for long tags
        if (width > MAX_EDITED_TAG_WIDTH) {
            width = MAX_EDITED_TAG_WIDTH;
        }
        te.getTextField().setStyle("-fx-pref-width: " + Math.round(width));

        // end autosize width of text editor
        te.getTextField().setText(editorText);
        editorsHolder.getChildren().add(te);

        editors.add(te);
    }

    /**
     * Measures the text at 13 px in the field's font family, using a Text node that is never added
     * to the scene.
     */
    private static double calculateTagEditorWidth(String text, TagsEditor te) {
        Font fieldFont = te.getTextField().getFont();
        Font font = new Font(fieldFont.getName(), 13D);
        Text measured = new Text(text);
        measured.setFont(font);
        Bounds bounds = measured.getLayoutBounds();
        double width = bounds.getWidth();
        width += 20; // room around the text
        return width;
    }

    public String getLastHtmlText() {
        return lastHtmlText;
    }

    public void setLastHtmlText(String lastHtmlText) {
        this.lastHtmlText = lastHtmlText;
    }

    @Override
    public void onTranscribe(Call call) {
        // Only a finished transcription of the call shown here updates this dialog. Calls are
        // matched by id. The saved text is kept, so the button opens it and Save keeps it. The
        // flags and the button text are set on the FX application thread.
        if (call.getId().equals(this.call.getId())) {
            this.call.setTranscription(call.getTranscription());
            Platform.runLater(() -> {
                this.transcribingStatus.setValue(false);
                this.transcribeUploadingStatus.setValue(false);
                this.transcribeButton.setText(messageSource.getMessage("transcribe.button.label.status.transcribed"));
            });
        }
    }

    private void showUpgradeDialog() {
        showDialog(stageFactory.getUpgradeDialogEditCall(getWindow()));
    }

    /**
     * Style for saved, editable chips. getGroupClass returns the same border class that is put on
     * the grid.
     */
    public static class EditTagsEditor extends TagsEditor {
        public EditTagsEditor() {
            getTextField().getStyleClass().add("tags-editor-editable");
            getGrid().getStyleClass().add("text-out-edit-tags-border-editable");
        }

        @Override
        public String getGroupClass() {
            return "text-out-edit-tags-border-editable";
        }
    }

    /**
     * Style for the always-present editor where new entries are typed. It has its own button
     * class.
     */
    public static class NewTagsEditor extends TagsEditor {
        public NewTagsEditor() {
            getTextField().getStyleClass().add("tags-editor-basic");
            getTextField().getStyleClass().add("tags-editor-new");
        }

        @Override
        public String getButtonClass() {
            return "tags-editor-new-button";
        }
    }
}
