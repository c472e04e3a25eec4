/*
 * Starts the application on a new stage and checks that the start page's email check rejects
 * input. A blank email shows the empty-email error as soon as the button fires. For a well-formed
 * address the invalid-licence message is polled for, not read at once. The test then checks that
 * the same scene is still showing and that LicenseService.checkEmailOnly returns false.
 */
package com.ralrino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.account.LicenseService;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartTest extends FxTestSupport {

    @Test
    void startShowsStartPageThatRefusesEmptyAndUnlicensedEmail() throws Exception {
        Stage stage = fx(() -> {
            Stage primary = new Stage();
            new CallnoteApplication().start(primary);
            return primary;
        });
        Scene scene = stage.getScene();
        TextField email = (TextField) scene.lookup("#emailField");
        Button check = (Button) scene.lookup("#checkButton");
        Label error = (Label) scene.lookup("#errorLabel");
        LocaleMessageSource messages = bean(LocaleMessageSource.class);

        fx(() -> {
            email.setText(" ");
            check.fire();
        });
        // The label is read on the FX thread through fx, like every other node access in this
        // test.
        assertTrue(fx(error::isVisible));
        assertEquals(messages.getMessage("error.email.empty"), fx(error::getText));

        fx(() -> {
            email.setText("user@example.org");
            check.fire();
        });
        assertTrue(await(() -> messages.getMessage("error.license.invalid").equals(error.getText())));
        assertTrue(fx(stage::isShowing));
        // An identical Scene object means the start page was not replaced.
        assertEquals(scene, fx(stage::getScene));
        assertFalse(bean(LicenseService.class).checkEmailOnly());
        fx(stage::close);
    }
}
