package com.ralrino;

import com.ralrino.ui.AbstractController;
import com.ralrino.ui.listener.QuitListener;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.springframework.stereotype.Component;

/**
 * Holds the primary stage and the controller that currently owns it.
 */
@Component
public class CallnoteApplicationContext {
    private Stage stage;
    private AbstractController stageController;

    public void setStage(Stage stage, AbstractController stageController) {
        this.stage = stage;
        this.stageController = stageController;
    }

    public Stage getStage() {
        return stage;
    }

    public AbstractController getStageController() {
        return stageController;
    }

    public boolean isInitialized() {
        return stage != null;
    }

    /**
     * Asks the controller owning the stage, when it listens for quitting, and then ends the program.
     */
    public void exit() {
        Runnable quit = () -> {
            Platform.exit();
            System.exit(0);
        };
        if (stageController instanceof QuitListener) {
            ((QuitListener) stageController).onQuit(quit);
        } else {
            quit.run();
        }
    }
}
