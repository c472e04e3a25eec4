/*
 * Builds the application's windows and popups. Each public method loads a theme-specific FXML file
 * with the current locale's bundle through the Spring-aware loader and wraps the returned
 * controller's view in a new Stage or a Popup. It then wires show and close handlers, hands the
 * controller its data and listeners, and returns the controller so the caller decides when to show
 * it. Most dialogs follow one pattern: transparent, fixed-size, window-modal over an owner, and
 * repositioned against that owner once shown. The main and license windows instead take over the
 * primary stage passed in, and share three lazily created geometry listeners that save size and
 * position on the executor.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.SpringFXMLLoader;
import com.ralrino.dao.Call;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.service.ScreenService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.listener.CallSaveListener;
import com.ralrino.ui.listener.ForwardListener;
import com.ralrino.ui.listener.ImageSaveListener;
import com.ralrino.ui.listener.ReviewListener;
import com.ralrino.ui.listener.ShareListener;
import com.ralrino.ui.listener.TitlesSaveListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StageFactory {
    private static final Logger LOGGER = Logger.getLogger(StageFactory.class);

    /**
     * Returns the controller declared in the FXML; every factory method passes it the theme's copy
     * of the file and the locale's resource bundle.
     */
    @Autowired
    private SpringFXMLLoader loader;

    @Autowired
    private LocaleResolver localeResolver;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private SettingService settingService;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    /**
     * Used only by getConnectDialog, to build its OK button.
     */
    @Autowired
    private ButtonFactory buttonFactory;

    /**
     * Runs connection attempts and window-geometry saves on its own threads instead of the JavaFX
     * application thread.
     */
    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StatusService statusService;

    @Autowired
    private ScreenService screenService;

    /**
     * Supplies the per-theme FXML resources, the style choice for the editor windows, the main
     * window's minimum size, and whether the T key may switch themes.
     */
    @Autowired
    private ThemeResolver themeResolver;

    /**
     * Injected from the app.name property; used as a full title or as the prefix of a title.
     */
    @Value("${app.name}")
    private String appName;

    /**
     * Created on first use by getSizeListener and then reused, so removeListeners can detach the
     * same instance that addListeners attached; the same applies to the two fields below.
     */
    private ChangeListener<Number> sizeListener;

    private ChangeListener<Number> positionListener;

    private ChangeListener<Boolean> stateListener;

    /**
     * Returns the controller of an edit dialog owned by owner, already holding call and listener;
     * the stage is built but not shown.
     */
    public EditCallDialogController getEditDialog(final Window owner, final Call call, final CallSaveListener listener) {
        final EditCallDialogController editController = loader.load(themeResolver.getResource("edit-call-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = editController.getView();
        stage.setScene(new Scene(root));
        // Both the scene fill and the stage style are transparent, so no platform frame or
        // background is drawn and only the view's painted nodes are visible.
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        // Only an initial placement; the on-shown handler below replaces it with the controller's
        // own positioning against owner.
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> editController.setPosition(owner));
        // initStyle, initOwner and initModality must run before the stage is first shown or JavaFX
        // throws IllegalStateException, which is why all setup is done before the controller is
        // returned.
        stage.initModality(Modality.WINDOW_MODAL);
        editController.setCall(call);
        editController.setOnSave(listener);
        return editController;
    }

    /**
     * Builds a window-modal dialog for editing a call's transcription, the only dialog here that
     * the user may resize.
     */
    public EditTranscriptionDialogController getEditTranscriptionDialog(final Window owner, final Call call) {
        final EditTranscriptionDialogController editController = loader.load(themeResolver.getResource("edit-transcription-dialog.fxml"),
            localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        // With the light theme the window is undecorated and transparent; with any other theme it
        // gets the platform's utility decoration.
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setResizable(true);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        // This dialog has no on-shown handler, so it stays where centerOnScreen put it.
        ResizeController.addResizeListener(stage);
        editController.setCall(call);
        return editController;
    }

    /**
     * Same dialog pattern as getEditDialog; the image is handed to the controller after the
     * listener.
     */
    public EditVideoTitlesDialogController getEditTitlesDialog(final Window owner, final Image image,
                                                               final TitlesSaveListener listener) {
        final EditVideoTitlesDialogController editController = loader.load(
                themeResolver.getResource("edit-video-titles-dialog.fxml"), localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> editController.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        editController.setListener(listener);
        editController.setVideoFrameView(image);
        return editController;
    }

    /**
     * Same dialog pattern; the controller gets the save listener and the path of the image to add.
     */
    public AddImageDialogController getAddImageDialog(final Window owner, final String imagePath,
                                                      final ImageSaveListener listener) {
        final AddImageDialogController addImageController = loader.load(themeResolver.getResource("add-image-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = addImageController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> addImageController.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        addImageController.setListener(listener);
        addImageController.setImagePath(imagePath);
        return addImageController;
    }

    /**
     * Same dialog pattern with no data passed in; the caller configures the returned controller.
     */
    public EditVideoStepsDialogController getStepsDialog(final Window owner) {
        final EditVideoStepsDialogController stepsController = loader.load(themeResolver.getResource("edit-video-steps-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = stepsController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> stepsController.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        return stepsController;
    }

    /**
     * Builds the fixed-size modal audio editor for call, using the same theme-based style choice
     * as the transcription dialog.
     */
    public EditAudioController getEditAudioWindow(final Window owner, final Call call) throws IOException {
        final EditAudioController editController = loader.load(themeResolver.getResource("audio-editor-window.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        // For example, with app.name "Notes" and a message of "Edit audio" the title becomes
        // "Notes | Edit audio".
        stage.setTitle(appName + " | " + messageSource.getMessage("button.edit.audio"));
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        // Consuming the event stops the platform from closing the window, so only the controller's
        // close() decides when the editor goes away.
        stage.setOnCloseRequest(event -> {
            event.consume();
            editController.close();
        });
        editController.setCall(call);
        return editController;
    }

    /**
     * Same as getEditAudioWindow except for the FXML file and the title's message key.
     */
    public EditVideoController getEditVideoWindow(final Window owner, final Call call) throws IOException {
        final EditVideoController editController = loader.load(themeResolver.getResource("video-editor-window.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = editController.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(themeResolver.getTheme() == Theme.LIGHT ? StageStyle.TRANSPARENT : StageStyle.UTILITY);
        stage.centerOnScreen();
        stage.setTitle(appName + " | " + messageSource.getMessage("editor.edit.video"));
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setOnCloseRequest(event -> {
            event.consume();
            editController.close();
        });
        editController.setCall(call);
        return editController;
    }

    /**
     * Builds an always-on-top, resizable popup window with no owner and no modality, titled with
     * the app name and given the application icon.
     */
    public PopupWindowController getPopupWindow() {
        final PopupWindowController controller = loader.load(themeResolver.getResource("popup-window.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.centerOnScreen();
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(true);
        stage.setAlwaysOnTop(true);
        // Positions against its own stage, since there is no owner window to align with.
        stage.setOnShown(event -> controller.setPosition(stage));
        stage.setTitle(appName);
        // A URL with no scheme is resolved by JavaFX as a classpath resource.
        stage.getIcons().add(new Image("com/ralrino/ui/images/icon.png"));
        return controller;
    }

    /**
     * Builds an auto-hiding review popup anchored to the bounds of the button that opened it; the
     * controller gets the call and listener first, and setPopup then attaches the Popup.
     */
    public LibraryPopupReviewController getPopupReviewWindow(final Bounds buttonPosition, final Call call,
                                                             final ReviewListener listener) {
        final LibraryPopupReviewController controller = loader.load(themeResolver.getResource("popup-window-review.fxml"),
                localeResolver.getResource());
        controller.setCall(call);
        controller.setButtonPosition(buttonPosition);
        controller.setReviewLightActionListener(listener);
        setPopup(controller);
        return controller;
    }

    /**
     * Wraps the controller's view in an auto-hiding Popup, gives the popup to the controller, and
     * registers popup::hide as its notify listener so the controller can dismiss it. No owner is
     * set here; the popup gets one when it is shown.
     */
    private void setPopup(AbstractLibraryPopupController controller) {
        final Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.getContent().addAll(controller.getView());
        controller.setPopupStage(popup);
        // A Popup has its own scene; making it transparent leaves only the view's content visible.
        popup.getScene().setFill(Color.TRANSPARENT);
        popup.setOnShown(event -> controller.setPosition(popup));
        controller.setNotifyListener(popup::hide);
    }

    /**
     * Same as the review popup for a list of calls; the two flags are passed through for the
     * controller to use.
     */
    public LibraryPopupShareSendController getPopupForwardSendWindow(final Bounds buttonPosition, final List<Call> calls,
                                                                     final ForwardListener listener,
                                                                     boolean isMultiSelect,
                                                                     boolean isUpperCorner) {
        final LibraryPopupShareSendController controller = loader.load(themeResolver.getResource("popup-window-share-send.fxml"),
                localeResolver.getResource());
        controller.setCalls(calls);
        controller.setButtonPosition(buttonPosition);
        controller.setForwardActionListener(listener);
        controller.setMultiSelect(isMultiSelect);
        controller.setUpperCorner(isUpperCorner);
        setPopup(controller);
        return controller;
    }

    /**
     * Builds a generic modal message dialog whose buttons are supplied by the caller.
     */
    public DialogController getDialog(final Window owner, final String message, final String alertMessage,
            final String confirmId, final Runnable primaryAction, final EventHandler<ActionEvent> closeListener,
            final Button... buttons) {
        final DialogController controller = loader.load(themeResolver.getResource("dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.centerOnScreen();
        // Positions against owner first, then lets the controller run its own on-show logic.
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        // The event is not consumed, so after the controller's close handling runs the platform
        // still closes the window.
        stage.setOnCloseRequest(event -> controller.handleCloseButtonAction());
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setCloseListener(closeListener);
        controller.setConfirmId(confirmId);
        controller.setMessage(message);
        controller.setPrimaryAction(primaryAction);
        // Null entries are skipped, so callers can pass optional buttons as null.
        for (Button button : buttons) {
            if (button != null) {
                // A button without its own handler becomes a close button.
                if (button.getOnAction() == null) {
                    button.setOnAction(event -> controller.handleCloseButtonAction());
                }
                // Buttons carrying the "primary" style class get a wrapper that first closes the
                // dialog, then runs primaryAction if one was given, otherwise the button's
                // previous handler. That handler is read before it is replaced, so the wrapper
                // does not call itself. For example, a primary button with no handler first
                // receives the close action above, so with a null primaryAction it closes and then
                // runs handleCloseButtonAction.
                if (button.getStyleClass().contains("primary")) {
                    final EventHandler<ActionEvent> onAction = button.getOnAction();
                    button.setOnAction(event -> {
                        controller.close();
                        if (primaryAction != null) {
                            primaryAction.run();
                        } else {
                            onAction.handle(event);
                        }
                    });
                }
                controller.addButton(button);
            }
        }
        return controller;
    }

    /**
     * Confirmation variant: passes a confirm id and a primary action, and no alert message or
     * close listener.
     */
    public DialogController getConfirmDialog(final Window owner, final String message, final String confirmId,
            final Runnable primaryAction, final Button... buttons) {
        return getDialog(owner, message, null, confirmId, primaryAction, null, buttons);
    }

    /**
     * Plain message dialog with caller buttons and nothing else.
     */
    public DialogController getDialog(final Window owner, final String message,
            final Button... buttons) {
        return getDialog(owner, message, null, null, null, null, buttons);
    }

    /**
     * Message dialog that also reports closing to closeListener.
     */
    public DialogController getDialog(final Window owner, final String message,
                                      final EventHandler<ActionEvent> closeListener,
                                      final Button... buttons) {
        return getDialog(owner, message, null, null, null, closeListener, buttons);
    }

    /**
     * Shows the service's connect prompt with a single OK button whose handler connects in the
     * background. closeListener serves as the dialog's close listener and is also called when the
     * connection fails.
     */
    public DialogController getConnectDialog(final Window owner, final AccountService service,
                                             final Runnable onConnect, final EventHandler<ActionEvent> closeListener) {
        return getDialog(owner, service.getDialogConnectMessage(), closeListener,
                buttonFactory.getButton(messageSource.getMessage("button.ok"), true, event -> {
                    // Only a Node source has a scene to walk up to; the window can be null if the
                    // node has left its scene, so both cases are checked before hiding.
                    if (event.getSource() instanceof Node) {
                        final Window window = ((Node) event.getSource()).getScene().getWindow();
                        if (window != null) {
                            window.hide();
                        }
                    }
                    // The attempt runs on the executor; its progress is tracked by the process id
                    // the status service returns, and every outcome reports against that id.
                    taskExecutor.submit(() -> {
                        String id = statusService.appendProcess(service.getConnectingMessage());
                        try {
                            service.connect();
                            // connect() can return without throwing and still leave the service
                            // disconnected; that case shows a generic error and skips onConnect.
                            if (service.isConnected()) {
                                statusService.showProcessOk(service.getConnectedMessage(), id);
                                if (onConnect != null) {
                                    // onConnect runs as a separate task rather than inside this
                                    // one.
                                    taskExecutor.submit(onConnect);
                                }
                            } else {
                                statusService.showProcessError(id);
                            }
                        } catch (ConnectException e) {
                            LOGGER.error(e.getMessage(), e);
                            statusService.showProcessError(e.getMessage(), id);
                            if (closeListener != null) {
                                closeListener.handle(new ActionEvent(event.getSource(), event.getTarget()));
                            }
                        }

                    });
                }));
    }

    /**
     * Builds the modal contact dialog; unlike the generic dialog it calls onShow before
     * setPosition and never centers on screen first.
     */
    public ContactController getContactUsDialog(final Window owner) {
        final ContactController controller = loader.load(themeResolver.getResource("contact-us-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.onShow();
            controller.setPosition(owner);
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Same dialog pattern; the controller gets the forward listener and then the calls to forward.
     */
    public ForwardController getForwardDialog(final Window owner,
                                              final ForwardListener listener, final List<Call> calls) {
        final ForwardController controller = loader.load(themeResolver.getResource("forward-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.centerOnScreen();
        stage.setOnShown(event -> controller.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setListener(listener);
        controller.setCalls(calls);
        return controller;
    }

    /**
     * Same dialog pattern; the account type is set first, then the close listener, save listener
     * and calls.
     */
    public ShareController getShareDialog(final Window owner, final AccountType type, final List<Call> calls,
                                          final ShareListener onSave, final EventHandler<ActionEvent> closeListener) {
        final ShareController controller = loader.load(themeResolver.getResource("share-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> controller.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        controller.setType(type);
        controller.setCloseListener(closeListener);
        controller.setOnSave(onSave);
        controller.setCalls(calls);
        return controller;
    }

    /**
     * Same dialog pattern with no data passed in.
     */
    public UpgradeDialogController getUpgradeDialog(final Window owner) {
        final UpgradeDialogController controller = loader.load(themeResolver.getResource("upgrade-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> controller.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Same dialog pattern with no data passed in, loading a separate FXML variant.
     */
    public UpgradeDialogEditCallController getUpgradeDialogEditCall(final Window owner) {
        final UpgradeDialogEditCallController controller = loader.load(themeResolver.getResource("upgrade-dialog-edit-call.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> controller.setPosition(owner));
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Replaces the scene of the given primary stage with the main view and returns its controller.
     */
    public MainController getMainWindow(final Stage stage) {
        final MainController mainController = loader.load(themeResolver.getResource("main.fxml"),
                localeResolver.getResource());
        final Parent root = mainController.getView();
        // Detaches the geometry listeners first, so the resizing below is not saved and no
        // listener is added twice.
        removeListeners(stage);
        stage.setTitle(appName);
        stage.setResizable(settingService.isResizable());
        stage.setScene(new Scene(root));
        // The key handler lives on the new scene, so each call drops the previous scene's handler
        // along with that scene.
        if (themeResolver.isSwitchable()) {
            stage.getScene().setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.T) {
                    themeResolver.switchTheme();
                }
            });
        }
        // Startup work runs on the first show: saved positioning, registering the stage with the
        // context, stopping the startup timers, then the controller's own on-show.
        stage.setOnShown(event -> {
            screenService.positionWindow(stage, true);
            applicationContext.setStage(stage, mainController);
            Statistics.stop("Application start");
            Statistics.stop("UI init");
            mainController.onShow();
        });
        // Clears any close handler left by the license window, such as its exit on close.
        stage.setOnCloseRequest(null);
        // The minimums follow the theme's properties while bound; getLicenseWindow unbinds them
        // again.
        stage.minWidthProperty().bind(themeResolver.minWidthProperty());
        stage.minHeightProperty().bind(themeResolver.minHeightProperty());
        // The saved size never goes below the bound minimum; for example, a saved width of 600
        // with a minimum of 800 gives 800.
        stage.setWidth(Math.max(settingService.getWidth(), stage.getMinWidth()));
        stage.setHeight(Math.max(settingService.getHeight(), stage.getMinHeight()));
        // If the stage is already visible, its shown event has already fired and will not fire
        // again for the new scene, so the same setup runs here directly, without the startup
        // timers.
        if (stage.isShowing()) {
            applicationContext.setStage(stage, mainController);
            screenService.positionWindow(stage, true);
            mainController.onShow();
        }
        // Attached last, so the size and position changes made above are not saved.
        addListeners(stage);
        return mainController;
    }

    /**
     * Works because the getters return the cached instances that addListeners attached; removing a
     * listener that was never added does nothing in JavaFX.
     */
    private void removeListeners(final Stage stage) {
        stage.setOnHiding(null);
        stage.widthProperty().removeListener(getSizeListener(stage));
        stage.heightProperty().removeListener(getSizeListener(stage));
        stage.xProperty().removeListener(getPositionListener(stage));
        stage.yProperty().removeListener(getPositionListener(stage));
        stage.fullScreenProperty().removeListener(getStateListener(stage));
        stage.maximizedProperty().removeListener(getStateListener(stage));
    }

    /**
     * Width and height share one listener, x and y share another, and the full-screen and
     * maximized flags share a third; hiding the window also saves its position.
     */
    private void addListeners(Stage stage) {
        stage.setOnHiding(event -> taskExecutor.submit(() -> screenService.savePositionWindow(stage)));
        stage.widthProperty().addListener(getSizeListener(stage));
        stage.heightProperty().addListener(getSizeListener(stage));
        stage.xProperty().addListener(getPositionListener(stage));
        stage.yProperty().addListener(getPositionListener(stage));
        stage.fullScreenProperty().addListener(getStateListener(stage));
        stage.maximizedProperty().addListener(getStateListener(stage));
    }

    /**
     * Created once and kept; the lambda captures the stage from that first call, and later calls
     * return the same instance whatever stage they pass.
     */
    private ChangeListener<Number> getSizeListener(Stage stage) {
        if (sizeListener == null) {
            sizeListener = (observable, oldValue, newValue) -> {
                // ignore changes of one pixel or less
                if (oldValue != null && newValue != null && Math.abs(newValue.doubleValue() - oldValue.doubleValue()) > 1) {
                    taskExecutor.submit(() -> screenService.saveSizeWindow(stage));
                }
            };
        }
        return sizeListener;
    }

    private ChangeListener<Number> getPositionListener(final Stage stage) {
        if (positionListener == null) {
            positionListener = (observable, oldValue, newValue) -> {
                // ignore changes of one pixel or less
                if (oldValue != null && newValue != null && Math.abs(newValue.doubleValue() - oldValue.doubleValue()) > 1) {
                    taskExecutor.submit(() -> screenService.savePositionWindow(stage));
                }
            };
        }
        return positionListener;
    }

    /**
     * Any change of either flag saves the position, with no threshold, since a boolean has no
     * small steps.
     */
    private ChangeListener<Boolean> getStateListener(final Stage stage) {
        if (stateListener == null) {
            stateListener = (observable, oldValue, newValue) -> taskExecutor.submit(() -> screenService.savePositionWindow(stage));
        }
        return stateListener;
    }

    /**
     * Reuses the primary stage to show the start page with errorMessage, and returns that stage.
     */
    public Stage getLicenseWindow(final Stage stage, final String errorMessage) {
        final StartPagePanelController startPagePanelController = loader.load(themeResolver.getResource("start-page-panel.fxml"),
                localeResolver.getResource());
        final VBox root = (VBox) startPagePanelController.getView();
        // Listeners are removed and not added back, so size and position are not saved while this
        // page is up.
        removeListeners(stage);
        stage.setTitle(appName);
        stage.setResizable(false);
        stage.setMaximized(false);
        stage.setScene(new Scene(root));
        // Each minimum must be unbound before it is set, because setting a bound property throws;
        // zero lets the stage shrink to the panel's size.
        stage.minWidthProperty().unbind();
        stage.setMinWidth(0);
        stage.minHeightProperty().unbind();
        stage.setMinHeight(0);
        // Cast to VBox because Parent has no preferred-size getters; the stage takes the panel's
        // preferred size.
        stage.setWidth(root.getPrefWidth());
        stage.setHeight(root.getPrefHeight());
        // Closing this window exits the application instead of only hiding it.
        stage.setOnCloseRequest(event -> applicationContext.exit());
        stage.setOnShown(event -> {
            screenService.centerWindowOnScreen(stage);
            applicationContext.setStage(stage, startPagePanelController);
            Statistics.stop("Application start");
            Statistics.stop("UI init");
        });
        startPagePanelController.showError(errorMessage);
        // Registration and centering happen now and again on shown, so a stage that is already
        // visible is also covered.
        applicationContext.setStage(stage, startPagePanelController);
        screenService.centerWindowOnScreen(stage);
        return stage;
    }

    /**
     * Builds the modal logout dialog; both listeners are set before the stage is configured, and
     * on show it positions against owner and then calls onShow.
     */
    public LogoutDialogController getLogoutDialogWindow(final Window owner, final EventHandler<ActionEvent> logoutListener,
            final EventHandler<ActionEvent> exitListener) {
        final LogoutDialogController controller = loader.load(themeResolver.getResource("logout-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        controller.setExitListener(exitListener);
        controller.setLogoutListener(logoutListener);
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }

    /**
     * Builds the modal connection-error dialog with connect and cancel listeners; like the generic
     * dialog, a window-close request goes to handleCloseButtonAction, and the window still closes
     * afterwards.
     */
    public SkypeErrorDialogController getSkypeErrorDialogWindow(final Window owner,
                                                                final EventHandler<ActionEvent> connectListener,
                                                                final EventHandler<ActionEvent> cancelListener) {
        final SkypeErrorDialogController controller = loader.load(themeResolver.getResource("skype-error-dialog.fxml"),
                localeResolver.getResource());
        final Stage stage = new Stage();
        final Parent root = controller.getView();
        stage.setScene(new Scene(root));
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.centerOnScreen();
        controller.setConnectListener(connectListener);
        controller.setCancelListener(cancelListener);
        stage.setOnCloseRequest(event -> controller.handleCloseButtonAction());
        stage.setResizable(false);
        stage.initOwner(owner);
        stage.setOnShown(event -> {
            controller.setPosition(owner);
            controller.onShow();
        });
        stage.initModality(Modality.WINDOW_MODAL);
        return controller;
    }
}
