/*
 * Resolves the UI's theme-dependent resources and holds the main window's collapsed state and
 * minimum size. The theme is read from the "theme" setting on every call, so getTheme and
 * getStylesheet follow a switch at once. switchTheme writes the other theme and asks StageFactory
 * to rebuild the main window on the application's stage. Views are looked up under one path for
 * both themes. collapse flips the collapsed property and moves minWidth between the two widths
 * before it runs the caller's action, so the action already sees both new values.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.service.SettingService;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Knows the current theme (kept in the "theme" setting), where its views and stylesheet are, and
 * whether the main window is collapsed. Both themes share the views.
 */
@Component
public class ThemeResolver {
    /**
     * Minimum widths for the expanded and the collapsed window; collapse swaps minWidth between
     * them.
     */
    private static final double MIN_WIDTH = 820;
    private static final double MIN_COLLAPSED_WIDTH = 560;
    private static final double MIN_HEIGHT = 600;

    @Autowired
    private SettingService settingService;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    @Value("${theme.switchable:true}")
    private boolean switchable;

    private final BooleanProperty collapsed = new SimpleBooleanProperty(false);

    private final DoubleProperty minWidth = new SimpleDoubleProperty(MIN_WIDTH);

    private final DoubleProperty minHeight = new SimpleDoubleProperty(MIN_HEIGHT);

    public Theme getTheme() {
        String theme = settingService.getSettingValue("theme");
        // No stored setting means LIGHT; a stored value must be an exact constant name such as
        // "DARK", because valueOf throws IllegalArgumentException otherwise.
        return theme == null ? Theme.LIGHT : Theme.valueOf(theme);
    }

    public URL getResource(String name) {
        return ThemeResolver.class.getResource("/com/ralrino/ui/view/" + name);
    }

    public String getStylesheet() {
        // The stylesheet is named after the lower-cased theme, so DARK gives
        // /com/ralrino/ui/css/dark.css, returned as an external URL string.
        return ThemeResolver.class.getResource("/com/ralrino/ui/css/" + getTheme().name().toLowerCase() + ".css")
                .toExternalForm();
    }

    public boolean isSwitchable() {
        return switchable;
    }

    /**
     * Changes to the other theme and loads the main window again with it.
     */
    public void switchTheme() {
        // The setting is written before the window is rebuilt, so any theme lookup made during the
        // rebuild returns the new theme.
        settingService.setSetting("theme", (getTheme() == Theme.LIGHT ? Theme.DARK : Theme.LIGHT).name());
        stageFactory.getMainWindow(applicationContext.getStage());
    }

    public BooleanProperty collapsedProperty() {
        return collapsed;
    }

    public boolean isCollapsed() {
        return collapsed.get();
    }

    /**
     * Toggles the collapsed state, then runs the given action.
     */
    public void collapse(Runnable afterToggle) {
        collapsed.set(!collapsed.get());
        // Set after the toggle so the width matches the new state: collapsing gives 560 and
        // expanding gives 820.
        minWidth.set(collapsed.get() ? MIN_COLLAPSED_WIDTH : MIN_WIDTH);
        afterToggle.run();
    }

    public ReadOnlyDoubleProperty minWidthProperty() {
        return minWidth;
    }

    public ReadOnlyDoubleProperty minHeightProperty() {
        return minHeight;
    }
}
