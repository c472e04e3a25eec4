package com.ralrino.record.listener;

import com.ralrino.dao.Call;

/**
 * Follows a recording: started (waiting for the conversation), initialized with its call, and
 * stopped (call is null when nothing was recording).
 */
public interface RecordListener {

    void onStart();

    void onInitialized(Call call);

    void onStop(Call call);
}
