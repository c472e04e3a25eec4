package com.ralrino.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ToolBar;

import org.springframework.stereotype.Component;

/**
 * Controller of the dialog that lists the steps of editing a video.
 */
@Component
public class EditVideoStepsDialogController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
    }

    public void handleCloseButtonAction() {
        close();
    }
}
