/*
 * Shows a call's length in seconds through DurationConverter; for example, 3725 appears as
 * "01:02:05".
 */
package com.ralrino.ui.table.cell;

import com.ralrino.dao.Call;
import com.ralrino.ui.converters.DurationConverter;

import javafx.scene.control.TableCell;

/**
 * Length of a call as hours, minutes and seconds.
 */
public class DurationCell extends TableCell<Call, Number> {

    private final DurationConverter converter;

    public DurationCell(DurationConverter converter) {
        this.converter = converter;
    }

    @Override
    protected void updateItem(Number length, boolean empty) {
        super.updateItem(length, empty);
        // Empty rows and null lengths clear the text, so a reused cell shows nothing stale.
        setText(empty || length == null ? null : converter.toString(length));
    }
}
