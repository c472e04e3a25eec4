/*
 * Lets the user tick accounts and upload types, then forwards the calls to each ticked account.
 * initialize adds one check box per account service next to the parent's upload boxes. setCalls
 * narrows the upload boxes to what the calls hold. Send then calls the listener once for each
 * ticked account, so setListener and setCalls must run first.
 */
package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ForwardListener;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import org.springframework.stereotype.Component;

/**
 * Sends the selected calls to the ticked accounts with the ticked upload types (the dark theme's
 * counterpart of the share popup).
 */
@Component
public class ForwardController extends AbstractUploadController {

    @FXML
    private VBox accountsBox;

    /**
     * Insertion order follows the services' order, so the listener is called for the accounts in
     * that order.
     */
    private final Map<AccountType, CheckBox> accountBoxes = new LinkedHashMap<>();
    private ForwardListener listener;
    private List<Call> calls;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        for (AccountService service : serviceResolver.getServices()) {
            CheckBox box = new CheckBox();
            // The label is bound, so it follows changes to the service's name.
            box.textProperty().bind(service.serviceNameProperty());
            accountBoxes.put(service.getType(), box);
            accountsBox.getChildren().add(box);
        }
    }

    public void setListener(ForwardListener listener) {
        this.listener = listener;
    }

    /**
     * Disables the types that none of the calls has.
     */
    public void setCalls(List<Call> calls) {
        this.calls = calls;
        // Boxes are only disabled here, not unticked.
        uploadBoxes.forEach((upload, box) -> box.setDisable(!uploadService.hasUpload(calls, upload)));
    }

    public void handleSendButtonAction() {
        // The uploads are read before the dialog closes, and the same list goes to every ticked
        // account.
        List<UploadType> uploads = getSelectedUploads();
        close();
        accountBoxes.forEach((type, box) -> {
            if (box.isSelected()) {
                listener.forward(type, calls, uploads);
            }
        });
    }

    public void handleCloseButtonAction() {
        close();
    }
}
