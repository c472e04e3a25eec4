/*
 * Drives transcription from a recording's edit dialog in the library tab and checks the footer
 * messages, the transcribe button's state and the transcript stored through CallService. Setup
 * records three calls one after another: one with separate author and participant tracks holding
 * tones at different times, one whose author track is plain text, and one with an empty media
 * file. It also stores an email and a temporary Pro license, and restarts the scheduled
 * transcription check with a short period. Helpers find a call's edit button by walking from each
 * button up to its table row, and find dialogs by a node they contain.
 */
package com.ralrino.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FxTestSupport;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.transcribe.TranscribeService;
import com.ralrino.service.transcribe.TranscribeServiceImpl;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transcription from a recording's edit dialog against the maker's-server stand-in.
 */
class TranscriptionTest extends FxTestSupport {
    /**
     * Shared by both tests: the main window and the three recordings set up once.
     */
    private static Stage stage;
    private static Call call;
    private static Call noise;
    private static Call empty;

    @BeforeAll
    static void recordAndOpenMainWindow() throws Exception {
        bean(SettingService.class).setSetting("email", "user@example.com");
        bean(LicenseService.class).setTemporaryLicenseType(LicenseType.PRO);
        // The mixed track has a tone from 0 to 1 in a 2-second recording; the author track repeats
        // it, and the participants track holds a tone from 1.2 to 2, which the transcript later
        // stamps 0:01.
        call = record(0, 1, 2);
        mp3(bean(CallService.class).getAuthorAudio(call), 0, 1, 2);
        mp3(bean(CallService.class).getParticipantsAudio(call), 1.2, 2, 2);
        noise = record(0, 1, 1);
        // Replaces the author track with text, which the error test relies on for a failure at
        // check time.
        FileUtils.writeStringToFile(bean(CallService.class).getAuthorAudio(noise), "not audio", StandardCharsets.UTF_8);
        // Length zero makes record touch an empty media file instead of encoding one.
        empty = record(0, 0, 0);
        bean(SettingService.class).setSetting("transcribe-check-period", 1);
        // the program's scheduled check, started again with a short period
        bean(TranscribeServiceImpl.class).afterPropertiesSet();
        stage = mainWindow();
        fx(() -> ((Button) stage.getScene().lookup("#libraryTabButton")).fire());
    }

    @Test
    void transcriptIsFetchedShownAndEdited() throws Exception {
        Parent dialog = openEditDialog(call);
        Button transcribe = (Button) dialog.lookup("#transcribeButton");
        // Keeps the current row object, so the wait below can tell when the library replaces it.
        Call shown = fx(() -> libraryItem(call));
        fx(transcribe::fire);
        String waiting = bean(TranscribeService.class).getWaitingMessage(call);
        // Firing shows the waiting message in the footer and disables the button until the
        // transcript arrives.
        assertTrue(await(() -> footer("successful").contains(waiting)));
        assertTrue(fx(transcribe::isDisabled));
        // the library shows the call anew, with its transcript
        assertTrue(await(() -> libraryItem(call) != shown && libraryItem(call).getTranscription() != null));
        String transcript = fx(() -> libraryItem(call).getTranscription());
        // (?s) lets .* cross line breaks; the author part is stamped 0:00 and the participants
        // part 0:01, from the tone that starts at 1.2.
        assertTrue(transcript.matches("(?s).*Me \\[0:00]:.*\\(sound for .*Participants \\[0:01]:.*\\(sound for .*"), transcript);
        assertTrue(await(() -> !transcribe.isDisabled()));
        assertTrue(fx(() -> footer("successful")).contains(bean(TranscribeService.class).getFinishMessage(call)));

        // With a transcript present, the same button opens an editor window that holds it.
        fx(transcribe::fire);
        assertTrue(await(() -> window("#transcriptionArea") != null));
        Parent editor = fx(() -> window("#transcriptionArea"));
        TextArea area = (TextArea) editor.lookup("#transcriptionArea");
        String text = fx(() -> area.getText());
        assertTrue(text.startsWith("Me [0:00]:\n- (sound for"), text);
        fx(() -> {
            area.setText("Me: hello");
            button(editor, "button.save").fire();
        });
        assertEquals("Me: hello", bean(CallService.class).getCall(call.getId()).getTranscription());
        // Saving the edit dialog afterwards must not overwrite the transcript saved from the
        // editor.
        fx(() -> {
            ((TextField) dialog.lookup("#titleField")).setText("Edited");
            button(dialog, "button.save").fire();
        });
        assertEquals("Me: hello", bean(CallService.class).getCall(call.getId()).getTranscription());
        // the row's edit dialog, opened again, shows the saved edits and its Save keeps them
        Parent again = openEditDialog(call);
        assertEquals("Edited", fx(() -> ((TextField) again.lookup("#titleField")).getText()));
        fx(() -> button(again, "button.save").fire());
        assertEquals("Me: hello", bean(CallService.class).getCall(call.getId()).getTranscription());
    }

    @Test
    void errorAnswersAreReportedAndTheButtonComesBack() throws Exception {
        // an empty recording is refused at upload
        Button transcribe = (Button) openEditDialog(empty).lookup("#transcribeButton");
        fx(transcribe::fire);
        // The refusal is reported in the failed footer, the button is enabled again and no file
        // name is left waiting for a check.
        assertTrue(await(() -> footer("failed").contains("No audio was uploaded")));
        assertTrue(await(() -> !transcribe.isDisabled()));
        assertTrue(bean(SettingService.class).getTranscribeFileNames().isEmpty());
        // a track the server cannot decode gives an error answer at the check
        fx(((Button) openEditDialog(noise).lookup("#transcribeButton"))::fire);
        String error = bean(TranscribeService.class).getErrorMessage(noise, "The track");
        assertTrue(await(() -> footer("failed").contains(error)));
        // After the error answer the call no longer counts as transcribing.
        assertTrue(await(() -> !bean(TranscribeService.class).isTranscribing(noise)));
    }

    /** A recording through CallService whose mixed audio is a tone between from and to seconds (none: empty). */
    private static Call record(double from, double to, double length) throws Exception {
        Thread.sleep(1100); // call ids are start times in seconds
        Call recorded = bean(CallService.class).create(RecordType.Audio, ConversationType.SKYPE);
        recorded.setLength((long) length);
        // Zero length touches an empty file, which the upload refuses.
        if (length > 0) {
            mp3(recorded.getFile(), from, to, length);
        } else {
            FileUtils.touch(recorded.getFile());
        }
        bean(CallService.class).saveOrUpdate(recorded);
        return recorded;
    }

    /** Mono 44.1 kHz MP3: a 440 Hz tone between from and to seconds, silence elsewhere. */
    private static void mp3(File file, double from, double to, double length) throws Exception {
        // 44.1 kHz, 16-bit, mono, signed, little-endian PCM, encoded at a constant 64 kbit/s.
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        LameEncoder encoder = new LameEncoder(format, 64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false);
        // Two bytes per sample: a length of 2 gives 88200 samples and 176400 bytes.
        byte[] pcm = new byte[(int) (length * 44100) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = i / 44100.0;
            // Amplitude 12000 within the 16-bit range; outside from..to the sample is 0.
            short sample = (short) (t >= from && t < to ? 12000 * Math.sin(2 * Math.PI * 440 * t) : 0);
            // Low byte first, matching the little-endian format.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        // Feeds the PCM in encoder-sized chunks, with the last one shortened by min, and appends
        // each chunk's MP3 bytes.
        for (int i = 0; i < pcm.length; i += encoder.getPCMBufferSize()) {
            mp3.write(buffer, 0, encoder.encodeBuffer(pcm, i, Math.min(encoder.getPCMBufferSize(), pcm.length - i), buffer));
        }
        // encodeFinish flushes the frames still buffered in the encoder.
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        FileUtils.writeByteArrayToFile(file, mp3.toByteArray());
    }

    /** Opens the recording's edit dialog with the library row's edit button. */
    private static Parent openEditDialog(Call recorded) throws Exception {
        // The edit button is matched by its localized text or tooltip, so the lookup works in any
        // language.
        String edit = bean(LocaleMessageSource.class).getMessage("grid.edit");
        assertTrue(await(() -> editButton(recorded, edit) != null));
        fx(() -> editButton(recorded, edit).fire());
        assertTrue(await(() -> window("#transcribeButton") != null));
        return fx(() -> window("#transcribeButton"));
    }

    private static Button editButton(Call recorded, String edit) {
        // Scans every button in the library panel and compares row ids, not objects, since the
        // library replaces a call's row object when it reloads.
        for (Node node : stage.getScene().lookup("#libraryPanel").lookupAll(".button")) {
            Button button = (Button) node;
            // A button without a parent is not in a row.
            Call row = button.getParent() == null ? null : rowCall(button);
            if (row != null && row.getId().equals(recorded.getId()) && (edit.equals(button.getText())
                    || button.getTooltip() != null && edit.equals(button.getTooltip().getText()))) {
                return button;
            }
        }
        return null;
    }

    private static Call rowCall(Node node) {
        // Walks up the parents to the enclosing table row; the result is null when there is none.
        while (node != null && !(node instanceof javafx.scene.control.TableRow)) {
            node = node.getParent();
        }
        return node == null ? null : (Call) ((javafx.scene.control.TableRow<?>) node).getItem();
    }

    private static Call libraryItem(Call recorded) {
        TableView<?> table = (TableView<?>) stage.getScene().lookup("#libraryPanel").lookup(".table-view");
        // Matched by id, since the table may hold a newer object for the same call; null when the
        // call is not listed.
        return table.getItems().stream().map(Call.class::cast).filter(c -> c.getId().equals(recorded.getId()))
                .findFirst().orElse(null);
    }

    /** The root of the last shown window that holds the node. */
    private static Parent window(String selector) {
        Parent found = null;
        for (Window window : Window.getWindows()) {
            // Hidden windows are skipped, and a later match replaces an earlier one.
            if (window.isShowing() && window.getScene().lookup(selector) != null) {
                found = window.getScene().getRoot();
            }
        }
        return found;
    }

    private static Button button(Parent root, String key) {
        String text = bean(LocaleMessageSource.class).getMessage(key);
        // Finds the first button whose text equals the localized label, ignoring case; null when
        // there is none.
        return (Button) root.lookupAll(".button").stream()
                .filter(b -> text.equalsIgnoreCase(((Button) b).getText())).findFirst().orElse(null);
    }

    private static String footer(String styleClass) {
        Node box = stage.getScene().lookup("#statusFooterBox");
        // Joins the texts of the footer labels that carry the style class; the result is empty
        // when the footer is absent, so contains checks stay false until it appears.
        return box == null ? "" : box.lookupAll("." + styleClass).stream()
                .map(label -> ((Labeled) label).getText()).collect(Collectors.joining(" | "));
    }
}
