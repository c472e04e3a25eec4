/*
 * Holds the settings of the add-image dialog. setImagePath shows the chosen file as a preview, the
 * spinners give position and duration, and saving passes them all to the listener and closes the
 * window.
 */
package com.ralrino.ui;

import com.ralrino.media.editor.tool.Point;
import com.ralrino.ui.listener.ImageSaveListener;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.springframework.stereotype.Component;

/**
 * Controller of the dialog that adds an image to a video: where it goes in the frame and for how
 * many seconds it is shown from the current frame.
 */
@Component
public class AddImageDialogController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;

    @FXML
    private ImageView imageView;

    @FXML
    private Spinner<Integer> xField;

    @FXML
    private Spinner<Integer> yField;

    @FXML
    private Spinner<Integer> durationField;

    private ImageSaveListener listener;

    private String imagePath;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
    }

    public void setListener(ImageSaveListener listener) {
        this.listener = listener;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // The path is turned into a file URI because Image loads from a URL string. imageView must
        // already be injected, so this is called after the view is loaded.
        imageView.setImage(new Image(new File(imagePath).toURI().toString()));
    }

    public void handleSaveButtonAction() {
        // Needs setListener beforehand; the spinner values are read at the moment of saving.
        listener.onSave(imagePath, durationField.getValue(), new Point(xField.getValue(), yField.getValue()));
        close();
    }

    public void handleCloseButtonAction() {
        close();
    }
}
