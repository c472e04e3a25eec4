package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.conversation.ConversationType;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumnBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of every view controller: its view and window, dialogs, panels switched by tab buttons,
 * check boxes bound to settings, dragging of undecorated windows and upper-cased texts.
 */
public abstract class AbstractController {
    private static final Logger LOGGER = Logger.getLogger(AbstractController.class);

    @Autowired
    protected SettingService settingService;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    protected LocaleResolver localeResolver;

    @Autowired
    private ThemeResolver themeResolver;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    private Parent view;

    private Pane rootPanel;

    private Map<Node, Button> panels;

    private int panelIndex;

    private boolean initialized;

    private final List<DialogController> dialogs = new ArrayList<>();

    private double xOffset;

    private double yOffset;

    public void setView(Parent view) {
        this.view = view;
    }

    public Parent getView() {
        return view;
    }

    /**
     * The window of this controller's view. Panels included in the main window get no view of
     * their own, so theirs is the program's stage.
     */
    public Window getWindow() {
        if (view != null && view.getScene() != null && view.getScene().getWindow() != null) {
            return view.getScene().getWindow();
        }
        return applicationContext.getStage();
    }

    public Stage getStage() {
        return (Stage) getWindow();
    }

    public void close() {
        getWindow().hide();
    }

    /**
     * Called once the window is shown.
     */
    public void onShow() {
    }

    /**
     * Centres the window over its owner, or on the screen when there is none.
     */
    public void setPosition(Window owner) {
        Window window = getWindow();
        if (owner == null) {
            window.centerOnScreen();
            return;
        }
        window.setX(owner.getX() + (owner.getWidth() - window.getWidth()) / 2);
        window.setY(owner.getY() + (owner.getHeight() - window.getHeight()) / 2);
    }

    /**
     * Shows the dialog's window. Message dialogs stay in getDialogs() while they are open; one the
     * user asked not to see again is not shown.
     */
    public void showDialog(AbstractController dialog) {
        if (dialog instanceof DialogController) {
            DialogController dialogController = (DialogController) dialog;
            if (dialogController.runIfConfirmed()) {
                return;
            }
            dialogs.add(dialogController);
            dialog.getStage().addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> dialogs.remove(dialogController));
        }
        dialog.getStage().show();
    }

    protected List<DialogController> getDialogs() {
        return dialogs;
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    protected void setRootPanel(Pane rootPanel) {
        this.rootPanel = rootPanel;
    }

    protected Pane getRootPanel() {
        return rootPanel;
    }

    /**
     * The panels in tab order, each with its tab button.
     */
    protected void setPanels(Map<Node, Button> panels) {
        this.panels = panels;
    }

    /**
     * Where among the root panel's children the current panel is shown.
     */
    protected void setPanelIndex(int panelIndex) {
        this.panelIndex = panelIndex;
    }

    /**
     * Shows the panel at this place in tab order, or the first one when none is given.
     */
    protected void setCurrentPanel(Integer index) {
        setCurrentPanel(new ArrayList<>(panels.keySet()).get(index == null ? 0 : index));
    }

    /**
     * Shows this panel in place of the others, marks its tab button as selected and, once the
     * view is initialized, remembers the choice for the root panel.
     */
    protected void setCurrentPanel(Node panel) {
        rootPanel.getChildren().removeAll(panels.keySet());
        rootPanel.getChildren().add(panelIndex, panel);
        panels.forEach((node, button) -> {
            node.setVisible(node == panel);
            button.getStyleClass().remove("selected");
        });
        panels.get(panel).getStyleClass().add("selected");
        if (initialized) {
            settingService.setCurrentPanel(rootPanel.getId(), new ArrayList<>(panels.keySet()).indexOf(panel));
        }
    }

    /**
     * An empty box that puts some space between two rows of a panel.
     */
    protected Pane getBoxGap() {
        Pane gap = new Pane();
        gap.getStyleClass().add("box-gap");
        return gap;
    }

    /**
     * A gap that is shown and laid out together with the given node.
     */
    protected Pane getBoxGap(Node node) {
        Pane gap = getBoxGap();
        gap.visibleProperty().bind(node.visibleProperty());
        gap.managedProperty().bind(node.managedProperty());
        return gap;
    }

    /**
     * Keeps the box and the boolean setting with this key in step.
     */
    protected void bind(CheckBox box, String key) {
        box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(key));
    }

    protected void bind(CheckBox box, String key, ObservableValue<Boolean> disabled) {
        bind(box, key);
        box.disableProperty().bind(disabled);
    }

    protected void bind(CheckBox box, ConversationType type, String suffix, ObservableValue<Boolean> disabled) {
        bind(box, settingService.getId(type, suffix), disabled);
    }

    /**
     * Switches the language and loads the main window again in it.
     */
    protected void setLanguage(String language) {
        localeResolver.setLocale(new Locale(language));
        stageFactory.getMainWindow(applicationContext.getStage());
    }

    /** Work on files or the desktop that may fail. */
    protected interface IoAction {
        void run() throws IOException;
    }

    /**
     * Desktop calls made on the FX thread never return under GTK, so they run on the executor.
     */
    protected void runOffFxThread(IoAction action) {
        taskExecutor.submit(() -> {
            try {
                action.run();
            } catch (IOException | RuntimeException e) {
                LOGGER.error(e);
            }
        });
    }

    /**
     * Opens the address in the browser.
     */
    protected void openLink(String url) {
        runOffFxThread(() -> Desktop.getDesktop().browse(URI.create(url)));
    }

    protected void setTimeout(Runnable action, int millis) {
        taskExecutor.schedule(action, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the user move the window by dragging this node.
     */
    protected void setDraggable(Node node) {
        node.setOnMousePressed(event -> {
            Window window = node.getScene().getWindow();
            xOffset = window.getX() - event.getScreenX();
            yOffset = window.getY() - event.getScreenY();
        });
        node.setOnMouseDragged(event -> {
            Window window = node.getScene().getWindow();
            window.setX(event.getScreenX() + xOffset);
            window.setY(event.getScreenY() + yOffset);
        });
        node.setOnMouseReleased(event -> onDragEnd(node, event));
    }

    /**
     * Called when a drag of the window by this node ends.
     */
    protected void onDragEnd(Node node, MouseEvent event) {
    }

    protected double getxOffset() {
        return xOffset;
    }

    protected double getyOffset() {
        return yOffset;
    }

    /**
     * The light theme shows the texts of controls in upper case. Texts bound to a message are left
     * as they are.
     */
    protected void toUpperCase(Labeled labeled) {
        if (labeled != null) {
            toUpperCase(labeled.textProperty());
        }
    }

    protected void toUpperCase(TableColumnBase<?, ?> column) {
        toUpperCase(column.textProperty());
    }

    private void toUpperCase(StringProperty text) {
        if (!text.isBound() && themeResolver.getTheme() == Theme.LIGHT) {
            text.set(StringUtils.upperCase(text.get()));
        }
    }

    protected void toUpperCaseChildren(Parent parent) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof Labeled) {
                toUpperCase((Labeled) node);
            } else if (node instanceof Parent) {
                toUpperCaseChildren((Parent) node);
            }
        }
    }
}
