package com.ralrino.ui.listener;

import com.ralrino.media.editor.tool.Point;

public interface ImageSaveListener {
    /**
     * @param duration seconds the image is shown, from the current frame
     * @param position top left corner of the image in frame pixels
     */
    void onSave(String imagePath, Integer duration, Point position);
}
