/*
 * Start page that checks the entered e-mail with the licence service. The check runs on the task
 * executor and its result comes back on the FX thread. Success opens the main window for this
 * stage; failure shows the error under the field.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.account.exceptions.ConnectException;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The start page: the e-mail is checked against the licence before the main window opens.
 */
@Component
public class StartPagePanelController extends AbstractController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(StartPagePanelController.class);

    @FXML
    private TextField emailField;
    @FXML
    private Button checkButton;
    @FXML
    private Label errorLabel;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Fills in the stored e-mail.
        emailField.setText(settingService.getEmail());
        toUpperCase(checkButton);
    }

    /**
     * Shows the error under the e-mail field; null hides it.
     */
    public void showError(String error) {
        errorLabel.setText(error);
        errorLabel.setVisible(error != null);
        errorLabel.setManaged(error != null);
    }

    public void handleCheckButtonAction() {
        String email = StringUtils.trim(emailField.getText());
        // A blank or whitespace-only e-mail shows an error and starts no check.
        if (StringUtils.isEmpty(email)) {
            showError(messageSource.getMessage("error.email.empty"));
            return;
        }
        showError(null);
        // The button stays disabled until the result returns, so this page runs only one check at
        // a time.
        checkButton.setDisable(true);
        // The e-mail is stored before the check begins.
        settingService.setSetting("email", email);
        taskExecutor.submit(() -> {
            String error = check();
            // Interface changes go back to the FX thread.
            Platform.runLater(() -> {
                checkButton.setDisable(false);
                if (error == null) {
                    // The main window is given this page's stage.
                    stageFactory.getMainWindow(getStage());
                } else {
                    showError(error);
                }
            });
        });
    }

    /**
     * Runs the licence check. A refused check leaves no licence data stored, since a stored e-mail
     * would allow recording.
     *
     * @return null when the licence is valid, otherwise the error to show
     */
    private String check() {
        String error;
        try {
            // Only a positive check returns null. A negative result and a connect or validation
            // failure both fall through to clearing the offline licence.
            if (licenseService.checkEmailOnly()) {
                return null;
            }
            error = messageSource.getMessage("error.license.invalid");
        } catch (ConnectException | LicenseValidationException e) {
            LOGGER.error(e.getMessage(), e);
            // The exception's message is shown to the user unchanged.
            error = e.getMessage();
        }
        licenseService.clearOfflineLicense();
        return error;
    }

    public void handleRegistrationAction() {
        // The three link actions open addresses supplied by the licence service.
        openLink(licenseService.getServerRegistrationUrl());
    }

    public void handleGuideAction() {
        openLink(licenseService.getGuideUrl());
    }

    public void handlePayAction() {
        openLink(licenseService.getPayUrl());
    }
}
