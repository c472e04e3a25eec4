package com.ralrino.ui.listener;

import com.ralrino.media.editor.tool.Point;

public interface TitlesSaveListener {
    /**
     * @param mode one of OVERLAY, INSERT, STAND_ALONE
     * @param position top left corner of the titles in frame pixels
     */
    void onSave(String imagePath, String mode, Integer duration, Point position);
}
