package com.ralrino.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * A message with buttons. With a confirm id it also offers "do not show again", kept in the
 * setting of that id; such a dialog is then no longer shown and its primary action runs at once.
 */
@Component
public class DialogController extends AbstractController {
    @FXML
    private Label messageLabel;

    @FXML
    private Hyperlink link;

    @FXML
    private CheckBox confirmBox;

    @FXML
    private HBox buttonsBox;

    private EventHandler<ActionEvent> closeListener;

    private Runnable primaryAction;

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    /**
     * Adds a link under the message that opens this address in the browser.
     */
    public void setLink(String url) {
        link.setText(url);
        link.setVisible(true);
        link.setManaged(true);
        link.setOnAction(event -> openLink(url));
    }

    public void setConfirmId(String confirmId) {
        if (StringUtils.isNotBlank(confirmId)) {
            confirmBox.setVisible(true);
            confirmBox.setManaged(true);
            bind(confirmBox, confirmId);
        }
    }

    public void setPrimaryAction(Runnable primaryAction) {
        this.primaryAction = primaryAction;
    }

    public void setCloseListener(EventHandler<ActionEvent> closeListener) {
        this.closeListener = closeListener;
    }

    public void addButton(Button button) {
        buttonsBox.getChildren().add(button);
    }

    /**
     * Closes the dialog, then tells the close listener.
     */
    public void handleCloseButtonAction() {
        close();
        if (closeListener != null) {
            closeListener.handle(new ActionEvent());
        }
    }

    /**
     * Runs the primary action and answers true when the user asked not to see this dialog again.
     */
    boolean runIfConfirmed() {
        if (!confirmBox.isSelected()) {
            return false;
        }
        if (primaryAction != null) {
            primaryAction.run();
        }
        return true;
    }
}
