package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ForwardListener;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends the selected calls to the ticked accounts with the ticked upload types (the dark theme's
 * counterpart of the share popup).
 */
@Component
public class ForwardController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;
    @FXML
    private VBox accountsBox;
    @FXML
    private CheckBox videoBox;
    @FXML
    private CheckBox audioBox;
    @FXML
    private CheckBox chatBox;
    @FXML
    private CheckBox snapBox;

    @Autowired
    private AccountServiceResolver serviceResolver;
    @Autowired
    private UploadService uploadService;

    private final Map<AccountType, CheckBox> accountBoxes = new LinkedHashMap<>();
    private Map<UploadType, CheckBox> uploadBoxes;
    private ForwardListener listener;
    private List<Call> calls;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        uploadBoxes = new LinkedHashMap<>();
        uploadBoxes.put(UploadType.VIDEO, videoBox);
        uploadBoxes.put(UploadType.AUDIO, audioBox);
        uploadBoxes.put(UploadType.TEXT, chatBox);
        uploadBoxes.put(UploadType.SNAPSHOT, snapBox);
        for (AccountService service : serviceResolver.getServices()) {
            CheckBox box = new CheckBox();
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
        uploadBoxes.forEach((upload, box) -> box.setDisable(!uploadService.hasUpload(calls, upload)));
    }

    public void handleSendButtonAction() {
        List<UploadType> uploads = uploadBoxes.keySet().stream()
                .filter(upload -> uploadBoxes.get(upload).isSelected() && !uploadBoxes.get(upload).isDisabled())
                .collect(Collectors.toList());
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
