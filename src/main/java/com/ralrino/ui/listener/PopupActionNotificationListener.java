package com.ralrino.ui.listener;

/**
 * Told when an action was chosen in a popup, so that the popup can hide.
 */
@FunctionalInterface
public interface PopupActionNotificationListener {
    void notifyAction();
}
