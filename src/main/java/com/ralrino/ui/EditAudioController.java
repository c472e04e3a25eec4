package com.ralrino.ui;

import com.ralrino.dao.Call;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;

import org.springframework.stereotype.Component;

/**
 * Controller of the audio editor window of a call.
 */
@Component
public class EditAudioController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;

    @FXML
    private Label titleLabel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
    }

    public void setCall(Call call) {
        titleLabel.setText(call.getTitle());
    }

    public void handleCloseButtonAction() {
        close();
    }
}
