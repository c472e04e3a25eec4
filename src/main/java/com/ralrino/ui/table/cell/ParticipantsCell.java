/*
 * Shows a participants string in a width-bound cell. A null or empty string shows a localized
 * placeholder; any other string also gets a tooltip with the full text.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;

import java.util.List;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * The participants of a call, cut to the given width with the full list in a tooltip.
 */
public class ParticipantsCell extends TableCell<Call, String> {

    private final LocaleMessageSource messageSource;

    public ParticipantsCell(LocaleMessageSource messageSource, DoubleBinding maxWidth) {
        this.messageSource = messageSource;
        // The binding makes the cell's maximum width follow the given value as it changes.
        maxWidthProperty().bind(maxWidth);
    }

    public static String getParticipants(List<String> participants) {
        // Joins with ", ", so [a, b] gives "a, b"; an empty list gives "", and StringUtils.join
        // returns null for a null list.
        return StringUtils.join(participants, ", ");
    }

    @Override
    protected void updateItem(String participants, boolean empty) {
        super.updateItem(participants, empty);
        if (empty) {
            setText(null);
            setTooltip(null);
        } else if (StringUtils.isEmpty(participants)) {
            setText(messageSource.getMessage("grid.participants.empty"));
            setTooltip(null);
        } else {
            setText(participants);
            setTooltip(new Tooltip(participants));
        }
    }
}
