/*
 * Delete-button cell; CallCell disables the button while the call records.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.ui.listener.DeleteListener;

import javafx.scene.control.Button;

/**
 * Button that deletes the row's call.
 */
public class DeleteCell extends CallCell {

    public DeleteCell(DeleteListener listener, LocaleMessageSource messageSource) {
        Button button = new Button(messageSource.getMessage("grid.delete"));
        // getCall is read at click time, so a reused cell acts on its current row.
        button.setOnAction(event -> listener.delete(getCall()));
        setControl(button);
    }
}
