/*
 * Edits a call's video frame by frame. setCall reads the frame count and rate with JCodec, and the
 * slider picks a frame that showFrame decodes on each move. The title and image dialogs add Edit
 * records anchored at that frame. Saving copies the list, and in the background write decodes
 * every frame in order. It draws the edits onto the frames or inserts title cards between them,
 * and hands the frames and the call's audio to the MP4 writer. The result is then moved over the
 * call's file. The edits list and the changed flag are shared with the FX thread, and setCall must
 * run before the slider or save are used.
 */
package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.service.CallService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.scale.AWTUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller of the video editor window of a call: shows a frame of the call's video, adds titles
 * and images from the current frame and writes the edited MP4 in place of the call's video.
 */
@Component
public class EditVideoController extends AbstractEditorController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(EditVideoController.class);

    @FXML
    private ToolBar headerBar;

    @FXML
    private Label titleLabel;

    @FXML
    private ImageView frameView;

    @FXML
    private Slider positionSlider;

    @FXML
    private Label editsLabel;

    @FXML
    private Button saveButton;

    @Autowired
    private CallService callService;

    private Call call;

    private int frames;

    private double fps;

    /**
     * Titles and images to apply, in the order they were added.
     */
    private final List<Edit> edits = new ArrayList<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        // Every move of the slider reopens the file and decodes the chosen frame.
        positionSlider.valueProperty().addListener((observable, oldValue, newValue) -> showFrame());
        saveButton.disableProperty().bind(changed.not());
    }

    public void setCall(Call call) {
        this.call = call;
        titleLabel.setText(call.getTitle());
        try (SeekableByteChannel channel = NIOUtils.readableChannel(call.getFile())) {
            DemuxerTrackMeta meta = FrameGrab.createFrameGrab(channel).getVideoTrack().getMeta();
            frames = meta.getTotalFrames();
            // The rate is frames per second of the track's duration, at least 1: 750 frames over
            // 30 seconds give 25. If reading fails, frames and fps keep their previous values.
            fps = Math.max(1, frames / meta.getTotalDuration());
        } catch (IOException | JCodecException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // The slider runs from frame 0 to the last frame, or stays at 0 when there are no frames.
        positionSlider.setMax(Math.max(0, frames - 1));
        showFrame();
    }

    public void handleTitlesButtonAction() {
        // Titles in overlay mode are added without a duration, so they last to the end of the
        // video.
        stageFactory.getEditTitlesDialog(getWindow(), frameView.getImage(),
                (imagePath, mode, duration, position) -> add(imagePath, mode,
                        mode.equals(EditVideoTitlesDialogController.TEXT_MODE_OVERLAY) ? null : duration, position)).getStage().show();
    }

    public void handleAddImageButtonAction() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG, JPG", "*.png", "*.jpg", "*.jpeg"));
        File image = chooser.showOpenDialog(getWindow());
        if (image != null) {
            addImage(image);
        }
    }

    void addImage(File image) {
        // Images are always added as overlays, with the duration chosen in the dialog.
        stageFactory.getAddImageDialog(getWindow(), image.getPath(),
                (imagePath, duration, position) -> add(imagePath, EditVideoTitlesDialogController.TEXT_MODE_OVERLAY, duration, position))
                .getStage().show();
    }

    public void handleStepsButtonAction() {
        stageFactory.getStepsDialog(getWindow()).getStage().show();
    }

    /**
     * Writes the edited video in the background, then puts it in place of the call's video and
     * saves the call.
     */
    @Override
    public void handleSaveButtonAction() {
        changed.set(false);
        // Only this copy is written and later removed from the list, so edits added while saving
        // stay for the next save.
        final List<Edit> saved = new ArrayList<>(edits);
        setTimeout(() -> {
            try {
                // The temporary file is made in the call's folder, so the move replaces the video
                // within one folder.
                File video = File.createTempFile("video-", ".mp4", call.getFile().getParentFile());
                long written = write(saved, video);
                Files.move(video.toPath(), call.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The writer returns milliseconds and the length is stored in whole seconds, so
                // 65400 ms gives 65.
                call.setLength(written / 1000);
                callService.saveOrUpdate(call);
                Platform.runLater(() -> {
                    edits.removeAll(saved);
                    editsLabel.setText("");
                    // Reloading reads the new file's frame count and rate, since inserted titles
                    // change them.
                    setCall(call);
                });
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                Platform.runLater(() -> changed.set(true));
            }
        }, 0);
    }

    /**
     * Laid over the frames from the current one for the duration, or with none (titles in OVERLAY
     * mode) to the end. INSERT puts the titles on black frames before the current frame for their
     * duration; STAND_ALONE shows them on black in place of the video's frames for their duration.
     */
    private void add(String imagePath, String mode, Integer duration, Point position) {
        try {
            Edit edit = new Edit();
            edit.image = ImageIO.read(new File(imagePath));
            edit.mode = mode;
            edit.frame = (int) positionSlider.getValue();
            // A duration in seconds becomes a frame count at the video's rate: 3 seconds at 25 fps
            // give 75 frames. No duration gives Integer.MAX_VALUE, so the edit never ends.
            edit.frames = duration == null ? Integer.MAX_VALUE : (int) Math.round(duration * fps);
            edit.position = position;
            edits.add(edit);
            changed.set(true);
            // The label shows how many edits wait to be saved.
            editsLabel.setText(messageSource.getMessage("editor.video.edits", edits.size()));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Keeps the frames' times and the call's audio; inserted titles delay both.
     *
     * @return the length written in milliseconds
     */
    private long write(List<Edit> edits, File video) throws IOException, JCodecException {
        // Total milliseconds added by the title cards inserted so far; every later frame is
        // written that much later.
        long shift = 0;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(call.getFile())) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            MediaProcessor.Mp4Writer mp4 = new MediaProcessor.Mp4Writer(video);
            // Frames are read strictly in order, one per loop, so i matches the frame numbers the
            // slider and the edits use.
            for (int i = 0; i < frames; i++) {
                PictureWithMetadata picture = grab.getNativeFrameWithMetadata();
                // The frame's time in milliseconds, from its timestamp in seconds.
                long at = Math.round(picture.getTimestamp() * 1000);
                BufferedImage frame = AWTUtil.toBufferedImage(picture.getPicture());
                for (Edit edit : edits) {
                    if (edit.mode.equals(EditVideoTitlesDialogController.TEXT_MODE_INSERT) && edit.frame == i) {
                        // A title card is a new image the size of the frame, filled black with the
                        // title drawn on it.
                        BufferedImage card = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                        draw(card, edit, true);
                        for (int j = 0; j < edit.frames; j++) {
                            // j * 1000 is an int before the division by fps: at 25 fps the cards
                            // are 40 ms apart, starting at the current frame's shifted time.
                            mp4.addFrame(card, at + shift + Math.round(j * 1000 / fps));
                        }
                        // A 75-frame card at 25 fps adds 3000 ms to the shift.
                        shift += Math.round(edit.frames * 1000 / fps);
                        // The writer gets the frame's time and the whole shift so far.
                        mp4.delayAudio(at, shift);
                    }
                }
                for (Edit edit : edits) {
                    // Each edit's start is subtracted from i only after checking that i has
                    // reached it, so an edit lasting Integer.MAX_VALUE frames cannot overflow.
                    // When several edits are active, later ones are drawn on top.
                    if (!edit.mode.equals(EditVideoTitlesDialogController.TEXT_MODE_INSERT) && i >= edit.frame && i - edit.frame < edit.frames) {
                        draw(frame, edit, edit.mode.equals(EditVideoTitlesDialogController.TEXT_MODE_STAND_ALONE));
                    }
                }
                // The frame is written after any cards inserted before it.
                mp4.addFrame(frame, at + shift);
            }
            // The end is the source's duration plus every inserted card, in milliseconds.
            long end = Math.round(grab.getVideoTrack().getMeta().getTotalDuration() * 1000) + shift;
            mp4.finish(end, callService.getAudio(call));
            return end;
        }
    }

    private void draw(BufferedImage frame, Edit edit, boolean black) {
        Graphics2D graphics = frame.createGraphics();
        // Stand-alone titles and inserted cards clear the frame to black first; overlays keep the
        // picture under the image.
        if (black) {
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        }
        // The image's top left corner goes at the chosen position, and the image is drawn at its
        // own size.
        graphics.drawImage(edit.image, edit.position.getX(), edit.position.getY(), null);
        graphics.dispose();
    }

    private void showFrame() {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(call.getFile())) {
            // A new channel and grabber are made on every call and closed afterwards, so no
            // decoder stays open between slider moves.
            BufferedImage frame = AWTUtil.toBufferedImage(FrameGrab.createFrameGrab(channel)
                    .seekToFramePrecise((int) positionSlider.getValue()).getNativeFrame());
            frameView.setImage(SwingFXUtils.toFXImage(frame, null));
        } catch (IOException | JCodecException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * An image laid over or between the video's frames.
     */
    private static class Edit {
        private BufferedImage image;
        private String mode;
        /**
         * Index of the frame at which the edit begins.
         */
        private int frame;
        /**
         * How many frames the edit lasts, or Integer.MAX_VALUE for no end.
         */
        private int frames;
        private Point position;
    }
}
