package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.ui.listener.EditListener;

import javafx.scene.control.Button;

/**
 * Button that opens the edit dialog of the row's call.
 */
public class EditCell extends CallCell {

    public EditCell(EditListener listener, LocaleMessageSource messageSource) {
        Button button = new Button(messageSource.getMessage("grid.edit"));
        button.setOnAction(event -> listener.edit(getCall()));
        setControl(button);
    }
}
