/*
 * Within 6 pixels of the scene's right or bottom edge the cursor becomes a resize cursor. A press
 * records the start point, and a drag resizes the stage from there, never below its minimum size.
 */
package com.ralrino.ui;

import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets the user resize an undecorated stage by dragging its right edge, bottom edge or bottom
 * right corner.
 */
public class ResizeController {
    private static final double BORDER = 6;

    public static void addResizeListener(Stage stage) {
        Scene scene = stage.getScene();
        // screen x and y, width and height when the drag starts
        double[] start = new double[4];
        // The cursor is chosen only on moves, so a drag keeps the edge found before the press.
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, event -> scene.setCursor(getCursor(scene, event)));
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            start[0] = event.getScreenX();
            start[1] = event.getScreenY();
            start[2] = stage.getWidth();
            start[3] = stage.getHeight();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            Cursor cursor = scene.getCursor();
            if (cursor == Cursor.E_RESIZE || cursor == Cursor.SE_RESIZE) {
                // Width grows by the distance dragged: 800 wide, pressed at screen x 1000 and
                // dragged to 1050, gives 850.
                stage.setWidth(Math.max(stage.getMinWidth(), start[2] + event.getScreenX() - start[0]));
            }
            if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE) {
                stage.setHeight(Math.max(stage.getMinHeight(), start[3] + event.getScreenY() - start[1]));
            }
            if (cursor != null && cursor != Cursor.DEFAULT) {
                // Event filters run before the nodes' handlers, so consuming a resizing drag keeps
                // the nodes under the pointer from also acting on it.
                event.consume();
            }
        });
    }

    private static Cursor getCursor(Scene scene, MouseEvent event) {
        boolean right = event.getSceneX() > scene.getWidth() - BORDER;
        boolean bottom = event.getSceneY() > scene.getHeight() - BORDER;
        if (right && bottom) {
            return Cursor.SE_RESIZE;
        }
        return right ? Cursor.E_RESIZE : bottom ? Cursor.S_RESIZE : Cursor.DEFAULT;
    }
}
