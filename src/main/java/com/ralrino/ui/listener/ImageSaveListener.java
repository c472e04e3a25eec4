package com.ralrino.ui.listener;

public interface ImageSaveListener {
    void onSave(String imagePath);
}
