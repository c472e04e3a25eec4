/*
 * Renders a table cell for a Call row that shows its date, or a shared status text in place of the
 * date while the call is recording. Each update reads the row's Call, rebuilds the date text and
 * rebinds both labels to that call's recording state, so exactly one label shows. Label nodes and
 * their container are created once per cell and reused as the table recycles cells.
 */
package com.ralrino.ui.table.cell;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.ui.Theme;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public class DateCell extends TableCell<Call, String> {

	public static final DateFormat DAY_FORMAT = new SimpleDateFormat("dd");
	/**
	 * A fixed locale keeps the month text stable, so that, lowercased, it forms a message key that
	 * is then translated.
	 */
	public static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMM", LocaleResolver.DEFAULT_LOCALE);
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy HH:mm:ss");
	/**
	 * Used under the light theme; it drops the seconds, so 14:03:09 shows as 14:03.
	 */
	public static final DateFormat DATE_FORMAT_LIGHT = new SimpleDateFormat("yyyy HH:mm");
	private LocaleMessageSource messageSource;
	private StringProperty statusProperty;
	private Call call;
	private HBox labels;
	private Label dateLabel;
	private Label statusLabel;
	private ChangeListener<String> statusListener;
	private Theme theme;

	public DateCell(LocaleMessageSource messageSource, StringProperty statusProperty, Theme theme) {
		this.messageSource = messageSource;
		this.statusProperty = statusProperty;
		this.theme = theme;
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);

		// A recycled cell may have no row or an empty row; the graphic is then cleared.
		if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
			setCall(getTableRow().getItem());

			Date date = getCall().getDate();
			// Joins three parts with slashes: the two-digit day, the message for "date." plus the
			// lowercased month, then the year and time.
			getDateLabel().setText(DAY_FORMAT.format(date) + "/"
					+ messageSource.getMessage("date." + StringUtils.lowerCase(MONTH_FORMAT.format(date))) + "/"
					+ (Theme.LIGHT.equals(theme) ? DATE_FORMAT_LIGHT.format(date) : DATE_FORMAT.format(date)));
			getDateLabel().setTooltip(new Tooltip(messageSource.getMessage("grid.double.click")));
			// bind replaces the previous binding, so a reused cell follows only the current call's
			// recording state; managed is bound too so the hidden label leaves no gap.
			getDateLabel().visibleProperty().bind(getCall().recordingProperty().not());
			getDateLabel().managedProperty().bind(getCall().recordingProperty().not());
			getStatusLabel().visibleProperty().bind(getDateLabel().visibleProperty().not());
			getStatusLabel().managedProperty().bind(getDateLabel().managedProperty().not());
			// Clearing first is needed because the same nodes are re-added on each update and
			// JavaFX rejects duplicate children.
			getLabels().getChildren().clear();
			getLabels().getChildren().add(getDateLabel());
			getLabels().getChildren().add(getStatusLabel());
			getLabels().setAlignment(Pos.CENTER_LEFT);
			setGraphic(getLabels());
		} else {
			setGraphic(null);
		}
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}

	public HBox getLabels() {
		if (labels == null) {
			labels = new HBox();
		}
		return labels;
	}

	public Label getDateLabel() {
		if (dateLabel == null) {
			dateLabel = new Label();
		}
		return dateLabel;
	}

	/**
	 * Created once per cell. Its text starts from the status property and then follows it, updated
	 * through Platform.runLater because the change may arrive off the FX thread. The shared
	 * property holds the listener weakly, so a discarded cell is not kept.
	 */
	public Label getStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new Label();
			if (statusProperty != null) {
				statusLabel.setText(statusProperty.getValue());
				statusListener = (observable, oldValue, status) -> {

					Platform.runLater(() -> {
						statusLabel.setText(status);
					});
				};
				statusProperty.addListener(new WeakChangeListener<>(statusListener));
			}

		}
		return statusLabel;
	}
}
