package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ShareListener;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.springframework.stereotype.Component;

/**
 * Asks which parts of the calls to upload to one account. Save hands the chosen upload types to
 * the listener; closing the dialog otherwise runs the close listener.
 */
@Component
public class ShareController extends AbstractUploadController {

    @FXML
    private Label titleLabel;

    private ShareListener onSave;
    private EventHandler<ActionEvent> closeListener;

    /**
     * Shows the service name and ticks the saved upload types (all supported ones when none are
     * saved). Types the service does not support are disabled.
     */
    public void setType(AccountType type) {
        AccountService service = serviceResolver.getService(type);
        List<UploadType> saved = settingService.getUploads(type, service.getSupportedUploads());
        titleLabel.textProperty().bind(service.serviceNameProperty());
        uploadBoxes.forEach((upload, box) -> {
            box.setDisable(!service.supports(upload));
            box.setSelected(!box.isDisabled() && saved.contains(upload));
        });
    }

    /**
     * Disables the types that none of the calls has.
     */
    public void setCalls(List<Call> calls) {
        uploadBoxes.forEach((upload, box) -> {
            if (!uploadService.hasUpload(calls, upload)) {
                box.setDisable(true);
                box.setSelected(false);
            }
        });
    }

    public void setOnSave(ShareListener onSave) {
        this.onSave = onSave;
    }

    public void setCloseListener(EventHandler<ActionEvent> closeListener) {
        this.closeListener = closeListener;
    }

    public void handleSaveButtonAction() {
        close();
        onSave.save(getSelectedUploads());
    }

    public void handleCloseButtonAction(ActionEvent event) {
        close();
        closeListener.handle(event);
    }
}
