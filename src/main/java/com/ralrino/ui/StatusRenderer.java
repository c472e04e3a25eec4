package com.ralrino.ui;

import com.ralrino.service.StatusService;

import java.util.List;

/**
 * Shows the current status messages, for example in the main window's footer.
 */
public interface StatusRenderer {
    void onRenderMessages(List<StatusService.Message> messages);
}
