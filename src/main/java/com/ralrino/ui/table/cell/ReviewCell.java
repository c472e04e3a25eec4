/*
 * Builds the four-item menu once per cell. The media item is never disabled. update, which
 * CallCell runs each time the cell shows a call, disables the chat, snapshots and transcription
 * items when the call has no messages, no snapshots or no transcription.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.ReviewListener;

import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * Menu to open the row's call: its media, chat, snapshots or transcription. Items the call has
 * nothing for are disabled.
 */
public class ReviewCell extends CallCell {

    /**
     * These items are kept as fields because update changes their state for each call as cells are
     * reused.
     */
    private final MenuItem messagesItem;

    private final MenuItem snapshotsItem;

    private final MenuItem transcribeItem;

    public ReviewCell(ReviewListener listener, LocaleMessageSource messageSource) {
        MenuItem mediaItem = new MenuItem(messageSource.getMessage("grid.play"));
        mediaItem.setOnAction(event -> listener.media(getCall()));
        messagesItem = new MenuItem(messageSource.getMessage("review.chat"));
        messagesItem.setOnAction(event -> listener.messages(getCall()));
        snapshotsItem = new MenuItem(messageSource.getMessage("review.snapshots"));
        snapshotsItem.setOnAction(event -> listener.snapshots(getCall()));
        transcribeItem = new MenuItem(messageSource.getMessage("review.transcription"));
        transcribeItem.setOnAction(event -> listener.transcribe(getCall()));
        setControl(new MenuButton(messageSource.getMessage("grid.review"), null,
            mediaItem, messagesItem, snapshotsItem, transcribeItem));
    }

    @Override
    protected void update(Call call) {
        // Each flag is set both ways, so a reused cell does not keep the previous call's disabled
        // items.
        messagesItem.setDisable(call.getMessages().isEmpty());
        snapshotsItem.setDisable(call.getSnapshots().isEmpty());
        transcribeItem.setDisable(call.getTranscription() == null);
    }
}
