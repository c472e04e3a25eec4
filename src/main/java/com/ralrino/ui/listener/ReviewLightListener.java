/*
 * Receives a call and the screen bounds of the button that asked.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

import javafx.geometry.Bounds;

public interface ReviewLightListener {
    void review(Bounds buttonPosition, Call call);
}
