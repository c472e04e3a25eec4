package com.ralrino.service;

import com.j256.ormlite.dao.Dao;
import com.ralrino.Constant;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.dao.Page;
import com.ralrino.dao.RecordType;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The recorded calls and their files. A call's files lie in the folder of its media file, all
 * named after the call id: the media "&lt;id&gt;.mp3" or "&lt;id&gt;.mp4", the audio "&lt;id&gt;.mp3", the
 * separate tracks "&lt;id&gt;-author.mp3" and "&lt;id&gt;-participants.mp3", the snapshots folder
 * "&lt;id&gt;-snapshots", the log "&lt;id&gt;.log" and the chat "&lt;id&gt;.txt".
 */
@Service
public class CallService {

    @Autowired
    private CallDao callDao;

    @Autowired
    private SettingService settingService;

    @Autowired
    private LocaleMessageSource messageSource;

    /**
     * A new call in the store directory, named after its start time. It is stored by saveOrUpdate.
     */
    public Call create(RecordType recordType, ConversationType type) {
        Date date = new Date();
        String id = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(date);
        File directory = settingService.getStoreDirectory();
        File file = new File(directory, id + (recordType == RecordType.Video ? ".mp4" : ".mp3"));
        String title = messageSource.getMessage("call.title", Constant.DATE_FORMAT.format(date));
        return new Call(id, title, date, file, recordType, type);
    }

    /**
     * A call saved again after it was first stored counts as edited.
     */
    public Dao.CreateOrUpdateStatus saveOrUpdate(Call call) throws SQLException {
        if (!call.isEdited() && callDao.idExists(call.getId())) {
            call.setEdited(true);
        }
        return callDao.createOrUpdate(call);
    }

    /**
     * Deletes the call's row and files.
     *
     * @return true if the row was deleted
     */
    public boolean delete(Call call) throws SQLException {
        for (File file : Arrays.asList(call.getFile(), getAudio(call), getAuthorAudio(call), getParticipantsAudio(call),
            getSnapDirectory(call), getLog(call), getFile(call, ".txt"))) {
            FileUtils.deleteQuietly(file);
        }
        return callDao.deleteById(call.getId()) > 0;
    }

    public void delete(List<Call> calls) throws SQLException {
        for (Call call : calls) {
            delete(call);
        }
    }

    /**
     * @param page the page ordered and paged, or null for all calls
     */
    public List<Call> getCalls(Page page) throws SQLException {
        return callDao.getCalls(page);
    }

    public void count(Page page) throws SQLException {
        callDao.count(page);
    }

    public Call getCall(String id) throws SQLException {
        return callDao.queryForId(id);
    }

    /**
     * @return true if the call's media file is still there
     */
    public boolean exists(Call call) {
        return call.getFile().exists();
    }

    public File getAudio(Call call) {
        return getFile(call, ".mp3");
    }

    public File getAuthorAudio(Call call) {
        return getFile(call, "-author.mp3");
    }

    public File getParticipantsAudio(Call call) {
        return getFile(call, "-participants.mp3");
    }

    public File getSnapDirectory(Call call) {
        return getFile(call, "-snapshots");
    }

    /**
     * @return the snapshot files by name, that is by the time they were taken
     */
    public List<File> getSnapshots(Call call) {
        File[] files = getSnapDirectory(call).listFiles();
        List<File> snapshots = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(snapshots);
        return snapshots;
    }

    public File getLog(Call call) {
        return getFile(call, ".log");
    }

    private File getFile(Call call, String suffix) {
        return new File(call.getFile().getParentFile(), call.getId() + suffix);
    }
}
