package com.ralrino.ui.listener;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;

import java.util.List;

import javafx.geometry.Bounds;

/**
 * Sends calls to an account, or asks where to send a call from a button at the given screen bounds.
 */
public interface ForwardListener {
    void forward(AccountType type, List<Call> calls, List<UploadType> uploads);

    void forward(AccountType type, Call call, List<UploadType> uploads);

    void forward(Bounds buttonPosition, Call call);
}
