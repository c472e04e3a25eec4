package com.ralrino.ui;

import com.ralrino.dao.Call;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.springframework.stereotype.Component;

/**
 * Column widths of the library table.
 */
@Component
public class ColumnPolicy {

    /**
     * Keeps the narrow columns of the table at least as wide as the view sets them, so only the
     * participants column gives way when the window gets narrower.
     */
    public void layoutColumnsMinWidth(TableView<Call> table, TableColumn<?, ?>... columns) {
        for (TableColumn<?, ?> column : columns) {
            if (table.getColumns().contains(column)) {
                column.setMinWidth(column.getPrefWidth());
            }
        }
    }
}
