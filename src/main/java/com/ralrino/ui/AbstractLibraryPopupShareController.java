/*
 * JavaFX popup controller for forwarding a call: it shows a row of eight forward buttons and four
 * media checkboxes, sizes the popup to fit the buttons, and collects which upload types the user
 * ticked. initialize must run first, after FXML injection, because it builds the button list and
 * checkbox map that setButtonsVisible, setWindowWidth and collectUploadTypes read. Every forward
 * button handler ends in the same fireNotifyListener call, and the listener is held through the
 * getter and setter below.
 */
package com.ralrino.ui;

import com.ralrino.dao.RecordType;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ForwardListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.springframework.stereotype.Component;

@Component
public class AbstractLibraryPopupShareController extends AbstractLibraryPopupController {
	@FXML
	protected Button frowardEvernoteButton;
	@FXML
	protected Button frowardFacebookButton;
	@FXML
	protected Button frowardDropboxButton;
	@FXML
	protected Button frowardYoutubeButton;
	@FXML
	protected Button frowardDriveButton;
	@FXML
	protected Button frowardEmailButton;
	@FXML
	protected Button frowardGmailButton;
	@FXML
	protected Button frowardOneDriveButton;

	@FXML
	protected CheckBox videoBox;
	@FXML
	protected CheckBox audioBox;
	@FXML
	protected CheckBox chatBox;
	@FXML
	protected CheckBox snapBox;

	@FXML
	protected GridPane mediaBox;

	@FXML
	protected HBox videoHBox;
	@FXML
	protected HBox audioHBox;
	@FXML
	protected HBox chatHBox;
	@FXML
	protected HBox snapHBox;

	/**
	 * Filled by initialize in a fixed order; its size is both the count setButtonsVisible returns
	 * and the basis of the window width.
	 */
	protected List<Button> forwardButtons;
	/**
	 * Maps each checkbox to the upload type it requests; the chat box maps to TEXT.
	 */
	protected Map<CheckBox, UploadType> mediaTypes;

	public ForwardListener getForwardActionListener() {
		return listener;
	}

	protected ForwardListener listener;

	public void setForwardActionListener(ForwardListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// FXMLLoader injects the @FXML fields before initialize runs, so the buttons and boxes
		// added here are the loaded controls.
		forwardButtons = new ArrayList<>();
		Collections.addAll(forwardButtons, frowardEvernoteButton, frowardFacebookButton, frowardDropboxButton, frowardYoutubeButton,
												frowardDriveButton, frowardEmailButton, frowardGmailButton, frowardOneDriveButton);

		mediaTypes = new HashMap<>();
		mediaTypes.put(videoBox, UploadType.VIDEO);
		mediaTypes.put(audioBox, UploadType.AUDIO);
		mediaTypes.put(chatBox, UploadType.TEXT);
		mediaTypes.put(snapBox, UploadType.SNAPSHOT);
	}

	@Override
	protected int setButtonsVisible() {
		forwardButtons.stream().forEach(btn -> btn.setVisible(true));
		// The media type and the message and snapshot lists of the current call decide which media
		// rows stay usable.
		if(getCall().getMediaType() == RecordType.Video) {
			audioHBox.setDisable(false);
		}
		if(getCall().getMediaType() == RecordType.Audio) {
			videoHBox.setDisable(true);
		}
		// A call with no messages or no snapshots gets that row disabled, so the type cannot be
		// ticked.
		if(getCall().getMessages().isEmpty()) {
			chatHBox.setDisable(true);
		}
		if(getCall().getSnapshots().isEmpty()) {
			snapHBox.setDisable(true);
		}
		return forwardButtons.size();
	}

	@Override
	protected int setWindowWidth(){
		// With all eight buttons the sum is 15 + 52 + 7 × 54 + 15 = 460.
		int width = 15; // padding, left
		for(int i = 0; i < forwardButtons.size(); i++){
			if(i == 0) {
				width += 48 + 4;	// button and right margin
			}else {
				width += 48 + 4 + 2; //button and two-sides margins
			}
		}
		width += 15; // padding, right
		getPopupStage().setWidth(width);
		return width;
	}


	protected List<UploadType> collectUploadTypes() {
		List<UploadType> result = new ArrayList<>();
		// HashMap iteration order is not fixed, so the result order need not match the checkbox
		// layout; nothing ticked gives an empty list.
		mediaTypes.keySet().stream().forEach(chb ->{
			if(chb.isSelected()) {
				result.add(mediaTypes.get(chb));
			}
		});
		return result;
	}

	/**
	 * The handlers pass nothing to fireNotifyListener, so which button was pressed is not told to
	 * it.
	 */
	public void handleEvernoteButtonAction() {
		fireNotifyListener();
	}

	public void handleFacebookButtonAction() {
		fireNotifyListener();
	}

	public void handleDropboxButtonAction() {
		fireNotifyListener();
	}

	public void handleYoutubeButtonAction(){
		fireNotifyListener();
	}

	public void handleDriveButtonAction() {
		fireNotifyListener();
	}

	public void handleEmailButtonAction() {
		fireNotifyListener();
	}

	public void handleGmailButtonAction() {
		fireNotifyListener();
	}

	public void handleOneDriveButtonAction() {
		fireNotifyListener();
	}

}
