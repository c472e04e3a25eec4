/*
 * Dialog controller that passes its close and connect button presses to listeners set by the
 * caller, and closes itself through closeDialog. The handlers call each listener with a null
 * event. If a listener has not been set, pressing its button does nothing, and closing does not
 * happen automatically.
 */
package com.ralrino.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.springframework.stereotype.Component;

@Component
public class SkypeErrorDialogController extends AbstractController implements Initializable {


    @FXML
    private Label skypeErrorLabel;

    @FXML
    private Button buttonConnect;

    private EventHandler<ActionEvent> connectListener;

    private EventHandler<ActionEvent> cancelListener;


    public void closeDialog() {
        close();
    }

    public void handleCloseButtonAction() {
        // The cancel listener gets null rather than the real event, so it must not read the event.
        if (cancelListener != null) cancelListener.handle(null);
    }

    public void handleSkypeConnectButton() {
        if (connectListener != null) connectListener.handle(null);
    }

    public void setConnectListener(EventHandler<ActionEvent> connectListener) {
        this.connectListener = connectListener;
    }

    public void setCancelListener(EventHandler<ActionEvent> cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void initialize(URL location, ResourceBundle resources) {
       toUpperCase(skypeErrorLabel);
       toUpperCase(buttonConnect);
    }
}
