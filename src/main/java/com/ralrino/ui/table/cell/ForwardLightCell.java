package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.ui.listener.ForwardListener;

import javafx.scene.control.Button;

/**
 * Button that opens the share popup for the row's call next to itself.
 */
public class ForwardLightCell extends CallCell {

    public ForwardLightCell(ForwardListener listener, LocaleMessageSource messageSource) {
        Button button = new Button(messageSource.getMessage("grid.share"));
        button.setOnAction(event -> listener.forward(button.localToScreen(button.getBoundsInLocal()), getCall()));
        setControl(button);
    }
}
