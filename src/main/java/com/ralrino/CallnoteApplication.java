/*
 * Main records whether the minimized flag was among the arguments, then JavaFX calls start, which
 * builds the Spring context from AppConfig and asks LicenseService to check the licence. The
 * static minimized field carries that flag from main to start. A failed or unreachable check opens
 * the licence window with the error text. Whichever window is chosen is shown, then iconified when
 * the flag was given.
 */
package com.ralrino;

import com.ralrino.config.AppConfig;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;
import com.ralrino.tools.startup.StartUpHelper;
import com.ralrino.ui.StageFactory;

import java.util.Arrays;

import javafx.application.Application;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts JavaFX, builds the Spring context and opens the start page, or the main window once the
 * licence check passes.
 */
public class CallnoteApplication extends Application {
    private static final Logger LOGGER = Logger.getLogger(CallnoteApplication.class);
    private static boolean minimized;

    public static void main(String[] args) {
        Statistics.start("Application start");
        // Set before launch because start reads it later on the JavaFX thread; an argument equal
        // to StartUpHelper.MINIMIZED counts wherever it stands.
        minimized = Arrays.asList(args).contains(StartUpHelper.MINIMIZED);
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        Statistics.start("UI init");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class);
        StageFactory stageFactory = context.getBean(StageFactory.class);
        String error = null;
        boolean valid = false;
        try {
            // Stays false when either exception is thrown, so a server that cannot be reached also
            // leads to the licence window, with the message as error; a plain false leaves error
            // null.
            valid = context.getBean(LicenseService.class).checkEmailOnly();
        } catch (ConnectException | LicenseValidationException e) {
            LOGGER.error(e.getMessage(), e);
            error = e.getMessage();
        }
        if (valid) {
            stageFactory.getMainWindow(stage);
        } else {
            stageFactory.getLicenseWindow(stage, error);
        }
        stage.show();
        // Called after show, so with the flag the window opens minimized.
        stage.setIconified(minimized);
    }
}
