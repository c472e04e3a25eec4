/*
 * Checks the options tab of the main window and the dialogs it opens by firing their controls,
 * then reading back the settings, services, files and windows they affect. Before each test
 * openOptions builds a fresh main window and selects the options tab, and after each test every
 * window is hidden. node looks up controls in the main window's scene, dialog finds the first
 * other showing window, and bundle loads a language's messages so shown texts can be compared. The
 * user.home property and the temporary license type are restored in finally blocks.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.FxTestSupport;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.RecordType;
import com.ralrino.dao.SettingDao;
import com.ralrino.entities.LicenseType;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.ui.listener.QuitListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The options panel and the main window's dialogs, used as a user does in the main window.
 */
class OptionsPanelTest extends FxTestSupport {
    /**
     * The main window built before each test; node and dialog work relative to it.
     */
    private Stage stage;

    @BeforeEach
    void openOptions() throws Exception {
        stage = mainWindow();
        fx(() -> this.<ButtonBase>node("#optionsTabButton").fire());
    }

    @AfterEach
    void close() throws Exception {
        hideWindows();
    }

    @Test
    void startWithTheSystemWritesAndRemovesTheAutostartEntry() throws Exception {
        // The expected entry path is fixed under user.home/.config, so the test is skipped when
        // XDG_CONFIG_HOME is set.
        Assumptions.assumeTrue(System.getenv("XDG_CONFIG_HOME") == null);
        String home = System.getProperty("user.home");
        // A temporary home keeps the real autostart folder untouched; the finally block restores
        // the old value.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        try {
            File entry = new File(System.getProperty("user.home"), ".config/autostart/call-recorder.desktop");
            fx(() -> this.<ButtonBase>node("#startupBox").fire());
            // Turning startup on writes the desktop entry and saves the setting.
            assertTrue(await(entry::isFile));
            assertTrue(bean(SettingService.class).isStartOnStartup());
            fx(() -> this.<ButtonBase>node("#minimizeBox").fire());
            // The minimize option adds --minimized to the entry, and turning it off again rewrites
            // the entry without it.
            assertTrue(await(() -> read(entry).contains("--minimized")));
            fx(() -> this.<ButtonBase>node("#minimizeBox").fire());
            assertTrue(await(() -> entry.isFile() && !read(entry).contains("--minimized")));
            fx(() -> this.<ButtonBase>node("#startupBox").fire());
            // Turning startup off deletes the entry and disables the minimize option.
            assertTrue(await(() -> !entry.exists()));
            assertTrue(fx(() -> node("#minimizeBox").isDisabled()));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void resizableWindowOptionTakesEffectAtOnceAndAfterReopening() throws Exception {
        // One toggle makes the window fixed-size at once and saves the setting; rebuilding the
        // main window on the same stage keeps it fixed, and a second toggle makes it resizable
        // again.
        fx(() -> this.<ButtonBase>node("#resizableBox").fire());
        assertFalse(fx(() -> stage.isResizable()));
        assertFalse(bean(SettingService.class).isResizable());
        fx(() -> bean(StageFactory.class).getMainWindow(stage));
        assertFalse(fx(() -> stage.isResizable()));
        fx(() -> {
            this.<ButtonBase>node("#optionsTabButton").fire();
            this.<ButtonBase>node("#resizableBox").fire();
        });
        assertTrue(fx(() -> stage.isResizable()));
    }

    @Test
    void highResolutionIsChosenWithProAndUsedForProOnly() throws Exception {
        LicenseService license = bean(LicenseService.class);
        SettingService settings = bean(SettingService.class);
        // Without a Pro license the high-resolution button is disabled.
        assertTrue(fx(() -> node("#videoHighButton").isDisabled()));
        // A temporary Pro license enables it; resetting it to null in finally restores the normal
        // license for later tests.
        license.setTemporaryLicenseType(LicenseType.PRO);
        try {
            fx(() -> this.<ButtonBase>node("#videoHighButton").fire());
            assertEquals(SettingDao.VIDEO_HEIGHT_HIGH, settings.getVideoHeightSecured(license.isPro()));
            // A full HD frame is then scaled to the high height.
            assertEquals(SettingDao.VIDEO_HEIGHT_HIGH, videoFrameHeight());
        } finally {
            license.setTemporaryLicenseType(null);
        }
        // Once the license is gone the chosen high setting is no longer honoured: both the secured
        // height and the scaled frame fall back to regular.
        assertEquals(SettingDao.VIDEO_HEIGHT_REGULAR, settings.getVideoHeightSecured(license.isPro()));
        assertEquals(SettingDao.VIDEO_HEIGHT_REGULAR, videoFrameHeight());
    }

    /** The height a recording's video frame of a full HD screen gets. */
    private static int videoFrameHeight() {
        // The image content does not matter; only its size feeds the scaling.
        return bean(MediaProcessor.class).getScaledImage(new BufferedImage(1920, 1080, BufferedImage.TYPE_3BYTE_BGR)).getHeight();
    }

    @Test
    void newRecordingsGoToTheChosenFolderAndTheCustomEditorIsKept() throws Exception {
        File folder = Files.createTempDirectory("records").toFile();
        bean(SettingService.class).setStoreDirectory(folder.getPath());
        // A video call created after the change stores its file directly in the new folder.
        assertEquals(folder, bean(CallService.class).create(RecordType.Video, ConversationType.SKYPE).getFile().getParentFile());
        fx(() -> this.<TextField>node("#editVideoField").setText(" /usr/bin/editor "));
        // Spaces around the path are trimmed before it is saved, and an empty field clears the
        // setting to null.
        assertEquals("/usr/bin/editor", bean(SettingService.class).getCustomVideoEditor());
        fx(() -> this.<TextField>node("#editVideoField").setText(""));
        assertEquals(null, bean(SettingService.class).getCustomVideoEditor());
    }

    @Test
    void eachLanguageShowsItsOwnTexts() throws Exception {
        // The text shown before any language button is fired; the loop ends on the English button,
        // and the same text must show then.
        String english = fx(() -> this.<Labeled>node("#optionsTabButton").getText());
        // Pairs each language code with its button id; Chinese uses #chButton, and English comes
        // last so the final check can compare against the first text.
        String[][] languages = {{"de", "#deButton"}, {"es", "#esButton"}, {"fr", "#frButton"}, {"ru", "#ruButton"},
                {"ja", "#jaButton"}, {"zh", "#chButton"}, {"en", "#enButton"}};
        for (String[] language : languages) {
            fx(() -> this.<ButtonBase>node(language[1]).fire());
            ResourceBundle bundle = bundle(language[0]);
            // With no fallback, English resolves to the base messages file, whose locale has an
            // empty language; every other language must have its own file.
            assertEquals(language[0].equals("en") ? "" : language[0], bundle.getLocale().getLanguage());
            String shown = fx(() -> this.<Labeled>node("#optionsTabButton").getText());
            // Case is ignored, so a button that shows its label in another case still matches.
            assertTrue(shown.equalsIgnoreCase(bundle.getString("tab.options")), shown);
            assertTrue(fx(() -> node(language[1]).getStyleClass().contains("selected")));
            if (!language[0].equals("en")) {
                // Every non-English language must change the tab text.
                assertNotEquals(english, shown);
            }
        }
        assertEquals(english, fx(() -> this.<Labeled>node("#optionsTabButton").getText()));
    }

    @Test
    void logoutReturnsToTheStartPageAndExitQuits() throws Exception {
        SettingService settings = bean(SettingService.class);
        CallnoteApplicationContext application = bean(CallnoteApplicationContext.class);
        // A stored email gives the logout something to clear; it must be null afterwards.
        settings.setSetting("email", "user@example.com");
        fx(() -> this.<ButtonBase>node("#logoutDialogButton").fire());
        Stage dialog = fx(() -> dialog());
        AtomicBoolean quitAsked = new AtomicBoolean();
        fx(() -> application.setStage(stage, new QuitController(quitAsked)));
        fx(() -> ((ButtonBase) dialog.getScene().lookup("#exitButton")).fire());
        assertTrue(quitAsked.get());
        assertFalse(dialog.isShowing());

        fx(() -> application.setStage(stage, null));
        fx(() -> this.<ButtonBase>node("#logoutDialogButton").fire());
        fx(() -> ((ButtonBase) dialog().getScene().lookup("#logoutButton")).fire());
        assertTrue(fx(() -> application.getStageController() instanceof StartPagePanelController));
        assertEquals(null, settings.getEmail());

        AtomicBoolean quit = new AtomicBoolean();
        // The rebuilt main window's own onQuit runs the given action at once here.
        MainController main = fx(() -> bean(StageFactory.class).getMainWindow(stage));
        fx(() -> main.onQuit(() -> quit.set(true)));
        assertTrue(quit.get());
    }

    @Test
    void contactAndUpgradeDialogsOpenAndClose() throws Exception {
        StageFactory factory = bean(StageFactory.class);
        fx(() -> this.<ButtonBase>node("#supportButton").fire());
        fx(() -> closeDialog("#closeButton"));
        // Both upgrade dialogs come from the factory without being shown, so each is shown here
        // before its close button is fired.
        for (AbstractController upgrade : new AbstractController[]{fx(() -> factory.getUpgradeDialog(stage)),
                fx(() -> factory.getUpgradeDialogEditCall(stage))}) {
            fx(() -> upgrade.getStage().show());
            fx(() -> closeDialog("#closeButton"));
        }
    }

    @Test
    void recheckReportsTheRefusalAndShowsTheNewerBuild() throws Exception {
        // The check needs a stored email; the update button stays hidden until the check's status
        // messages are gone.
        bean(SettingService.class).setSetting("email", "user@example.com");
        assertFalse(fx(() -> node("#updateButton").isVisible()));
        fx(() -> this.<ButtonBase>node("#licenseCheckLink").fire());
        String refused = bundle("en").getString("error.license.invalid");
        // The refusal appears as a label with the failed style class and the license-invalid text
        // from the English messages.
        assertTrue(await(() -> stage.getScene().getRoot().lookupAll(".failed").stream()
                .anyMatch(label -> refused.equals(((Labeled) label).getText()))));
        // the footer shows the version again once the status messages are gone
        assertTrue(await(() -> node("#updateButton") != null && node("#updateButton").isVisible()));
        // The button's text carries the newer build's version.
        assertTrue(fx(() -> this.<Labeled>node("#updateButton").getText()).contains("1.1.0"));
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String selector) {
        return (T) stage.getScene().lookup(selector);
    }

    /** The one dialog showing beside the main window. */
    private Stage dialog() {
        // Throws NoSuchElementException when no other window is showing.
        return (Stage) Window.getWindows().stream().filter(window -> window != stage && window.isShowing())
                .findFirst().orElseThrow();
    }

    /**
     * Fires the named button on the showing dialog and checks that the dialog closed.
     */
    private void closeDialog(String button) {
        Stage dialog = dialog();
        ((ButtonBase) dialog.getScene().lookup(button)).fire();
        assertFalse(dialog.isShowing());
    }

    private static ResourceBundle bundle(String language) {
        // The no-fallback control stops the lookup from falling back to the JVM's default locale,
        // so a missing translation resolves to the base bundle and fails the locale check.
        return ResourceBundle.getBundle("messages", new Locale(language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    private static String read(File file) {
        // Returns an empty string on any read failure, so an await condition on a missing file is
        // simply false and keeps waiting.
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Stands in for the main window's controller when the program is asked to quit. */
    private static class QuitController extends AbstractController implements QuitListener {
        /**
         * Set when the program asks this controller whether it may quit.
         */
        private final AtomicBoolean asked;

        QuitController(AtomicBoolean asked) {
            this.asked = asked;
        }

        @Override
        public boolean onQuit(Runnable action) {
            asked.set(true);
            return true;
        }
    }
}
