package com.ralrino.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

import org.springframework.stereotype.Component;

/**
 * Asks whether to log out to the start page or to exit the program.
 */
@Component
public class LogoutDialogController extends AbstractController {
    @FXML
    private Button logoutButton;

    @FXML
    private Button exitButton;

    public void setLogoutListener(EventHandler<ActionEvent> logoutListener) {
        logoutButton.setOnAction(logoutListener);
    }

    public void setExitListener(EventHandler<ActionEvent> exitListener) {
        exitButton.setOnAction(exitListener);
    }

    public void handleCloseButtonAction() {
        close();
    }
}
