package com.ralrino.ui.listener;

public interface QuitListener {
    /**
     * Called before the program ends; the listener runs the action when quitting may go on.
     */
    boolean onQuit(Runnable action);
}
