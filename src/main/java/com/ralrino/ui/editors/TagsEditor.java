package com.ralrino.ui.editors;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * One tag as a chip: a text field and a button beside it.
 */
public class TagsEditor extends HBox {

    private static final String GROUP_CLASS = "tags-editor";

    private static final String BUTTON_CLASS = "tags-editor-button";

    private final GridPane grid = new GridPane();

    private final TextField textField = new TextField();

    private final Button button = new Button();

    public TagsEditor() {
        grid.getStyleClass().add(getGroupClass());
        button.getStyleClass().add(getButtonClass());
        // The chip's own button removes it; an editor with another button class adds its text.
        button.setText(BUTTON_CLASS.equals(getButtonClass()) ? "×" : "+");
        grid.add(textField, 0, 0);
        grid.add(button, 1, 0);
        getChildren().add(grid);
    }

    public TextField getTextField() {
        return textField;
    }

    public GridPane getGrid() {
        return grid;
    }

    /**
     * @param handler called when the button is clicked
     */
    public void addMouseHandlers(EventHandler<MouseEvent> handler) {
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, handler);
    }

    /**
     * @param handler called for each character typed in the field
     */
    public void addKeyHandler(EventHandler<KeyEvent> handler) {
        textField.addEventHandler(KeyEvent.KEY_TYPED, handler);
    }

    public String getGroupClass() {
        return GROUP_CLASS;
    }

    public String getButtonClass() {
        return BUTTON_CLASS;
    }
}
