package com.ralrino.service;

import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the main window's size, position and maximised state in the settings and restores them.
 */
@Service
public class ScreenService {

    @Autowired
    private SettingService settingService;

    /**
     * Moves the window to its saved position when that is on a screen, else centres it.
     *
     * @param restoreMaximized also maximise the window when it was left maximised
     */
    public void positionWindow(Stage stage, boolean restoreMaximized) {
        double x = NumberUtils.toDouble(settingService.getSettingValue("window-x"), Double.NaN);
        double y = NumberUtils.toDouble(settingService.getSettingValue("window-y"), Double.NaN);
        if (!Double.isNaN(x) && !Double.isNaN(y)
                && !Screen.getScreensForRectangle(x, y, stage.getWidth(), stage.getHeight()).isEmpty()) {
            stage.setX(x);
            stage.setY(y);
        } else {
            centerWindowOnScreen(stage);
        }
        if (restoreMaximized) {
            stage.setMaximized(settingService.getSettingValue("window-maximized", false));
        }
    }

    /**
     * Saves the maximised state, and the position of a window in its normal state.
     */
    public void savePositionWindow(Stage stage) {
        settingService.setSetting("window-maximized", stage.isMaximized());
        if (isNormal(stage)) {
            settingService.setSetting("window-x", stage.getX());
            settingService.setSetting("window-y", stage.getY());
        }
    }

    /**
     * Saves the size of a window in its normal state.
     */
    public void saveSizeWindow(Stage stage) {
        if (isNormal(stage)) {
            settingService.setSetting("window-width", stage.getWidth());
            settingService.setSetting("window-height", stage.getHeight());
        }
    }

    public void centerWindowOnScreen(Stage stage) {
        stage.centerOnScreen();
    }

    private boolean isNormal(Stage stage) {
        return !stage.isMaximized() && !stage.isFullScreen() && !stage.isIconified();
    }
}
