package com.ralrino.ui;

import com.ralrino.ui.listener.ImageSaveListener;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.springframework.stereotype.Component;

/**
 * Controller of the dialog that adds an image to a video.
 */
@Component
public class AddImageDialogController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;

    @FXML
    private ImageView imageView;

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
        imageView.setImage(new Image(new File(imagePath).toURI().toString()));
    }

    public void handleSaveButtonAction() {
        listener.onSave(imagePath);
        close();
    }

    public void handleCloseButtonAction() {
        close();
    }
}
