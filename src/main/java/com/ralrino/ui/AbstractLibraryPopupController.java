package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.ui.listener.PopupActionNotificationListener;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * A popup of buttons for calls of the library, shown next to the table button that opened it.
 */
public abstract class AbstractLibraryPopupController extends AbstractController implements Initializable {

    @FXML
    private Pane buttonsPanel;

    /**
     * Screen bounds of the button that opened the popup.
     */
    protected Bounds buttonPosition;

    private Call call;

    private List<Call> calls;

    private Popup popupStage;

    private PopupActionNotificationListener notifyListener;

    /**
     * Shows the buttons that apply to the call.
     *
     * @return the number of buttons
     */
    protected abstract int setButtonsVisible();

    /**
     * Sets the popup width for the buttons shown.
     *
     * @return the width
     */
    protected abstract int setWindowWidth();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * Lays out the buttons and puts the popup centred under the button that opened it.
     */
    @Override
    public void setPosition(Window popup) {
        setButtonsVisible();
        int width = setWindowWidth();
        popup.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2 - width / 2);
        popup.setY(buttonPosition.getMaxY());
    }

    public void show(Window owner) {
        getPopupStage().show(owner);
        afterShow();
    }

    /**
     * Called once the popup is shown.
     */
    protected void afterShow() {
    }

    protected void fireNotifyListener() {
        notifyListener.notifyAction();
    }

    public void setNotifyListener(PopupActionNotificationListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public void setButtonPosition(Bounds buttonPosition) {
        this.buttonPosition = buttonPosition;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;
    }

    public Pane getButtonsPanel() {
        return buttonsPanel;
    }

    public Popup getPopupStage() {
        return popupStage;
    }

    public void setPopupStage(Popup popupStage) {
        this.popupStage = popupStage;
    }
}
