package com.ralrino.ui.table.cell;

import com.ralrino.dao.Call;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;

/**
 * A cell showing one control for the row's call, disabled while that call is recording.
 */
abstract class CallCell extends TableCell<Call, Boolean> {

    private Control control;

    protected void setControl(Control control) {
        this.control = control;
    }

    protected Call getCall() {
        return getTableRow().getItem();
    }

    /**
     * Called when the cell shows another call.
     */
    protected void update(Call call) {
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null);
            return;
        }
        control.disableProperty().bind(getCall().recordingProperty());
        update(getCall());
        setGraphic(control);
    }
}
