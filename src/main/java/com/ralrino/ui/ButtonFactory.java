/*
 * Creates dialog buttons. Each overload builds on the shorter one, so a primary flag and then an
 * action can be added in turn.
 */
package com.ralrino.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import org.springframework.stereotype.Component;

/**
 * Makes the buttons of the dialogs. A primary button carries the style class "primary".
 */
@Component
public class ButtonFactory {

    public Button getButton(String text) {
        return getButton(text, false);
    }

    public Button getButton(String text, boolean primary) {
        Button button = new Button(text);
        if (primary) {
            // The style class is the only difference between a primary and a plain button.
            button.getStyleClass().add("primary");
        }
        return button;
    }

    public Button getButton(String text, boolean primary, EventHandler<ActionEvent> onAction) {
        Button button = getButton(text, primary);
        button.setOnAction(onAction);
        return button;
    }
}
