/*
 * Declares the transcription workflow: service URLs, status messages for a call, uploading a
 * call's audio, polling a queued file for its result, registering listeners, and querying upload
 * and transcription state. The constants are separators used when formatting transcript text.
 */
package com.ralrino.service.transcribe;

import com.ralrino.dao.Call;

import java.io.IOException;

public interface TranscribeService {
    String IDENTITY_SEPARATOR = ":";
    String LINE_SEPARATOR = "\n";
    String PHRASE_START = "- ";

    boolean isEnabled();
    String getUrl();
    String getAddUrl(String email);
    String getCheckUrl(long id);
    String getUploadingMessage(Call call);
    String getWaitingMessage(Call call);
    String getErrorMessage(Call call, String response);
    String getFinishMessage(Call call);

    void add(Call call) throws IOException;
    void check(String fileName) throws IOException;

    void addListener(String id, TranscribeListener listener);

    boolean isTranscribing(String fileName);
    boolean isTranscribing(Call call);
    String getFileName(Call call);

    boolean isUploadingProcess(Call call);
}
