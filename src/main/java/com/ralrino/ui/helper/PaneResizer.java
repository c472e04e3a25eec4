package com.ralrino.ui.helper;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

/**
 * Lets the user move a pane inside its container by dragging its edge, and resize it by dragging
 * its bottom-right corner. The inside of the pane keeps its own mouse handling.
 */
public final class PaneResizer {

    /**
     * Width of the band along the edge that moves or resizes the pane.
     */
    private static final double EDGE = 6;

    private static final double MIN_SIZE = 20;

    private PaneResizer() {
    }

    /**
     * Moving changes the pane's layoutX/layoutY, resizing its prefWidth/prefHeight.
     */
    public static void makeResizable(final Pane region, final Pane container) {
        // Mouse position, layout position and preferred size when the drag started.
        final double[] start = new double[6];
        final Cursor[] action = new Cursor[1];

        region.addEventFilter(MouseEvent.MOUSE_MOVED, event -> region.setCursor(getAction(region, event)));
        region.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            action[0] = getAction(region, event);
            if (action[0] != null) {
                start[0] = event.getSceneX();
                start[1] = event.getSceneY();
                start[2] = region.getLayoutX();
                start[3] = region.getLayoutY();
                start[4] = region.getPrefWidth();
                start[5] = region.getPrefHeight();
                event.consume();
            }
        });
        region.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (action[0] == null) {
                return;
            }
            double dx = event.getSceneX() - start[0];
            double dy = event.getSceneY() - start[1];
            if (action[0] == Cursor.SE_RESIZE) {
                region.setPrefWidth(limit(start[4] + dx, MIN_SIZE, container.getWidth() - region.getLayoutX()));
                region.setPrefHeight(limit(start[5] + dy, MIN_SIZE, container.getHeight() - region.getLayoutY()));
            } else {
                region.setLayoutX(limit(start[2] + dx, 0, container.getWidth() - region.getPrefWidth()));
                region.setLayoutY(limit(start[3] + dy, 0, container.getHeight() - region.getPrefHeight()));
            }
            event.consume();
        });
        region.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> {
            if (action[0] != null) {
                action[0] = null;
                event.consume();
            }
        });
    }

    /**
     * SE_RESIZE in the bottom-right corner, MOVE on the rest of the edge, null inside.
     */
    private static Cursor getAction(Pane region, MouseEvent event) {
        boolean right = event.getX() > region.getWidth() - EDGE;
        boolean bottom = event.getY() > region.getHeight() - EDGE;
        if (right && bottom) {
            return Cursor.SE_RESIZE;
        }
        if (right || bottom || event.getX() < EDGE || event.getY() < EDGE) {
            return Cursor.MOVE;
        }
        return null;
    }

    private static double limit(double value, double min, double max) {
        return Math.max(min, Math.min(value, max));
    }
}
