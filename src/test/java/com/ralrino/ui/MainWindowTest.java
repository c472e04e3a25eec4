/*
 * Clicks the main window's four tab buttons in turn and checks after each that only the matching
 * panel is visible, then rebuilds the main window on the same stage and expects the last tab
 * chosen, options, to show again.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrino.FxTestSupport;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest extends FxTestSupport {
    private static final String[] TABS = {"recordingTabButton", "libraryTabButton", "accountTabButton", "optionsTabButton"};
    private static final String[] PANELS = {"recordPanel", "libraryPanel", "accountPanel", "optionsPanel"};

    @Test
    void tabsSwitchPanelsAndTheCurrentTabIsRemembered() throws Exception {
        Stage stage = mainWindow();
        for (int i = 0; i < TABS.length; i++) {
            String tab = TABS[i];
            fx(() -> ((Button) stage.getScene().lookup("#" + tab)).fire());
            assertEquals(PANELS[i], fx(() -> shownPanel(stage)));
        }
        fx(() -> bean(StageFactory.class).getMainWindow(stage));
        assertEquals("optionsPanel", fx(() -> shownPanel(stage)));
        fx(stage::close);
    }

    private static String shownPanel(Stage stage) {
        // Joins the ids of every visible panel with commas, so two visible panels fail the
        // comparison instead of passing; null means none is visible.
        String shown = null;
        for (String id : PANELS) {
            Node panel = stage.getScene().lookup("#" + id);
            if (panel != null && panel.isVisible()) {
                shown = shown == null ? id : shown + "," + id;
            }
        }
        return shown;
    }
}
