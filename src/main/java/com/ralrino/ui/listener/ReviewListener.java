/*
 * Each method receives the call for one kind of review.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface ReviewListener {
    void media(Call call);

    void messages(Call call);

    void snapshots(Call call);

    void transcribe(Call call);
}
