/*
 * Controller for the small popup recording window. It extends RecorderController, so
 * super.initialize wires the recording buttons, and this class adds dragging, a status line and a
 * minimize toggle. The status label is shown only while recording and follows the recorder's
 * status message. Drag ends save the window position under the "popup-position-width" and
 * "popup-position-height" keys, which hold X and Y, and setPosition reads them back to place the
 * stage.
 */
package com.ralrino.ui;

import com.ralrino.record.Recorder;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PopupWindowController extends RecorderController implements Initializable {
    @FXML
    private Pane rootPane;

    @FXML
    private Button minimizeButton;

    @FXML
    private VBox popupPanel;

    @FXML
    private HBox buttonsBox;

    @FXML
    private Label statusLabel;

    @FXML
    private HBox headerBar;

    @Autowired
    private Recorder recorder;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        setDraggable(headerBar);
        setDraggable(popupPanel);

        statusLabel.visibleProperty().bind(recorder.startedProperty());
        statusLabel.managedProperty().bind(statusLabel.visibleProperty());

        statusLabel.setText(recorder.statusMessageProperty().getValue());

        // Updates go through Platform.runLater, so the label is always changed on the JavaFX
        // application thread, whichever thread raises the change.
        recorder.statusMessageProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> statusLabel.setText(newValue)));

        popupPanel.setLayoutX(20);
        popupPanel.setLayoutY(20);

        rootPane.prefHeightProperty().bind(popupPanel.prefHeightProperty());
        rootPane.prefWidthProperty().bind(popupPanel.prefWidthProperty());

        // This pins the button to the header's right edge. With a panel x of 20, a header width of
        // 300 and a button width of 24, x is 20 + 300 − 24 − 5 = 291.
        minimizeButton.layoutXProperty().bind(popupPanel.layoutXProperty().add(headerBar.widthProperty()).subtract(minimizeButton.widthProperty()).subtract(5));
        // Uses a fixed copy of layoutY (20) rather than the live property. With a button height of
        // 24, y is 20 − 12 + 5 = 13, so the button overlaps the panel's top edge.
        minimizeButton.layoutYProperty().bind(new SimpleDoubleProperty(popupPanel.getLayoutY()).subtract(minimizeButton.heightProperty().divide(2)).add(5));

    }


    @Override
    protected void onDragEnd(Node node, MouseEvent event) {
        Window stage = node.getScene().getWindow();
        if (stage != null) {
            String positionSettingsX = settingService.getSettingValue("popup-position-width");
            String positionSettingsY = settingService.getSettingValue("popup-position-height");
            // The dropped position is the pointer's screen coordinate plus the drag offset. A
            // value is written only when the key already exists and differs, so keys with no
            // stored value stay unset.
            if (positionSettingsX != null && Double.valueOf(positionSettingsX) != (event.getScreenX() + getxOffset())) {
                settingService.setSetting("popup-position-width", Double.valueOf(event.getScreenX() + getxOffset()));
            }
            if (positionSettingsY != null && Double.valueOf(positionSettingsY) != (event.getScreenY() + getyOffset())) {
                settingService.setSetting("popup-position-height", Double.valueOf(event.getScreenY() + getyOffset()));
            }
        }
    }


    public void setPosition(Stage stage) {

        Screen first = Screen.getScreens().get(0);
        Screen last = Screen.getScreens().get(Screen.getScreens().size() - 1);
        Rectangle2D firstScreenBounds = first.getVisualBounds();
        Rectangle2D lastScreenBounds = last.getVisualBounds();

        // The default places the stage 10 px in from the bottom-right of the first screen's visual
        // bounds.
        double positionX = firstScreenBounds.getWidth() - stage.getWidth() - 10;
        double positionY = (firstScreenBounds.getHeight()) - stage.getHeight() - 10;

        String positionSettingsX = settingService.getSettingValue("popup-position-width");
        String positionSettingsY = settingService.getSettingValue("popup-position-height");

        // Both keys must be present, and saved X must lie left of the last screen's maxX. For
        // example, with maxX 3840, a saved X of 2000 is used. Saved Y is used only if it lies
        // above that screen's maxY, and otherwise the default Y is kept.
        if (positionSettingsX != null && positionSettingsY != null && lastScreenBounds.getMaxX() - Double.valueOf(positionSettingsX) > 0) {
            positionX = Double.valueOf(positionSettingsX);
            positionY = (lastScreenBounds.getMaxY() - Double.valueOf(positionSettingsY)) > 0 ? Double.valueOf(positionSettingsY) : positionY;
        }

        stage.setX(positionX);
        stage.setY(positionY);
        stage.toFront();

    }

    public void handleMinimizeButton() {
        getStage().setIconified(!getStage().isIconified());
    }
}
