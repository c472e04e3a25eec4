/*
 * Renders a table cell holding a review button and an edit button for the row's Call, separated by
 * a spacer whose style class depends on the message source's language. All buttons are disabled
 * while the call is recording. The edit button carries an extra style class while the call is
 * edited, kept in step by one listener that setCall moves from the previous call to the new one.
 * Buttons are created lazily once per cell and pass the current Call to the review and edit
 * listeners.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.ui.listener.EditListener;
import com.ralrino.ui.listener.ReviewLightListener;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class ReviewEditCell extends TableCell<Call, Boolean> {

	public static final String REVIEW_CLASS = "review";
	public static final String EDIT_CLASS = "edit";
	public static final String EDITED_CLASS = "edited";
	public static final String BUTTONS_CLASS = "review-buttons";
	public static final String DELIMETER_BUTTONS_CLASS = "review-buttons-delimeter";
	private ReviewLightListener listener;
	private LocaleMessageSource messageSource;
	private EditListener eListener;
	private ChangeListener<Boolean> editedListener;
	private Call call;
	private HBox buttons;
	private Button mediaButton;
	private Button editButton;

	public ReviewEditCell(ReviewLightListener listener, EditListener eListener, LocaleMessageSource messageSource) {
		this.listener = listener;
		this.eListener = eListener;
		this.messageSource = messageSource;
	}

	@Override
	protected void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
			setCall(getTableRow().getItem());
			setGraphic(getButtons());

		} else {
			// Detaches the edited listener from the previous call.
			setCall(null);
			setGraphic(null);
		}
	}

	private Button getMediaButton() {
		if (mediaButton == null) {
			mediaButton = new Button();
			mediaButton.setOnAction(event -> {
				// Passes the button's bounds in screen coordinates along with the current call.
				Bounds boundsInScreen = mediaButton.localToScreen(mediaButton.getBoundsInLocal());
				listener.review(boundsInScreen, getCall());
			});
			// mediaButton is already assigned here, so this call returns it without recursing.
			getMediaButton().getStyleClass().add(REVIEW_CLASS);
			mediaButton.setTooltip(new Tooltip(messageSource.getMessage("grid.play")));
			mediaButton.managedProperty().bind(mediaButton.visibleProperty());
		}
		return mediaButton;
	}

	private Button getEditButton() {
		if (editButton == null) {
			editButton = new Button();
			editButton.getStyleClass().add(EDIT_CLASS);
			editButton.setOnAction(event -> {
				eListener.edit(getCall());
			});
			editButton.setTooltip(new Tooltip(messageSource.getMessage("grid.edit")));
		}
		return editButton;
	}

	private HBox getButtons() {
		if (buttons == null) {
			buttons = new HBox();
			buttons.getStyleClass().add(BUTTONS_CLASS);
			HBox hb = new HBox();
			setDelimeterPrefWidth(hb);
			getMediaButton().setAlignment(Pos.BASELINE_RIGHT);
			getEditButton().setAlignment(Pos.BASELINE_LEFT);
			buttons.getChildren().addAll(getMediaButton(), hb, getEditButton());
		}
		return buttons;
	}

	private void setDelimeterPrefWidth(HBox hb) {
		// For a language of en this adds review-buttons-delimeter-en.
		hb.getStyleClass().add(DELIMETER_BUTTONS_CLASS + "-" + messageSource.getLanguage());
	}

	private void updateButton(boolean isEdited) {
		Platform.runLater(() -> {
			// Removing first keeps the class from being added twice; runLater puts the change on
			// the FX thread.
			getEditButton().getStyleClass().remove(EDITED_CLASS);
			if (isEdited) {
				getEditButton().getStyleClass().add(EDITED_CLASS);
			}
		});
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		if (this.call != null) {
			// The same listener instance is reused, so it must leave the old call, or that call's
			// edits would restyle this cell.
			this.call.editedProperty().removeListener(getEditedListener());
		}
		if (call != null) {
			getButtons().getChildren().forEach(node -> node.disableProperty().bind(call.recordingProperty()));
			getEditButton().disableProperty().bind(call.recordingProperty());

			call.editedProperty().addListener(getEditedListener());
			// The listener fires only on change, so the style is synced to the current state now.
			updateButton(call.isEdited());
		}
		this.call = call;
	}

	public ChangeListener<Boolean> getEditedListener() {
		if (editedListener == null) {
			editedListener = (observable, oldValue, isEdited) -> {
				updateButton(isEdited);
			};
		}
		return editedListener;
	}
}
