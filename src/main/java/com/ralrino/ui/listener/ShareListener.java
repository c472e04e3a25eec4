/*
 * Single-method callback receiving the chosen list of upload types.
 */
package com.ralrino.ui.listener;

import com.ralrino.service.account.UploadType;

import java.util.List;

@FunctionalInterface
public interface ShareListener {
    void save(List<UploadType> uploads);
}
