/*
 * Edits a call's audio as raw PCM held in memory. setCall decodes the call's audio file to a
 * temporary WAV with jump3r and keeps its format and frames. The mouse sets a selection as
 * fractions of the canvas width, a cut removes those frames, and play writes the current frames to
 * a WAV for a MediaPlayer. Save encodes the frames back in the background. Samples, the peaks
 * cache and the selection are shared state: every change to samples clears peaks so draw rebuilds
 * them. setCall must run before any other action, since every method reads format and samples.
 */
package com.ralrino.ui;

import com.ralrino.dao.Call;
import com.ralrino.service.CallService;

import de.sciss.jump3r.Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller of the audio editor window of a call: shows the call's audio as a wave, plays it, cuts
 * the span selected with the mouse and saves the result as the call's MP3.
 */
@Component
public class EditAudioController extends AbstractEditorController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(EditAudioController.class);

    @FXML
    private ToolBar headerBar;

    @FXML
    private Label titleLabel;

    @FXML
    private Canvas waveView;

    @FXML
    private Button cutButton;

    @FXML
    private Button saveButton;

    @Autowired
    private CallService callService;

    private Call call;

    private AudioFormat format;

    /**
     * The edited audio as PCM frames.
     */
    private byte[] samples;

    /**
     * The loudest sample of each column of the wave view; null after the samples change.
     */
    private int[] peaks;

    /**
     * The selected span, as parts (0 to 1) of the wave view's width, in the order the mouse set them.
     */
    private double selectionStart;

    private double selectionEnd;

    private MediaPlayer player;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        // A press passes the same x twice, so the selection starts empty and the cut button is
        // disabled.
        waveView.setOnMousePressed(event -> select(event.getX(), event.getX()));
        // The stored start is passed back as pixels, so it keeps its fraction and only the end
        // follows the mouse.
        waveView.setOnMouseDragged(event -> select(selectionStart * waveView.getWidth(), event.getX()));
        // Save is enabled only while there are unsaved changes.
        saveButton.disableProperty().bind(changed.not());
    }

    public void setCall(Call call) {
        this.call = call;
        peaks = null;
        titleLabel.setText(call.getTitle());
        try {
            File wave = File.createTempFile("audio-", ".wav");
            // Decodes the call's audio file into the temporary WAV through jump3r's command-line
            // entry.
            new Main().run(new String[]{"--silent", "--decode", callService.getAudio(call).getPath(), wave.getPath()});
            try (AudioInputStream in = AudioSystem.getAudioInputStream(wave)) {
                format = in.getFormat();
                samples = in.readAllBytes();
            }
            wave.delete();
        } catch (IOException | UnsupportedAudioFileException e) {
            LOGGER.error(e.getMessage(), e);
            // With no samples and a 16-bit mono format (frame size 2), the wave draws flat, a cut
            // finds no span and getSeconds gives 0.
            samples = new byte[0];
            format = new AudioFormat(44100, 16, 1, true, false);
        }
        draw();
    }

    /**
     * Removes the selected span from the audio.
     */
    public void handleCutButtonAction() {
        // Both ends become whole frames before being multiplied by the frame size, so from and to
        // always fall on frame boundaries. With 1000 frames of 2 bytes and a selection from 0.5
        // back to 0.25, from is 500, to is 1000 and 1500 bytes remain.
        int frames = samples.length / format.getFrameSize();
        int from = (int) (Math.min(selectionStart, selectionEnd) * frames) * format.getFrameSize();
        int to = (int) (Math.max(selectionStart, selectionEnd) * frames) * format.getFrameSize();
        if (to > from) {
            byte[] cut = new byte[samples.length - (to - from)];
            System.arraycopy(samples, 0, cut, 0, from);
            System.arraycopy(samples, to, cut, from, samples.length - to);
            // A new array replaces samples rather than being edited in place, so a reference held
            // by a running save keeps its frames.
            samples = cut;
            peaks = null;
            changed.set(true);
        }
        // Clears the selection, which also disables the cut button and redraws.
        select(0, 0);
    }

    /**
     * Plays the edited audio from the start of the selection, or stops it when it plays.
     */
    public void handlePlayButtonAction() throws IOException {
        // A press while playing stops the player instead of starting again.
        if (player != null) {
            stop();
            return;
        }
        File wave = writeWave(samples);
        // The player reads the file while playing, so it is only removed when the program exits.
        wave.deleteOnExit();
        player = new MediaPlayer(new Media(wave.toURI().toString()));
        // The start is the earlier selection end as a share of the length: 0.3 of 10 seconds
        // starts at 3 seconds.
        player.setStartTime(Duration.seconds(Math.min(selectionStart, selectionEnd) * getSeconds(samples)));
        // Disposing the player at the end lets the next press play again.
        player.setOnEndOfMedia(this::stop);
        player.play();
    }

    /**
     * Encodes the edited audio into the call's MP3 in the background and saves the call.
     */
    @Override
    public void handleSaveButtonAction() {
        stop();
        // Save is disabled at once; if encoding fails, the flag is set back on the FX thread so
        // the user can retry.
        changed.set(false);
        // Cuts replace the samples array, so this reference keeps the audio as it is now while the
        // user goes on editing.
        final byte[] saved = samples;
        setTimeout(() -> {
            try {
                File wave = writeWave(saved);
                File audio = callService.getAudio(call);
                new Main().run(new String[]{"--silent", wave.getPath(), audio.getPath()});
                wave.delete();
                // The stored length is updated only when the encoded file is the call's own file,
                // rounded to whole seconds.
                if (audio.equals(call.getFile())) {
                    call.setLength(Math.round(getSeconds(saved)));
                }
                callService.saveOrUpdate(call);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                Platform.runLater(() -> changed.set(true));
            }
        }, 0);
    }

    @Override
    public void close() {
        stop();
        super.close();
    }

    private double getSeconds(byte[] pcm) {
        // Whole frames are counted before dividing by the rate: 88200 bytes of 2-byte frames at
        // 44100 frames per second give 1.0 second.
        return pcm.length / format.getFrameSize() / (double) format.getFrameRate();
    }

    private File writeWave(byte[] pcm) throws IOException {
        File wave = File.createTempFile("audio-", ".wav");
        // The stream length is given in frames, not bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize()),
                AudioFileFormat.Type.WAVE, wave);
        return wave;
    }

    private void stop() {
        if (player != null) {
            player.dispose();
            player = null;
        }
    }

    private void select(double startX, double endX) {
        // Fractions are clamped to 0..1, so dragging past either edge of the canvas stops at that
        // edge.
        selectionStart = Math.max(0, Math.min(1, startX / waveView.getWidth()));
        selectionEnd = Math.max(0, Math.min(1, endX / waveView.getWidth()));
        cutButton.setDisable(selectionStart == selectionEnd);
        draw();
    }

    /**
     * Draws the loudest sample of each column as a vertical line, the selection shaded over them.
     */
    private void draw() {
        GraphicsContext graphics = waveView.getGraphicsContext2D();
        double width = waveView.getWidth();
        double height = waveView.getHeight();
        graphics.setFill(Color.BLACK);
        graphics.fillRect(0, 0, width, height);
        graphics.setStroke(Color.LIMEGREEN);
        // Peaks are rebuilt after the samples change, or when the canvas width no longer matches
        // their count.
        if (peaks == null || peaks.length != (int) Math.ceil(width)) {
            peaks = getPeaks(width);
        }
        for (int x = 0; x < width; x++) {
            // A 16-bit peak reaches at most 32768, giving half the height above and below the
            // middle, which is the full canvas.
            double line = peaks[x] * height / 65536;
            graphics.strokeLine(x + 0.5, height / 2 - line, x + 0.5, height / 2 + line);
        }
        graphics.setFill(Color.color(1, 1, 1, 0.3));
        graphics.fillRect(Math.min(selectionStart, selectionEnd) * width, 0, Math.abs(selectionEnd - selectionStart) * width, height);
    }

    private int[] getPeaks(double width) {
        int frameSize = format.getFrameSize();
        int frames = samples.length / frameSize;
        int[] peaks = new int[(int) Math.ceil(width)];
        for (int x = 0; x < width; x++) {
            // Column x takes frames from x*frames/width up to but not including
            // (x+1)*frames/width. With 1000 frames over 400 pixels, column 0 takes frames 0 and 1
            // and column 1 takes frames 2 to 4. With fewer frames than pixels, some columns take
            // none and stay 0.
            for (int frame = (int) (x * frames / width); frame < (int) ((x + 1) * frames / width); frame++) {
                int i = frame * frameSize;
                // Reads the first 16-bit sample of each frame as signed, in the format's byte
                // order; the low byte is masked so its sign is not extended.
                int sample = format.isBigEndian() ? samples[i] << 8 | samples[i + 1] & 0xff : samples[i + 1] << 8 | samples[i] & 0xff;
                peaks[x] = Math.max(peaks[x], Math.abs(sample));
            }
        }
        return peaks;
    }
}
