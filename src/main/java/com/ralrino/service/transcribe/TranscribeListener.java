/*
 * Callback run with a call once its transcription is saved.
 */
package com.ralrino.service.transcribe;

import com.ralrino.dao.Call;

public interface TranscribeListener {
    void onTranscribe(Call call);
}
