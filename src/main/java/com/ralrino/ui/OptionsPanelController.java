/*
 * Controller for the options panel: its initialize method sets up the startup and minimize
 * checkboxes, the language buttons, the resolution radio buttons and the storage and video-editor
 * path fields from the saved settings, then attaches the listeners that write changes back. The
 * call order in initialize matters: the resolution group is built before initListeners attaches
 * its listener, and the editor-field listener is attached before the field is filled. Startup
 * registration changes run on the shared taskExecutor. Several controls are bound to the
 * recorder's started state and the license's premium property, so they lock while a recording
 * runs.
 */
package com.ralrino.ui;

import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.SettingDao;
import com.ralrino.record.Recorder;
import com.ralrino.tools.Statistics;
import com.ralrino.tools.startup.StartUpHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OptionsPanelController extends AbstractController implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(OptionsPanelController.class);


    @FXML
    private VBox optionsPanel;

    @FXML
    private CheckBox startupBox;

    @FXML
    private CheckBox minimizeBox;

    @FXML
    private CheckBox resizableBox;

    @FXML
    private RadioButton videoRegularButton;

    @FXML
    private RadioButton videoHighButton;

    @FXML
    private TextField storeField;

    @FXML
    private TextField editVideoField;

    @FXML
    private VBox resolutionBox;

    @FXML
    private VBox checkboxPanel;

    @FXML
    private HBox checkboxMinimizePanel;

    @FXML
    private HBox directoryBox;

    @FXML
    private HBox languageToolbar;

    @FXML
    private HBox resolutionToolbar;

    @FXML
    private HBox directoryToolbar;

    @FXML
    private HBox languageBox;

    @FXML
    private Button enButton;

    @FXML
    private Button deButton;

    @FXML
    private Button esButton;

    @FXML
    private Button frButton;

    @FXML
    private Button ruButton;

    @FXML
    private Button jaButton;

    @FXML
    private Button chButton;

    @FXML
    private Label languageLabel;

    @FXML
    private Label resolutionLabel;

    @FXML
    private Label directoryLabel;

    @FXML
    private Button changeButton;

    @FXML
    private Button editVideoChangeButton;

    @FXML
    private Label proAccessLabel;

    @FXML
    private Button supportButton;


    /**
     * Created in fillResolutionPanel; initListeners dereferences it, so fillResolutionPanel has to
     * run first.
     */
    private ToggleGroup group;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StartUpHelper startUpHelper;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private Recorder recorder;

    @Value("${app.name}")
    private String appName;

    public Button getEnButton() {
        return enButton;
    }

    public Button getRuButton() {
        return ruButton;
    }

    public void initialize(URL location, ResourceBundle resources) {
        Statistics.start(this.getClass().getName());
        setRootPanel(optionsPanel);
        storeField.setDisable(true);
        if (editVideoField != null) {
            // Attached before fillCustomVideoEditorField runs, so filling the field with a trimmed
            // path also stores that trimmed value through this listener.
            editVideoField.textProperty().addListener((observable, oldValue, newValue) -> settingService.setCustomVideoEditor((String) newValue));
        }
        fillCheckboxPanel();
        fillLanguagePanel();
        fillResolutionPanel();
        fillStoreField();
        fillCustomVideoEditorField();
        initListeners();

        // Index 0 of the checkStartUp result seeds the startup box, and index 1 seeds the minimize
        // box further down.
        startupBox.setSelected(startUpHelper.checkStartUp()[0]);

        // The registration runs on taskExecutor, not on the thread that fires the listener.
        // Minimize is only requested together with start, so unchecking gives startUp(false,
        // false) whatever the minimize setting is.
        startupBox.selectedProperty().addListener((observable, oldValue, newValue) -> taskExecutor.submit(() -> {
            settingService.setStartOnStartup(newValue);
            startUpHelper.startUp(newValue, newValue && settingService.isMinimizeOnStartup());
        }));

        minimizeBox.setSelected(startUpHelper.checkStartUp()[1]);

        // This re-registers using the stored start flag. For example, minimize true with start
        // false gives startUp(false, false).
        minimizeBox.selectedProperty().addListener((observable, oldValue, newValue) -> taskExecutor.submit(() -> {
            settingService.setMinimizeOnStartup(newValue);
            startUpHelper.startUp(settingService.isStartOnStartup(), newValue && settingService.isStartOnStartup());
        }));

        // This listener is added before the bind below. When the bind disables the box because
        // startup is unchecked, minimize is cleared, and that change passes through the minimize
        // listener into the settings.
        minimizeBox.disableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) minimizeBox.setSelected(false);
        });
        minimizeBox.disableProperty().bind(startupBox.selectedProperty().not());

        // The storage directory cannot be changed while the recorder is started.
        changeButton.disableProperty().bind(recorder.startedProperty());
        // The minimum width equals the preferred width, so the text is not clipped.
        changeButton.setMinWidth(Region.USE_PREF_SIZE);

        // The label and both resolution buttons are disabled whenever the premium property is true
        // or a recording is running.
        resolutionLabel.disableProperty().bind(licenseService.premiumProperty().or(recorder.startedProperty()));
        videoRegularButton.disableProperty().bind(licenseService.premiumProperty().or(recorder.startedProperty()));
        videoHighButton.disableProperty().bind(licenseService.premiumProperty().or(recorder.startedProperty()));
        videoHighButton.setMinWidth(Region.USE_PREF_SIZE);

        // Visible and managed share one binding, so the label takes no layout space when the
        // premium property is false.
        proAccessLabel.visibleProperty().bind(licenseService.premiumProperty());
        proAccessLabel.managedProperty().bind(licenseService.premiumProperty());
        languageLabel.setMinWidth(Region.USE_PREF_SIZE);

        toUpperCaseChildren(optionsPanel);
        Statistics.stop(this.getClass().getName());
    }


    /**
     * Saves the flag and applies it at once to the window that holds this panel.
     */
    public void handleStartResizable() {
        boolean resizable = resizableBox.isSelected();
        settingService.setResizable(resizable);
        ((Stage) getWindow()).setResizable(resizable);
    }

    /**
     * Each language handler applies the locale and then moves the "selected" style to the matching
     * button.
     */
    public void handleEnglishButton() {
        setLanguage("en");
        setCurrentLanguageSelected("en");
    }

    public void handleGermanButton() {
        setLanguage("de");
        setCurrentLanguageSelected("de");
    }

    public void handleSpanishButton() {
        setLanguage("es");
        setCurrentLanguageSelected("es");
    }

    public void handleFrenchButton() {
        setLanguage("fr");
        setCurrentLanguageSelected("fr");
    }

    public void handleRussianButton() {
        setLanguage("ru");
        setCurrentLanguageSelected("ru");
    }

    public void handleJapaneseButton() {
        setLanguage("ja");
        setCurrentLanguageSelected("ja");
    }

    public void handleChineseButton() {
        setLanguage("zh");
        setCurrentLanguageSelected("zh");
    }

    /**
     * If the dialog is cancelled it returns null and the setting is left as it was. The field is
     * refreshed in both cases.
     */
    public void handleChangeButton() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setInitialDirectory(settingService.getStoreDirectory());
        File selectedDirectory = chooser.showDialog(optionsPanel.getScene().getWindow());
        if (selectedDirectory != null) {
            settingService.setStoreDirectory(selectedDirectory.getAbsolutePath());
        }
        fillStoreField();
    }


    public void handleVideoChangeButton() {

        FileChooser chooser = new FileChooser();
        String customEditorPath = settingService.getCustomVideoEditor();

        // The dialog opens in the folder of the saved editor only when that path is non-blank,
        // exists and has a parent. Otherwise the chooser's default folder is used.
        if (!StringUtils.isBlank(customEditorPath)) {
            File editorFile = new File(customEditorPath);
            if (editorFile.exists()) {
                if (editorFile.getParent() != null) {
                    chooser.setInitialDirectory(new File(editorFile.getParent()));
                }
            }
        }

        // On Windows only .exe files are offered, under a localized label.
        if (SystemOS.isWindows()) {
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(
                    messageSource.getMessage("option.store.edit.video.tool.filter") + " (*.exe)", "*.exe");
            chooser.getExtensionFilters().add(extFilter);
        }

        File selectedFile = chooser.showOpenDialog(optionsPanel.getScene().getWindow());
        if (selectedFile != null) {
            settingService.setCustomVideoEditor(selectedFile.getAbsolutePath());
        }
        fillCustomVideoEditorField();
    }

    private void initListeners() {
        bind(startupBox, "start-on-startup");
        bind(minimizeBox, "minimize-on-startup");
        bind(resizableBox, "resizable");

        // The newly selected button gets the "selected" style, and its video height is saved
        // through setResolutionButtonSelect.
        group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            RadioButton selectedButton = (RadioButton) newValue.getToggleGroup().getSelectedToggle();
            selectedButton.getStyleClass().add("selected");
            settingService.setVideoHeight(setResolutionButtonSelect(selectedButton));
        });
        minimizeBox.disableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) minimizeBox.setSelected(false);
        });
    }

    /**
     * Returns the height constant for the button and keeps the "selected" style on exactly one of
     * the two buttons. Passing videoHighButton gives VIDEO_HEIGHT_HIGH and strips the style from
     * the regular button. Any other button counts as regular.
     */
    private int setResolutionButtonSelect(RadioButton radioButton) {
        int videoHeight = SettingDao.VIDEO_HEIGHT_REGULAR;
        if (radioButton.equals(videoHighButton)) {
            videoHeight = SettingDao.VIDEO_HEIGHT_HIGH;
            if (!videoHighButton.getStyleClass().contains("selected")) {
                videoHighButton.getStyleClass().add("selected");
            }
            videoRegularButton.getStyleClass().remove("selected");

        } else {
            if (!videoRegularButton.getStyleClass().contains("selected")) {
                videoRegularButton.getStyleClass().add("selected");
            }
            videoHighButton.getStyleClass().remove("selected");
        }
        return videoHeight;
    }

    /**
     * Shows the canonical form of the stored directory. On IOException the error is logged and the
     * field keeps its old text.
     */
    private void fillStoreField() {

        try {
            storeField.setText(settingService.getStoreDirectory().getCanonicalPath());
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }

    private void fillCustomVideoEditorField() {
        // The null check lets the panel work when the layout has no editor field. Blank values
        // show as empty text, and other values are shown trimmed.
        if (editVideoField != null) {

            String customVideoEditor = settingService.getCustomVideoEditor();
            if (StringUtils.isBlank(customVideoEditor)) {
                editVideoField.setText("");
            } else {
                editVideoField.setText(customVideoEditor.trim());
            }

        }
    }

    private void setCurrentLanguageSelected(String language) {

        // Clears the highlight from every child of languageBox first, so only one button stays
        // marked.
        languageBox.getChildren().forEach(node -> node.getStyleClass().remove("selected"));

        switch (language) {
            case "de":
                deButton.getStyleClass().add("selected");
                break;
            case "es":
                esButton.getStyleClass().add("selected");
                break;
            case "fr":
                frButton.getStyleClass().add("selected");
                break;
            case "ru":
                ruButton.getStyleClass().add("selected");
                break;
            case "ja":
                jaButton.getStyleClass().add("selected");
                break;
            case "zh":
                chButton.getStyleClass().add("selected");
                break;
            // English is the fallback, so "en" and any unlisted locale both select enButton.
            default:
                enButton.getStyleClass().add("selected");
                break;
        }

    }

    private void fillCheckboxPanel() {
        checkboxPanel.setSpacing(5);
        checkboxPanel.setPadding(new Insets(10, 0, 10, 0));
        // The 30 px left inset indents the minimize row under the startup checkbox.
        checkboxMinimizePanel.setPadding(new Insets(0, 0, 0, 30));
    }

    private void fillLanguagePanel() {
        setCurrentLanguageSelected(localeResolver.getLocale().getLanguage());
    }

    private void fillResolutionPanel() {
        group = new ToggleGroup();
        videoRegularButton.setToggleGroup(group);
        videoHighButton.setToggleGroup(group);
        // Regular is the default. High is chosen only when the secured height for the current pro
        // status equals VIDEO_HEIGHT_HIGH.
        group.selectToggle(videoRegularButton);
        if (settingService.getVideoHeightSecured(licenseService.isPro()).equals(SettingDao.VIDEO_HEIGHT_HIGH)) {
            group.selectToggle(videoHighButton);
        }
        // The group listener is not attached yet, so styles are applied directly here and nothing
        // is saved during setup.
        setResolutionButtonSelect((RadioButton) group.getSelectedToggle());
    }

    public void handleProblemsAction() {
        // The contact dialog is owned by the window that holds this panel.
        showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }

    public void handleKandaAction() {
        openLink(licenseService.getDeveloperSiteUrl());
    }

}
