package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the audio and video editor windows: it knows whether there are unsaved edits and asks
 * about them before the window closes.
 */
public abstract class AbstractEditorController extends AbstractController {

    @Autowired
    protected StageFactory stageFactory;

    @Autowired
    protected ButtonFactory buttonFactory;

    @Autowired
    protected LocaleMessageSource messageSource;

    /**
     * True while there are edits not yet saved.
     */
    protected final BooleanProperty changed = new SimpleBooleanProperty();

    public abstract void handleSaveButtonAction();

    public void handleCloseButtonAction() {
        close();
    }

    /**
     * With unsaved edits it asks first: Yes saves them, No drops them; either closes the window.
     */
    @Override
    public void close() {
        if (!changed.get()) {
            super.close();
            return;
        }
        Button no = buttonFactory.getButton(messageSource.getMessage("button.no"));
        DialogController dialog = stageFactory.getConfirmDialog(getWindow(), messageSource.getMessage("editor.save.confirm"),
                null, () -> {
                    handleSaveButtonAction();
                    super.close();
                }, buttonFactory.getButton(messageSource.getMessage("button.yes"), true), no);
        no.setOnAction(event -> {
            dialog.close();
            super.close();
        });
        showDialog(dialog);
    }
}
