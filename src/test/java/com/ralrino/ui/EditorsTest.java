/*
 * Tests the audio editor, the video editor and a custom external video editor on recordings
 * created in the library. The media is made in the test itself: a sine tone as WAV encoded to the
 * call's MP3 with jump3r, and a blue MP4 built with MediaProcessor.Mp4Writer. After editing, the
 * audio is decoded with jump3r and video frames are read back with jcodec, with colours compared
 * within a tolerance. A temporary pro licence is set once before all tests. find searches from the
 * newest window back, so it hits the dialog a step has just opened.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.LicenseType;
import com.ralrino.media.MediaProcessor;
import com.ralrino.media.Metadata;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;

import de.sciss.jump3r.Main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.jcodec.api.FrameGrab;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audio and video editors and the custom video editor, opened on a recording in the library
 * with a pro licence.
 */
class EditorsTest extends FxTestSupport {

    /**
     * Sample rate in Hz of the generated mono 16-bit tone.
     */
    private static final int RATE = 8000;

    @BeforeAll
    static void proLicence() {
        bean(LicenseService.class).setTemporaryLicenseType(LicenseType.PRO);
    }

    @Test
    void audioEditorCutsTheSelectionAndSavesItOnClose() throws Exception {
        Call call = bean(CallService.class).create(RecordType.Audio, ConversationType.SKYPE);
        File wave = File.createTempFile("tone", ".wav");
        // 4 s of 16-bit mono audio: 8000 × 4 samples of 2 bytes each, 64000 bytes.
        byte[] pcm = new byte[RATE * 4 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The phase advances 0.3 radians per sample and the amplitude of 10000 fits in a
            // short.
            short sample = (short) (Math.sin(i * 0.3) * 10000);
            // Low byte first, as the little-endian format below declares.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        // The stream length is given in frames: 32000 frames, which is 4 s.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(RATE, 16, 1, true, false), RATE * 4),
                AudioFileFormat.Type.WAVE, wave);
        // jump3r's command-line entry point encodes the WAV to MP3 at the call's file path.
        new Main().run(new String[]{"--silent", wave.getPath(), call.getFile().getPath()});
        // The stored length in seconds matches the 4 s tone, so the cut below must bring it to 2.
        call.setLength(4);
        bean(CallService.class).saveOrUpdate(call);

        Stage owner = fx(() -> new Stage());
        fx(() -> {
            owner.show();
            EditCallDialogController edit = bean(StageFactory.class).getEditDialog(owner, call, null);
            edit.getStage().show();
            ((Button) find("#editAudioButton")).fire();
        });
        Canvas view = fx(() -> (Canvas) find("#waveView"));
        fx(() -> {
            // Dragging from the left edge to half the width selects the first half of the wave, 2
            // of the 4 seconds.
            mouse(view, MouseEvent.MOUSE_PRESSED, 0, 10);
            mouse(view, MouseEvent.MOUSE_DRAGGED, view.getWidth() / 2, 10);
            ((Button) find("#cutButton")).fire();
            Window editor = view.getScene().getWindow();
            // A close request with an unsaved cut leaves the editor open; firing the primary
            // button in the newest window then closes it, which saves.
            editor.fireEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSE_REQUEST));
            assertTrue(editor.isShowing());
            ((Button) find(".primary")).fire();
            assertFalse(editor.isShowing());
        });
        assertTrue(await(() -> call.isEdited()));
        // 4 s minus the 2 s cut leaves 2 s, on the in-memory call and on the one read back from
        // the service.
        assertEquals(2, call.getLength());
        assertEquals(2, bean(CallService.class).getCall(call.getId()).getLength());
        File decoded = File.createTempFile("cut", ".wav");
        new Main().run(new String[]{"--silent", "--decode", call.getFile().getPath(), decoded.getPath()});
        // Decoded, 2 s is 16000 frames; encoding may add or drop up to RATE / 10, which is 800
        // frames.
        assertEquals(RATE * 2, AudioSystem.getAudioInputStream(decoded).getFrameLength(), RATE / 10);
        hideWindows();
    }

    @Test
    void videoEditorWritesTitlesAndImageAtTheirPositions() throws Exception {
        Call call = videoCall();
        File red = File.createTempFile("red", ".png");
        // A solid red 40 by 40 image to place on the video.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        fill(image, Color.RED);
        ImageIO.write(image, "png", red);

        EditVideoController editor = fx(() -> bean(StageFactory.class).getEditVideoWindow(null, call));
        addTitles(editor, "#overlayButton");
        fx(() -> editor.addImage(red));
        // The image is placed at (20, 300), so it covers x 20 to 60 and y 300 to 340; the primary
        // button confirms the placement.
        fx(() -> {
            ((Spinner<Integer>) find("#xField")).getValueFactory().setValue(20);
            ((Spinner<Integer>) find("#yField")).getValueFactory().setValue(300);
            ((Button) find(".primary")).fire();
        });
        // The titles and the image count as two pending changes.
        assertEquals("2 change(s) to save", fx(() -> ((Label) find("#editsLabel")).getText()));
        fx(() -> editor.handleSaveButtonAction());
        assertTrue(await(() -> call.isEdited()));
        // The label is cleared once saving has finished.
        assertTrue(await(() -> ((Label) find("#editsLabel")).getText().isEmpty()));
        // The overlay edits keep exactly one audio track.
        assertEquals(1, MP4Util.parseMovie(call.getFile()).getAudioTracks().size());
        // Overlays do not change the length: still about 1000 ms, within 200.
        assertEquals(1000, Metadata.getDuration(call.getFile(), 0, null), 200);

        // Frame 2 of the 5 lies within the titles' and the image's time.
        BufferedImage frame = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(call.getFile(), 2));
        // (40, 320) lies inside the image's area from (20, 300) to (60, 340), so it must be red.
        assertColor(Color.RED, frame.getRGB(40, 320));
        // This point is expected to be white from the titles' background.
        assertColor(Color.WHITE, frame.getRGB(300, 200));
        // Near the top right corner, outside the titles and the image, the video stays blue.
        assertColor(Color.BLUE, frame.getRGB(450, 30));
        hideWindows();
    }

    @Test
    void insertedTitlesLengthenTheVideoOnBlack() throws Exception {
        Call call = videoCall();
        EditVideoController editor = fx(() -> bean(StageFactory.class).getEditVideoWindow(null, call));
        addTitles(editor, "#insertButton");
        fx(() -> editor.handleSaveButtonAction());
        assertTrue(await(() -> call.isEdited()));

        // Inserted titles add 1 s to the 1 s video, giving 2.
        assertEquals(2, call.getLength());
        // Frame 4 shows the title card, white at the text and black around it, and frame 5 the
        // blue video again, so the card is placed before the recorded frames.
        BufferedImage card = AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(call.getFile(), 4));
        assertColor(Color.WHITE, card.getRGB(300, 200));
        assertColor(Color.BLACK, card.getRGB(450, 30));
        assertColor(Color.BLUE, AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(call.getFile(), 5)).getRGB(450, 30));
        hideWindows();
    }

    /** A 1 s blue video of 5 frames with the call's MP3 as its audio, as recorded, in the library. */
    private static Call videoCall() throws Exception {
        // The MP3 must exist at the call's audio path before the MP4 is finished with it as its
        // audio.
        Call call = bean(CallService.class).create(RecordType.Video, ConversationType.SKYPE);
        writeMp3(bean(CallService.class).getAudio(call));
        MediaProcessor.Mp4Writer mp4 = new MediaProcessor.Mp4Writer(call.getFile());
        BufferedImage blue = new BufferedImage(480, 360, BufferedImage.TYPE_3BYTE_BGR);
        fill(blue, Color.BLUE);
        for (int i = 0; i < 5; i++) {
            // Five frames, 200 ms apart, at 0, 200, 400, 600 and 800 ms.
            mp4.addFrame(blue, i * 200);
        }
        // Closes the video at 1000 ms and muxes in the call's MP3.
        mp4.finish(1000, bean(CallService.class).getAudio(call));
        bean(CallService.class).saveOrUpdate(call);
        return call;
    }

    /** Opens the editor and adds titles of 1 s at (75, 75) in this mode through the titles dialog. */
    private static void addTitles(EditVideoController editor, String mode) throws Exception {
        fx(() -> {
            editor.getStage().show();
            editor.handleTitlesButtonAction();
        });
        // The movable frame of the titles in the titles dialog.
        Pane border = fx(() -> (Pane) find("#stretchableBorder"));
        fx(() -> {
            ((RadioButton) find(mode)).fire();
            ((TextField) find("#duration")).setText("1");
            ((HTMLEditor) find("#titlesEditor")).setHtmlText("<body style='background:#ffffff'>Hello</body>");
        });
        // Starting from -1 forces one pass; the loop ends when two reads 500 ms apart give the
        // same position, so the drag starts from the settled layout.
        double[] place = {-1, -1};
        while (place[0] != fx(border::getLayoutX) || place[1] != fx(border::getLayoutY)) {
            place[0] = fx(border::getLayoutX);
            place[1] = fx(border::getLayoutY);
            Thread.sleep(500);
        }
        fx(() -> {
            mouse(border, MouseEvent.MOUSE_PRESSED, 2, 2);
            // The drag target is computed from the settled position, so the frame's end place does
            // not depend on where the layout first put it.
            mouse(border, MouseEvent.MOUSE_DRAGGED, 127 - place[0], 127 - place[1]);
            mouse(border, MouseEvent.MOUSE_RELEASED, 127 - place[0], 127 - place[1]);
            // a second press adds the titles no second time
            ((Button) find("#saveButton")).fire();
            ((Button) find("#saveButton")).fire();
        });
        // The titles dialog closes after its save, so the test waits for its window to hide.
        assertTrue(await(() -> !border.getScene().getWindow().isShowing()));
    }

    @Test
    void customEditorIsRunWithTheMediaFile() throws Exception {
        Call call = bean(CallService.class).create(RecordType.Video, ConversationType.SKYPE);
        // A single byte is enough, because the script only receives the path and never reads the
        // file.
        Files.write(call.getFile().toPath(), new byte[1]);
        call.setLength(5);
        File argument = File.createTempFile("argument", ".txt");
        File script = File.createTempFile("editor", ".sh");
        // The script writes its first argument to the argument file.
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > " + argument + "\n");
        script.setExecutable(true);
        bean(SettingService.class).setCustomVideoEditor(script.getPath());

        Stage owner = fx(() -> new Stage());
        fx(() -> {
            owner.show();
            EditCallDialogController edit = bean(StageFactory.class).getEditDialog(owner, call, null);
            edit.getStage().show();
            ((Button) find("#editVideoButton")).fire();
            ((Button) find(".primary")).fire();
        });
        // The external program runs on its own, so the test waits until it has written the path.
        assertTrue(await(() -> argument.length() > 0));
        // The canonical path is compared, and trim drops the newline that echo adds.
        assertEquals(call.getFile().getCanonicalPath(), Files.readString(argument.toPath()).trim());
        hideWindows();
    }

    /** The node in the newest window that has it; on the FX thread. */
    private static Node find(String selector) {
        // Walks the window list from the end, treating the last window as the newest; returns null
        // if no window has the selector.
        for (int i = Window.getWindows().size() - 1; i >= 0; i--) {
            Node node = Window.getWindows().get(i).getScene().lookup(selector);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** A mouse event at this place in the node. */
    private static void mouse(Node node, EventType<MouseEvent> type, double x, double y) {
        // Converts the node-local point to scene coordinates, used for both the scene and the
        // screen position, and fires a primary-button event straight at the node with the primary
        // button marked as down.
        Point2D at = node.localToScene(x, y);
        Event.fireEvent(node, new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    private static void fill(BufferedImage image, Color color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
    }

    /** Equal within the loss of video coding. */
    private static void assertColor(Color expected, int rgb) {
        Color actual = new Color(rgb);
        // The summed difference of the three channels must stay under 90; for example, red
        // compared with (230, 20, 10) differs by 25 + 20 + 10 = 55 and passes.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) + Math.abs(expected.getGreen() - actual.getGreen())
                + Math.abs(expected.getBlue() - actual.getBlue()) < 90, expected + " != " + actual);
    }
}
