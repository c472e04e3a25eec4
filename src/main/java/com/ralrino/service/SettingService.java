package com.ralrino.service;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.SettingDao;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The program's settings, kept in the database. Each key has one live property that follows every
 * change of the setting; values are stored as text.
 */
@Service
public class SettingService {

    private static final Logger LOGGER = Logger.getLogger(SettingService.class);

    /** Values of the keys that are not stored. */
    private static final Map<String, String> DEFAULTS = Map.of("resizable", "true", "record-chat", "true");

    private static final String RECORDS_NUMBER = "records-number-this-month";

    private final SettingDao settingDao;

    private final Map<String, StringProperty> properties = new ConcurrentHashMap<>();

    private final Map<String, BooleanProperty> booleanProperties = new ConcurrentHashMap<>();

    @Value("${data.directory}")
    private String dataDirectory;

    public SettingService(SettingDao settingDao) throws SQLException {
        this.settingDao = settingDao;
        settingDao.getAll().forEach((key, value) -> getPropertyString(key).set(value));
    }

    /**
     * @return the value, or null when there is none
     */
    public String getSettingValue(String key) {
        return getPropertyString(key).get();
    }

    public String getSettingValue(String key, String defaultValue) {
        return StringUtils.defaultString(getSettingValue(key), defaultValue);
    }

    public long getSettingValue(String key, long defaultValue) {
        return NumberUtils.toLong(getSettingValue(key), defaultValue);
    }

    public boolean getSettingValue(String key, boolean defaultValue) {
        String value = getSettingValue(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Stores the value as text; null deletes the setting.
     */
    public void setSetting(String key, Object value) {
        try {
            if (value == null) {
                delete(key);
            } else {
                settingDao.save(key, value.toString());
                getPropertyString(key).set(value.toString());
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void delete(String... keys) throws SQLException {
        for (String key : keys) {
            settingDao.delete(key);
            getPropertyString(key).set(DEFAULTS.get(key));
        }
    }

    public StringProperty getPropertyString(String key) {
        return properties.computeIfAbsent(key, k -> new SimpleStringProperty(DEFAULTS.get(k)));
    }

    /**
     * A property of a true/false setting; changing it stores the setting.
     */
    public BooleanProperty getPropertyBoolean(String key) {
        return booleanProperties.computeIfAbsent(key, k -> {
            StringProperty text = getPropertyString(k);
            BooleanProperty property = new SimpleBooleanProperty(Boolean.parseBoolean(text.get()));
            text.addListener((observable, oldValue, newValue) -> property.set(Boolean.parseBoolean(newValue)));
            property.addListener((observable, oldValue, newValue) -> {
                if (newValue != Boolean.parseBoolean(text.get())) {
                    setSetting(k, newValue);
                }
            });
            return property;
        });
    }

    /**
     * The key of a setting of one conversation program, e.g. "skype-auto-record".
     */
    public String getId(ConversationType type, String suffix) {
        return type.name().toLowerCase() + suffix;
    }

    public String getEmail() {
        return getSettingValue("email");
    }

    public String getKey() {
        return getSettingValue("key");
    }

    /**
     * Recordings made this month.
     */
    public long getRecordsNumber() {
        return getSettingValue(RECORDS_NUMBER, 0L);
    }

    public void setRecordsNumber(long number) {
        setSetting(RECORDS_NUMBER, number);
    }

    /**
     * @return the end of the paid licence, or null
     */
    public Date getPayDate() {
        return getDate("pay");
    }

    /**
     * @return the end of the trial, or null
     */
    public Date getTrialDate() {
        return getDate("trial");
    }

    /**
     * Whether the last licence check was made offline.
     */
    public boolean isLastOfflineVerification() {
        return getSettingValue("offline-verification-used", false);
    }

    public List<String> getRecordWindowNames(ConversationType type) {
        return getList(getId(type, "-window-names"));
    }

    public void setRecordWindowNames(ConversationType type, List<String> names) {
        setList(getId(type, "-window-names"), names);
    }

    public List<String> getRecordWindowClasses(ConversationType type) {
        return getList(getId(type, "-window-classes"));
    }

    public void setRecordWindowClasses(ConversationType type, List<String> classes) {
        setList(getId(type, "-window-classes"), classes);
    }

    public List<String> getConversationProcesses(ConversationType type) {
        return getList(getId(type, "-processes"));
    }

    public void setConversationProcesses(ConversationType type, List<String> processes) {
        setList(getId(type, "-processes"), processes);
    }

    public boolean getAutoRecord(ConversationType type) {
        return getSettingValue(getId(type, "-auto-record"), false);
    }

    public boolean getRecordVideo(ConversationType type) {
        return recordVideoProperty(type).get();
    }

    public BooleanProperty recordVideoProperty(ConversationType type) {
        return getPropertyBoolean(getId(type, "-record-video"));
    }

    /**
     * Whether the user is told when the recorded window changes its proportions.
     */
    public boolean getWindowRatio(ConversationType type) {
        return getSettingValue(getId(type, "-window-ratio"), false);
    }

    /**
     * Whether the program's window is kept on top while its video is recorded.
     */
    public boolean getOnTop(ConversationType type) {
        return getSettingValue(getId(type, "-on-top"), false);
    }

    public boolean getRecordChat(ConversationType type) {
        return getSettingValue("record-chat", true);
    }

    /**
     * Whether the participants are told by a chat message that the call is recorded.
     */
    public boolean getMessageSend(ConversationType type) {
        return getSettingValue("notify-participants", false);
    }

    /**
     * Whether the user was told to switch the program's sound to the recorder's device.
     */
    public boolean getNotifySoundSwitching(ConversationType type) {
        return getSettingValue(getId(type, "-notify-sound-switching"), false);
    }

    public void setNotifySoundSwitching(ConversationType type, boolean notify) {
        setSetting(getId(type, "-notify-sound-switching"), notify);
    }

    /**
     * @return the index of the panel last shown in the root panel, or null
     */
    public Integer getCurrentPanel(String rootPanelId) {
        String index = getSettingValue(rootPanelId + "-current-panel");
        return NumberUtils.isDigits(index) ? Integer.valueOf(index) : null;
    }

    public void setCurrentPanel(String rootPanelId, int index) {
        setSetting(rootPanelId + "-current-panel", index);
    }

    public boolean isResizable() {
        return getSettingValue("resizable", true);
    }

    public void setResizable(boolean resizable) {
        setSetting("resizable", resizable);
    }

    public double getWidth() {
        return NumberUtils.toDouble(getSettingValue("window-width"), 960);
    }

    public double getHeight() {
        return NumberUtils.toDouble(getSettingValue("window-height"), 680);
    }

    public boolean isStartOnStartup() {
        return getSettingValue("start-on-startup", false);
    }

    public void setStartOnStartup(boolean start) {
        setSetting("start-on-startup", start);
    }

    public boolean isMinimizeOnStartup() {
        return getSettingValue("minimize-on-startup", false);
    }

    public void setMinimizeOnStartup(boolean minimize) {
        setSetting("minimize-on-startup", minimize);
    }

    /**
     * The folder of the recordings, by default "records" in the data directory; made when missing.
     */
    public File getStoreDirectory() {
        File directory = new File(getSettingValue("store-directory", new File(dataDirectory, "records").getPath()));
        directory.mkdirs();
        return directory;
    }

    public void setStoreDirectory(String directory) {
        setSetting("store-directory", directory);
    }

    /**
     * The user's own video editor program, or null.
     */
    public String getCustomVideoEditor() {
        return getSettingValue("custom-video-editor");
    }

    public void setCustomVideoEditor(String path) {
        setSetting("custom-video-editor", StringUtils.trimToNull(path));
    }

    public void setVideoHeight(int height) {
        setSetting("video-height", height);
    }

    /**
     * The chosen video height; the high one only with a Pro licence.
     */
    public Integer getVideoHeightSecured(boolean pro) {
        return pro ? (int) getSettingValue("video-height", SettingDao.VIDEO_HEIGHT_REGULAR) : SettingDao.VIDEO_HEIGHT_REGULAR;
    }

    /**
     * The program's main log file.
     */
    public File getRootLog() {
        return new File(dataDirectory, "logs" + File.separator + "application.log");
    }

    /**
     * Whether recordings are sent to the account when they are saved.
     */
    public boolean getAutoSend(AccountType type) {
        return getSettingValue(type.name().toLowerCase() + "-auto-send", false);
    }

    /**
     * Whether the user confirms each sending to the account.
     */
    public boolean getConfirm(AccountType type) {
        return getSettingValue(type.name().toLowerCase() + "-confirm-before-send", false);
    }

    /**
     * @return the kinds of content sent to the account, or defaultUploads when none were chosen
     */
    public List<UploadType> getUploads(AccountType type, List<UploadType> defaultUploads) {
        if (getSettingValue(getUploadsId(type)) == null) {
            return defaultUploads;
        }
        List<UploadType> uploads = new ArrayList<>();
        for (String name : getList(getUploadsId(type))) {
            uploads.add(UploadType.valueOf(name));
        }
        return uploads;
    }

    public void setUploads(AccountType type, List<UploadType> uploads) {
        List<String> names = new ArrayList<>();
        uploads.forEach(upload -> names.add(upload.name()));
        setList(getUploadsId(type), names);
    }

    public StringProperty getUploadsProperty(AccountType type) {
        return getPropertyString(getUploadsId(type));
    }

    /**
     * Names of the audio files waiting for their transcription.
     */
    public List<String> getTranscribeFileNames() {
        return getList("transcribe-file-names");
    }

    public void setTranscribeFileNames(List<String> fileNames) {
        setList("transcribe-file-names", fileNames);
    }

    /**
     * @return the server's id of the file's transcription, or null
     */
    public Long getTranscribeId(String fileName) {
        String id = getSettingValue("transcribe-id-" + fileName);
        return id == null ? null : Long.valueOf(id);
    }

    /**
     * @param id null forgets the id
     */
    public void setTranscribeId(String fileName, Long id) {
        setSetting("transcribe-id-" + fileName, id);
    }

    public boolean getTranscribeUploading(Call call) {
        return call != null && getSettingValue("transcribe-uploading-" + call.getId(), false);
    }

    public void setTranscribeUploading(Call call, boolean uploading) {
        setSetting("transcribe-uploading-" + call.getId(), uploading ? true : null);
    }

    private String getUploadsId(AccountType type) {
        return type.name().toLowerCase() + "-uploads";
    }

    private Date getDate(String key) {
        String time = getSettingValue(key);
        return NumberUtils.isDigits(time) ? new Date(Long.parseLong(time)) : null;
    }

    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        String value = getSettingValue(key);
        if (value != null) {
            new JSONArray(value).forEach(item -> list.add(item.toString()));
        }
        return list;
    }

    private void setList(String key, List<String> list) {
        setSetting(key, new JSONArray(list).toString());
    }
}
