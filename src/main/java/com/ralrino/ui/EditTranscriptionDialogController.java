package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.tools.HtmlCleaner;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shows the transcription of a call as plain text and saves it when edited.
 */
@Component
public class EditTranscriptionDialogController extends AbstractController implements Initializable {

    @FXML
    private ToolBar headerBar;

    @FXML
    private TextArea transcriptionArea;

    @Autowired
    private CallService callService;

    private Call call;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
    }

    /**
     * The stored transcription may be HTML with its lines ended by new lines; the text keeps them.
     */
    public void setCall(Call call) {
        this.call = call;
        transcriptionArea.setText(HtmlCleaner.clean(StringUtils.replace(call.getTranscription(), "\n", "<br/>")));
    }

    /**
     * Blank text removes the transcription.
     */
    public void handleSaveButtonAction() throws SQLException {
        call.setTranscription(StringUtils.trimToNull(transcriptionArea.getText()));
        callService.saveOrUpdate(call);
        close();
    }

    public void handleCloseButtonAction() {
        close();
    }
}
