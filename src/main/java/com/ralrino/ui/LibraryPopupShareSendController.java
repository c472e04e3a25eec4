/*
 * Drives the send popup. Account buttons are selected by toggling a "selected" style class, and
 * that selection decides which upload-type check boxes are enabled and pre-checked. The send
 * button's disabled state is also a style class, and handleSendButtonAction checks it before
 * forwarding the calls once per selected account type. Buttons and check boxes are held in lazily
 * built maps, which afterShow clears so they are rebuilt for the current calls. Popup width and
 * position follow from the forward-button count and the side the corner is on.
 */
package com.ralrino.ui;

import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.UploadType;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Set of buttons, which provide send actions.
 */
@Component
public class LibraryPopupShareSendController extends AbstractLibraryPopupShareController {

    public static final int BUTTON_WIDTH = 63;
    public static final String DISABLED_CLASS = "disabled";
    public static final String SELECTED_CLASS = "selected";

    @FXML
    private HBox upperCorner;

    @FXML
    private VBox popupPanel;

    @FXML
    private HBox downCorner;
    
    @Autowired
    private UploadService uploadService;
    
    @Autowired
    private AccountServiceResolver serviceResolver;
    
    @Autowired
    protected GmailService gmailService;

    @FXML
    private Button sendButton;
    
    private Map<UploadType, CheckBox> uploadBoxes;
    
    private Map<AccountType, Button> sourceBoxes;
    
    private boolean hasUpperCorner;
    
    private boolean multiSelect;
    
    /**
     * @return the upper Corner
     */
    public boolean getUpperCorner() {
        return hasUpperCorner;
    }

    /**
     * @param hasUpperCorner the Corner to set
     */
    public void setUpperCorner(boolean hasUpperCorner) {
        this.hasUpperCorner = hasUpperCorner;
        // The upper style class is added when the flag is true and is not removed when it is set
        // back to false. Exactly one corner is visible, and initialize binds each corner's managed
        // flag to its visibility so the hidden one takes no space.
        if(this.hasUpperCorner){
            popupPanel.getStyleClass().add("popup-forward-content-send-upper");
        }
        upperCorner.setVisible(this.hasUpperCorner);
        downCorner.setVisible(!this.hasUpperCorner);
    }
    
    /**
     * @return the multi
     */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * @param multiSelect the multi to set
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    protected int setWindowWidth() {
        int width = 10 + 5; // left
        // The first button adds 63 px and each further one adds 65 px, including a 2 px gap, plus
        // 15 px per side: three buttons give 15 + 63 + 65 + 65 + 15 = 223.
        for (int i = 0; i < forwardButtons.size(); i++) {
            if(i == 0){
                width += BUTTON_WIDTH;
            } else {
                width += BUTTON_WIDTH + 2;
            }
        }
        width += 10 + 5; // right
        getPopupStage().setWidth(width);
        return width;
    }

    @Override
    public void setPosition(Window parent) {
        if(hasUpperCorner){
            // Both branches centre the popup on the pressed button with a small fixed shift. With
            // the upper corner the popup starts at the button's top; otherwise its bottom sits 20
            // px below the button's top. For example, a button at x 100 that is 40 wide, with a
            // width of 223, gives x = 100 + 20 - 111 - 25 = -16.
            setButtonsVisible();
            int w = setWindowWidth();
            parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2 - w/2 - 25);
            parent.setY(buttonPosition.getMinY());
        } else {
            setButtonsVisible();
            int w = setWindowWidth();
            parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2 - w/2 - 22);
            parent.setY(buttonPosition.getMinY() - (parent.getHeight() - 20));
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        toUpperCase(sendButton);
        disableSendButton(true);
        upperCorner.managedProperty().bind(upperCorner.visibleProperty());
        downCorner.managedProperty().bind(downCorner.visibleProperty());
    }
    
    @Override
    protected int setButtonsVisible() {
        forwardButtons.stream().forEach(btn -> btn.setVisible(true));
        // Email and Gmail are mutually exclusive: email shows only while Gmail is not connected,
        // and Gmail only while it is. The returned count still includes the hidden one.
        frowardEmailButton.visibleProperty().bind(gmailService.connectedProperty().not());
        frowardEmailButton.managedProperty().bind(frowardEmailButton.visibleProperty());
        frowardGmailButton.visibleProperty().bind(gmailService.connectedProperty());
        frowardGmailButton.managedProperty().bind(frowardGmailButton.visibleProperty());
        updateMediaTypes();
        return forwardButtons.size();
    }
    
    private void unSelectButton(Button btn){
        btn.getStyleClass().remove(SELECTED_CLASS);
    }
    
    private void selectButton(Button btn){
        // In multi-select a press toggles that button. Otherwise every button is cleared and the
        // pressed one is selected, so pressing the selected button keeps it selected.
        if(multiSelect){
            if(isSelectedButton(btn)){
                btn.getStyleClass().remove(SELECTED_CLASS);
            } else {
                btn.getStyleClass().add(SELECTED_CLASS);
            }
        } else {
            forwardButtons.stream().forEach(b -> unSelectButton(b));
            btn.getStyleClass().add(SELECTED_CLASS);
        }
        updateMediaTypes();
        updateMediaTypesSelection();
        enableSendButton();
    }
    
    private boolean isSelectedButton(Button btn){
        return btn.getStyleClass().contains(SELECTED_CLASS);
    }
    
    private void updateMediaTypes(){
        // A box is enabled only if the current calls have uploads of that type, and every disabled
        // box is unchecked.
        getUploadBoxes().keySet().forEach(uploadType -> {
            getUploadBoxes().get(uploadType).setDisable(!uploadService.hasUpload(getCalls(), uploadType));
        });
        getUploadBoxes().values().stream().filter(CheckBox::isDisabled).forEach(field -> field.setSelected(false));
    }
    
    private void updateMediaTypesSelection(){
        final List<AccountType> types = getSelectedTypes();
        // With no account selected every box is unchecked, but enabled states stay as
        // updateMediaTypes set them.
        if(types.isEmpty()){
            getUploadBoxes().values().stream().forEach(field -> field.setSelected(false));
            return;
        }
        if(types.size() == 1){
            // With one account, earlier checks are cleared before its defaults are applied; with
            // several, existing checks are kept.
            getUploadBoxes().values().forEach(field -> field.setSelected(false));
        }
        final Map<UploadType, Boolean> supported = new HashMap<>();
        final Map<UploadType, Boolean> hasUploads = new HashMap<>();
        // A type counts as supported if any selected account's service supports it, and the inner
        // loop stops at the first match.
        for (UploadType uploadType : getUploadBoxes().keySet()) {
            supported.put(uploadType, false);
            hasUploads.put(uploadType, uploadService.hasUpload(getCalls(), uploadType));
            for (AccountType type : types) {
                boolean support = serviceResolver.getService(type).supports(uploadType);    
                if(support){
                    supported.put(uploadType, true);
                    break;
                }
            }
        }
        // A box stays enabled only when its type is both supported and present in the calls.
        for (UploadType uploadType : supported.keySet()) {
            if(!supported.get(uploadType)){
                getUploadBox(uploadType).setDisable(true);
            } else {
                getUploadBox(uploadType).setDisable(!hasUploads.get(uploadType));
            }
        }
        for (AccountType type : types) {
            // Pre-checks the upload types that settingService returns for each selected account,
            // skipping disabled boxes.
            for (UploadType uploadType : settingService.getUploads(type, new ArrayList<>())) {
                getUploadBox(uploadType).setSelected(!getUploadBox(uploadType).isDisabled());
            }
        }
    }
    
    private void enableSendButton(){
        // Send becomes usable only when at least one account is selected and at least one media
        // box is checked.
        if(hasSelectedAccountTypes()){
            if(hasCheckedMedia()){
                disableSendButton(false);
            } else {
                disableSendButton(true);
            }
        } else {
            disableSendButton(true);
        }
    }
    
    private boolean hasCheckedMedia(){
        return getUploadBoxes().values().stream().filter(CheckBox::isSelected).count() > 0;
    }
    
    private boolean hasSelectedAccountTypes(){
        return getSourceBoxes().values().stream().filter(btn -> isSelectedButton(btn)).count() > 0;
    }
    
    private void disableSendButton(boolean disable){
        if(disable){
            // The contains check keeps a single copy of the class, because the style class list
            // accepts duplicates and remove drops only one.
            if(!sendButton.getStyleClass().contains(DISABLED_CLASS)){
                sendButton.getStyleClass().add(DISABLED_CLASS);
            }
        } else {
            sendButton.getStyleClass().remove(DISABLED_CLASS);
        }
    }

    @Override
    public void handleEvernoteButtonAction(){
        selectButton(frowardEvernoteButton);
    }

    @Override
    public void handleFacebookButtonAction(){
        selectButton(frowardFacebookButton);
    }

    @Override
    public void handleDropboxButtonAction(){
        selectButton(frowardDropboxButton);
    }

    @Override
    public void handleYoutubeButtonAction(){
        selectButton(frowardYoutubeButton);
    }

    @Override
    public void handleDriveButtonAction(){
        selectButton(frowardDriveButton);
    }

    @Override
    public void handleEmailButtonAction(){
        selectButton(frowardEmailButton);
    }

    @Override
    public void handleGmailButtonAction(){
        selectButton(frowardGmailButton);
    }

    @Override
    public void handleOneDriveButtonAction(){
        selectButton(frowardOneDriveButton);
    }
    
    public void handleSendButtonAction(){
        // Presses are ignored while the disabled class is set, since the disabled state here is a
        // style class.
        if(sendButton.getStyleClass().contains(DISABLED_CLASS)){
            return;
        }
        fireNotifyListener();
        // Forwards once per selected account, in getSourceBoxes order, each time with the same
        // calls and upload types.
        getSelectedTypes().forEach(type -> {
            getForwardActionListener().forward(type, getCalls(), collectUploadTypes());
        });
    }
    
    private List<AccountType> getSelectedTypes() {
        final List<AccountType> result = new ArrayList<>();
        for (AccountType type : getSourceBoxes().keySet()) {
            if(isSelectedButton(getSourceBoxes().get(type))){
                result.add(type);
            }
        }
        return result;
    }
    
    /**
     * Upload type check boxes, created lazily.
     * 
     * @return Map of check boxes by upload type
     */
    public Map<UploadType, CheckBox> getUploadBoxes(){
        // Built on first access by calling getUploadBox for each UploadType in enum order. The
        // nested getUploadBoxes call sees the new non-null map and returns it. Types without a
        // matching box are left out.
        if(uploadBoxes == null){
            uploadBoxes = new LinkedHashMap<>();
            for (UploadType type : UploadType.values()) {
                getUploadBox(type);
            }
        }
        return uploadBoxes;
    }
    
    public CheckBox getUploadBox(UploadType type){
        if(!getUploadBoxes().containsKey(type)){
            CheckBox box = null; 
            // Each mapped box gets a listener that re-evaluates the send button on every check
            // change. Because afterShow clears the map, each rebuild attaches one more listener to
            // the same box. An unmapped type returns null.
            switch (type) {
            case AUDIO:
                box = audioBox;
                break;
            case VIDEO:
                box = videoBox;
                break;
            case SNAPSHOT:
                box = snapBox;
                break;
            case TEXT:
                box = chatBox;
                break;
            default:
                break;
            }
            if(box != null){
                box.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    enableSendButton();
                });
                uploadBoxes.put(type, box);
            }
        }
        return uploadBoxes.get(type);
    }
    
    public Map<AccountType, Button> getSourceBoxes(){
        if(sourceBoxes == null){
            // Insertion order fixes the order of getSelectedTypes, and so the order of forwards.
            sourceBoxes = new LinkedHashMap<>();
            sourceBoxes.put(AccountType.EVERNOTE, frowardEvernoteButton);
            sourceBoxes.put(AccountType.FACEBOOK, frowardFacebookButton);
            sourceBoxes.put(AccountType.DROPBOX, frowardDropboxButton);
            sourceBoxes.put(AccountType.YOUTUBE, frowardYoutubeButton);
            sourceBoxes.put(AccountType.DRIVE, frowardDriveButton);
            sourceBoxes.put(AccountType.EMAIL, frowardEmailButton);
            sourceBoxes.put(AccountType.GMAIL, frowardGmailButton);
            sourceBoxes.put(AccountType.ONEDRIVE, frowardOneDriveButton);
        }
        return sourceBoxes;
    }
    
    @Override
    protected void afterShow(){
        // Clearing both maps makes the next access rebuild them. Box enablement is then refreshed
        // for the calls now shown.
        uploadBoxes = null;
        sourceBoxes = null;
        updateMediaTypes();
    }
}
