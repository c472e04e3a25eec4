/*
 * Lets the user type a title in an HTML editor laid over a preview of a video frame, choose how
 * the title is applied, and save it as a generated image. setVideoFrameView must run before a
 * save. It moves the editor's inner WebView into the preview and sets ratio, the preview-to-image
 * scale used to size the render and to convert the frame's position back to image pixels. The mode
 * radio buttons decide which option rows show. Saving renders an off-screen copy of the editor's
 * HTML, turns it into an image and passes its path, mode, duration and position to the
 * TitlesSaveListener.
 */
package com.ralrino.ui;

import com.google.api.client.util.ArrayMap;
import com.ralrino.media.editor.tool.OverlayImageGenerator;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.ui.helper.PaneResizer;
import com.ralrino.ui.listener.TitlesSaveListener;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller for the dialog that edits video titles.
 */
@Component
public class EditVideoTitlesDialogController extends AbstractController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(EditVideoTitlesDialogController.class);

    /**
     * Default duration for text overlay.
     */
    private final int DEFAULT_DURATION = 5;
    /**
     * Overlay - mode.
     */
    public static final String TEXT_MODE_OVERLAY = "OVERLAY";
    /**
     * Stand-alone mode.
     */
    public static final String TEXT_MODE_STAND_ALONE = "STAND_ALONE";
    /**
     * Insert - mode.
     */
    public static final String TEXT_MODE_INSERT = "INSERT";
    /**
     * Overlay - id.
     */
    private static final String BUTTON_ID_OVERLAY = "overlayButton";
    /**
     * Stand-alone id.
     */
    private static final String BUTTON_ID_STAND_ALONE = "standAloneButton";
    /**
     * Insert - id.
     */
    private static final String BUTTON_ID_INSERT = "insertButton";
    /**
     * View ratio to zoom.
     */
    private double ratio = 1.0;
    
    @FXML
    public HBox durationBox;
    
    @FXML
    public TextField duration;
    
    @FXML
    public Slider transparency;
    
    @FXML
    public HBox opacityBox;

    @FXML
    public ImageView videoFrameView;

    @FXML
    public Pane previewPane;

    @FXML
    public Pane stretchableBorder;

    @FXML
    public Pane videoFrameViewWrapper;

    @FXML
    public Pane transparencyBlock;

    /**
     * HTML editor area to edit text.
     */
    private WebView textInput;
    
    @Autowired
    private OverlayImageGenerator overlayImageGenerator;

    /**
     * Map between button's id and text mode.
     */
    private ArrayMap<String, String> idToModeMap = new ArrayMap<>();
    
    @FXML
    public RadioButton overlayButton;

    @FXML
    public RadioButton standAloneButton;

    @FXML
    public RadioButton insertButton;

    @FXML
    private ToolBar headerBar;

    @FXML
    private HTMLEditor titlesEditor;

    @FXML
    private Button saveButton;

    @FXML
    private ToggleGroup mode;
    
    private TitlesSaveListener listener;
    
    /*
     * (non-Javadoc)
     * 
     * @see javafx.fxml.Initializable#initialize(java.net.URL,
     * java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.setDraggable(headerBar);
        if(saveButton != null){
            super.toUpperCase(saveButton);
        }
        // Keys are the radio buttons' fx ids, so getMode resolves a mode only when the FXML ids
        // match these three constants.
        idToModeMap.add(BUTTON_ID_OVERLAY, TEXT_MODE_OVERLAY);
        idToModeMap.add(BUTTON_ID_INSERT, TEXT_MODE_INSERT);
        idToModeMap.add(BUTTON_ID_STAND_ALONE, TEXT_MODE_STAND_ALONE);

        // The dialog starts in the overlay layout: the duration row is hidden and takes no space,
        // and the opacity row is shown.
        durationBox.setManaged(false);
        durationBox.setVisible(false);
        opacityBox.setManaged(true);
        opacityBox.setVisible(true);

        // On each mode change the duration row shows only for insert, and the opacity row and
        // video frame show only for overlay. Transparency is reset to 0, so opacity returns to
        // 1.0.
        mode.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            String currentMode = getMode();
            durationBox.setVisible(currentMode.equals(TEXT_MODE_INSERT));
            durationBox.setManaged(currentMode.equals(TEXT_MODE_INSERT));
            opacityBox.setVisible(currentMode.equals(TEXT_MODE_OVERLAY));
            opacityBox.setManaged(currentMode.equals(TEXT_MODE_OVERLAY));
            videoFrameView.setVisible(currentMode.equals(TEXT_MODE_OVERLAY));
            transparency.setValue(0);
        });

        // Shades the text area live: for example, a slider value of 30 gives opacity (100 - 30) /
        // 100 = 0.7.
        transparency.valueProperty().addListener(event -> {
            transparencyBlock.setOpacity(getOpacity());
        });

        duration.setText(String.valueOf(DEFAULT_DURATION));
        // Accepts only digits and at most two characters, and any other edit reverts to the old
        // text: "12" is kept, while "123" and "4a" revert. An empty field passes, and getDuration
        // then falls back to 5.
        duration.textProperty().addListener((observable, oldValue, newValue) -> {
            Pattern p = Pattern.compile("^[0-9]*$");
            Matcher m = p.matcher(newValue);
            if(!m.matches() || newValue.length() > 2){
                ((StringProperty)observable).setValue(oldValue);
            }
        });
    }
    
    public void handleCloseButtonAction() {
        close();
    }
    
    public void handleSaveButtonAction() {
        if(getListener() != null){
            // One press saves once: the button stays disabled unless the save fails.
            saveButton.setDisable(true);
            final WebView clonedWebView = new WebView();
            // The copy is built from the editor's current HTML, so the visible editor stays in the
            // dialog untouched.
            clonedWebView.getEngine().loadContent(titlesEditor.getHtmlText());
            // The preview editor is zoomed by ratio, so dividing its size by ratio gives the
            // copy's size in image pixels: a 190 px wide box at ratio 0.4 renders 475 px wide.
            // textInput and ratio are set only in setVideoFrameView.
            clonedWebView.setPrefWidth(textInput.getPrefWidth() / ratio);
            clonedWebView.setPrefHeight(textInput.getPrefHeight() / ratio);
            final int POSITION_OUTSIDE_SCREEN = 10000;
            // The copy is laid out as a child of previewPane but sits far outside the visible
            // preview.
            clonedWebView.setLayoutY(POSITION_OUTSIDE_SCREEN);
            clonedWebView.setLayoutX(POSITION_OUTSIDE_SCREEN);
            previewPane.getChildren().add(clonedWebView);
            
            // Generation waits for the clone's height to change once, meaning it has been laid out.
            // It then waits a further 200 ms and runs on the FX thread. The dialog closes once the
            // titles are saved; a failure is logged and the dialog stays open to save again.
            clonedWebView.heightProperty().addListener(new InvalidationListener() {
                @Override
                public void invalidated(Observable event) {
                    // The listener is removed at once so that later height changes do not start
                    // another generation.
                    clonedWebView.heightProperty().removeListener(this);
                    setTimeout(() -> Platform.runLater(() -> {
                        try {
                            // Opacity is read when the render runs, not when the button was
                            // pressed.
                            String overlayImagePath = overlayImageGenerator.generate(clonedWebView, getOpacity(), 1);
                            // Mode and duration are also read at this moment, and the duration is
                            // passed whatever mode is chosen.
                            getListener().onSave(overlayImagePath, getMode(), getDuration(), new Point(getX(), getY()));
                            close();
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage(), e);
                            saveButton.setDisable(false);
                        }
                    }), 200);
                }
            });
        }
    }
    
    public void handleCancelButtonAction() {
        close();
    }

    public TitlesSaveListener getListener() {
        return listener;
    }
    
    public void setListener(final TitlesSaveListener listener) {
        this.listener = listener;
    }
    
    public void setVideoFrameView(final Image image) {
        // Shows the frame 800 px wide and derives ratio = 800 / image width, so a 1920 px image
        // gives about 0.417.
        videoFrameView.setImage(image);
        final int VIDEO_PREVIEW_WIDTH = 800;
        videoFrameView.setFitWidth(VIDEO_PREVIEW_WIDTH);
        videoFrameView.setPreserveRatio(true);
        ratio = VIDEO_PREVIEW_WIDTH / image.getWidth();

        titlesEditor.applyCss(); // creates the editor's skin, whose nodes are looked up below
        final GridPane grid = (GridPane) titlesEditor.lookup(".grid");
        videoFrameViewWrapper.setStyle("-fx-background-color: #000000");

        // Adding the editor's WebView to transparencyBlock takes it out of the editor skin and
        // puts it over the dark block whose opacity the slider sets.
        textInput = (WebView) titlesEditor.lookup(".web-view");
        textInput.setZoom(ratio);
        // The editor's toolbar grid gets the image's full pixel width, not the preview width.
        grid.setPrefWidth(image.getWidth());
        transparencyBlock.getChildren().add(textInput);
        transparencyBlock.setStyle("-fx-background-color:black; ");
        stretchableBorder.setStyle("-fx-background-color: #000000");
        stretchableBorder.setStyle("-fx-border-color:green; -fx-border-width: 1; -fx-border-style: dashed;");
        PaneResizer.makeResizable(stretchableBorder, videoFrameViewWrapper);
        // The editor is sized once now and again on every change to the frame's preferred width or
        // height, such as one made by the resizer.
        locateEditorInput();
        stretchableBorder.prefHeightProperty().addListener(event -> locateEditorInput());
        stretchableBorder.prefWidthProperty().addListener(event -> locateEditorInput());
 
        previewPane.heightProperty().addListener(event -> {
            // Runs on each previewPane height change and resets the frame to 460 by 185 image
            // pixels, which is about 192 by 77 preview pixels at ratio 0.417. The frame is centred
            // horizontally. Vertically it adds half the image view's y to the centred value and
            // subtracts half its wrapper's y.
            stretchableBorder.setPrefWidth(460 * ratio);
            stretchableBorder.setPrefHeight(185 * ratio);
            stretchableBorder.setLayoutX((previewPane.getWidth() - stretchableBorder.getPrefWidth()) / 2);
            final double CORRECTION_OF_Y_CENTERING = videoFrameViewWrapper.getLayoutY() / 2;
            double newLayoutY = videoFrameView.getLayoutY() / 2 
                                + (previewPane.getHeight() - stretchableBorder.getPrefHeight()) / 2
                                - CORRECTION_OF_Y_CENTERING;
            stretchableBorder.setLayoutY(newLayoutY);
        });
    }

    private void locateEditorInput() {
        // Subtracting 2 keeps the text area and its backing block inside the frame's 1 px dashed
        // border on each side.
        textInput.setPrefWidth(stretchableBorder.getPrefWidth() - 2);
        textInput.setPrefHeight(stretchableBorder.getPrefHeight() - 2);
        transparencyBlock.setPrefWidth(stretchableBorder.getPrefWidth() - 2);
        transparencyBlock.setPrefHeight(stretchableBorder.getPrefHeight() - 2);
    }

    private String getMode() {
        // Maps the selected radio button's id to its mode constant, so a toggle must be selected
        // when this is called.
        String id = ((RadioButton) mode.getSelectedToggle()).getId();
        return idToModeMap.get(id);
    }
    
    private int getX() {
        // Converts the frame's preview x back to image pixels: layoutX 100 at ratio 0.4 gives 250,
        // truncated toward zero.
        return (int) (stretchableBorder.getLayoutX() / ratio);
    }

    private int getY() {
        return (int) (stretchableBorder.getLayoutY() / ratio);
    }

    private Integer getDuration() {
        // An empty field gives 5. Otherwise the text parses directly, which the field's filter
        // limits to 0 through 99.
        return duration.getText().length() > 0 ? Integer.valueOf(duration.getText()) : DEFAULT_DURATION;
    }

    private float getOpacity() {
        // The slider value is read as a transparency percent: 0 gives 1.0, and 100 gives 0.0.
        return (float) (100 - transparency.getValue()) / 100;
    }
}
