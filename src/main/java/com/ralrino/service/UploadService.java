package com.ralrino.service;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.service.account.UploadType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Picks the parts of a call that the chosen upload types ask for. Every account service extends
 * it; the share popup uses this bean itself (bean name "uploadService").
 */
@Component
public class UploadService {

    @Autowired
    private CallService callService;

    /**
     * The video file for VIDEO when the call is a video, otherwise the audio file for AUDIO; null
     * when neither is asked for or the file is missing.
     */
    public File getUploadMedia(Call call, List<UploadType> types) {
        File media = types.contains(UploadType.VIDEO) && call.getMediaType() == RecordType.Video ? call.getFile()
                : types.contains(UploadType.AUDIO) ? callService.getAudio(call) : null;
        return media != null && media.exists() ? media : null;
    }

    /**
     * The call's note (HTML with the chat lines) for TEXT when the call has chat messages, or null.
     */
    public String getUploadText(Call call, List<UploadType> types) {
        return types.contains(UploadType.TEXT) && !call.getMessages().isEmpty() ? call.getNote() : null;
    }

    public List<File> getUploadSnapshots(Call call, List<UploadType> types) {
        return types.contains(UploadType.SNAPSHOT) ? callService.getSnapshots(call) : new ArrayList<>();
    }

    public boolean isEmptyUpload(Call call, List<UploadType> types) {
        return getUploadMedia(call, types) == null && StringUtils.isBlank(getUploadText(call, types))
                && getUploadSnapshots(call, types).isEmpty();
    }

    /**
     * True when at least one of the calls has something to upload for the type.
     */
    public boolean hasUpload(List<Call> calls, UploadType type) {
        return calls.stream().anyMatch(call -> !isEmptyUpload(call, Collections.singletonList(type)));
    }
}
