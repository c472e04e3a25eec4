/*
 * Fills the review popup with one button for each kind of content a call has, and routes each
 * press to the ReviewListener. setButtonsVisible rebuilds the panel from the call's media type,
 * messages and snapshots and returns the button count. setWindowWidth then sizes the popup from
 * the visible buttons. Every handler calls fireNotifyListener first, then calls the listener only
 * if one is set.
 */
package com.ralrino.ui;

import com.ralrino.dao.RecordType;
import com.ralrino.ui.listener.ReviewListener;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import org.springframework.stereotype.Component;

/**
 * Set of buttons to review call info.
 */
@Component
public class LibraryPopupReviewController extends AbstractLibraryPopupController {
    
    @FXML
    private Button reviewVideoButton;
    
    @FXML
    private Button reviewAudioButton;
    
    @FXML
    private Button reviewChatButton;
    
    @FXML
    private Button reviewSnapButton;
    
    private ReviewListener listener;

    @Override
    protected int setButtonsVisible() {
        int vCount = 0;
        // The panel is cleared first so that buttons do not stack across calls. At most one of
        // video and audio is added, because the media type holds one value.
        getButtonsPanel().getChildren().clear();
        if(getCall().getMediaType() == RecordType.Video) {
            getButtonsPanel().getChildren().add(reviewVideoButton);
            reviewVideoButton.setVisible(true);
            vCount++;
        }
        if(getCall().getMediaType() == RecordType.Audio) {
            getButtonsPanel().getChildren().add(reviewAudioButton);
            reviewAudioButton.setVisible(true);
            vCount++;
        }
        if(!getCall().getMessages().isEmpty()){
            getButtonsPanel().getChildren().add(reviewChatButton);
            reviewChatButton.setVisible(true);
            vCount++;
        }
        if(!getCall().getSnapshots().isEmpty()){
            getButtonsPanel().getChildren().add(reviewSnapButton);
            reviewSnapButton.setVisible(true);
            vCount++;
        }
        return vCount;
    }

    @Override
    protected int setWindowWidth() {
        // Adds 15 px padding per side plus, for each visible button, its width and an 18 px gap:
        // video plus chat gives 15 + 52 + 54 + 15 = 136.
        int width = 10 + 5; // left
        if(reviewVideoButton.isVisible()){
            width += 34 + 18;
        }
        if(reviewAudioButton.isVisible()){
            width += 36 + 18;
        }
        if(reviewChatButton.isVisible()){
            width += 36 + 18;
        }
        if(reviewSnapButton.isVisible()){
            width += 36 + 18;
        }
        width += 10 + 5; // right
        getPopupStage().setWidth(width);
        return width;
    }
    
    public void handleVideoButtonAction(){
        // Video and audio presses both make the same media() call with the same call object.
        fireNotifyListener();
        if(listener != null) { 
            listener.media(getCall());
        }
    }

    public void handleAudioButtonAction(){
        fireNotifyListener();
        if(listener != null) { 
            listener.media(getCall());
        }
    }

    public void handleChatButtonAction(){
        fireNotifyListener();
        if(listener != null) { 
            listener.messages(getCall());
        }
    }
    
    public void handleSnapButtonAction(){
        fireNotifyListener();
        if(listener != null) { 
            listener.snapshots(getCall());
        }
    }

    public ReviewListener getReviewLightActionListener() {
        return listener;
    }

    public void setReviewLightActionListener(ReviewListener listener) {
        this.listener = listener;
    }
}
