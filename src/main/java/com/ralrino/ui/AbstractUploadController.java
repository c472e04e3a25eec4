/*
 * Base of the upload dialogs. initialize lets the header bar drag the window and maps each upload
 * type to its check box, and subclasses read the user's choice through getSelectedUploads.
 */
package com.ralrino.ui;

import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.UploadType;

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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A dialog that asks which parts of the calls to upload: video, audio, chat and snapshots.
 */
public abstract class AbstractUploadController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;
    @FXML
    private CheckBox videoBox;
    @FXML
    private CheckBox audioBox;
    @FXML
    private CheckBox chatBox;
    @FXML
    private CheckBox snapBox;

    @Autowired
    protected AccountServiceResolver serviceResolver;
    @Autowired
    protected UploadService uploadService;

    protected Map<UploadType, CheckBox> uploadBoxes;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        // A LinkedHashMap keeps the order video, audio, text, snapshot, which is the order
        // getSelectedUploads returns.
        uploadBoxes = new LinkedHashMap<>();
        uploadBoxes.put(UploadType.VIDEO, videoBox);
        uploadBoxes.put(UploadType.AUDIO, audioBox);
        uploadBoxes.put(UploadType.TEXT, chatBox);
        uploadBoxes.put(UploadType.SNAPSHOT, snapBox);
    }

    /**
     * The ticked types that are not disabled.
     */
    protected List<UploadType> getSelectedUploads() {
        // A ticked box that is disabled does not count: with video ticked but disabled and audio
        // ticked, the result is [AUDIO]. Before initialize runs, uploadBoxes is null.
        return uploadBoxes.keySet().stream()
                .filter(upload -> uploadBoxes.get(upload).isSelected() && !uploadBoxes.get(upload).isDisabled())
                .collect(Collectors.toList());
    }
}
