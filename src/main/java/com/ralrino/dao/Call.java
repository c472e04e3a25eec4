/*
 * ORMLite maps the annotated fields to the calls table; recording, snapshots and the four JavaFX
 * properties are not columns. Each property is created on first access from the field's current
 * value, and the setters for length, participants, recording and edited store the field, then push
 * the value through update, at once on the FX thread or later through runLater. Participants are
 * kept as one newline-joined string and parsed again on every read. Identity is the id alone; set
 * copies all other state from another instance, sharing its lists.
 */
package com.ralrino.dao;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * A recorded call, one row of the library. The getters read the fields at once; the JavaFX
 * properties shown in the table follow the setters on the FX thread, because the recorder updates
 * the live call from its own threads.
 */
@DatabaseTable(tableName = "calls")
public class Call {

    /**
     * A name that itself holds a newline would read back as two names.
     */
    private static final String SEPARATOR = "\n";

    /**
     * Primary key, and the only field equals and hashCode use.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField(columnName = "recorded")
    private Date date;

    @DatabaseField(columnName = "file", width = 1000)
    private String filePath;

    @DatabaseField(columnName = "media")
    private RecordType mediaType;

    @DatabaseField(columnName = "conversation")
    private ConversationType type;

    /**
     * Length in seconds.
     */
    @DatabaseField(columnName = "length")
    private long length;

    /**
     * Participant names, one a line.
     */
    @DatabaseField(columnName = "participants", width = 4000)
    private String participants;

    /**
     * Stored as Java-serialized bytes; the field is declared as ArrayList, a Serializable type,
     * and setTags copies into a new one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> tags = new ArrayList<>();

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String note;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String transcription;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Message> messages = new ArrayList<>();

    @DatabaseField
    private boolean edited;

    /**
     * Not stored: only the call being recorded sets it.
     */
    private boolean recording;

    /**
     * Not stored; set and setSnapshots keep the given list object itself.
     */
    private List<File> snapshots = new ArrayList<>();

    /**
     * Stays null until lengthProperty is called; until then setters only change the field.
     */
    private LongProperty lengthProperty;

    private ObjectProperty<List<String>> participantsProperty;

    private BooleanProperty recordingProperty;

    private BooleanProperty editedProperty;

    /**
     * Used by ORMLite to build rows read from the table.
     */
    public Call() {
    }

    public Call(String id, String title, Date date, File file, RecordType mediaType, ConversationType type) {
        this.id = id;
        this.title = title;
        this.date = date;
        // The file must not be null; the absolute path makes getFile independent of the working
        // directory.
        this.filePath = file.getAbsolutePath();
        this.mediaType = mediaType;
        this.type = type;
    }

    /**
     * Copies the state of the other call into this one.
     */
    public void set(Call call) {
        // The id is kept, so this stays the same row; tags, messages and snapshots become the
        // other call's list objects, so later changes through either call show in both, while the
        // last four go through setters to update bound properties.
        title = call.title;
        date = call.date;
        filePath = call.filePath;
        mediaType = call.mediaType;
        type = call.type;
        tags = call.tags;
        note = call.note;
        transcription = call.transcription;
        messages = call.messages;
        snapshots = call.snapshots;
        setLength(call.length);
        setParticipants(call.getParticipants());
        setIsRecording(call.recording);
        setEdited(call.edited);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public File getFile() {
        return new File(filePath);
    }

    public String getFilePath() {
        return filePath;
    }

    public RecordType getMediaType() {
        return mediaType;
    }

    public ConversationType getType() {
        return type;
    }

    public long getLength() {
        return length;
    }

    public long getLengthInMillis() {
        // Seconds to milliseconds, e.g. 95 gives 95000.
        return length * 1000;
    }

    public void setLength(long length) {
        this.length = length;
        update(lengthProperty, length);
    }

    public LongProperty lengthProperty() {
        if (lengthProperty == null) {
            lengthProperty = new SimpleLongProperty(length);
        }
        return lengthProperty;
    }

    public List<String> getParticipants() {
        // A fresh modifiable list on each call; null or "" gives an empty list, and "Ann\nBob"
        // gives [Ann, Bob].
        return StringUtils.isEmpty(participants) ? new ArrayList<>()
            : new ArrayList<>(Arrays.asList(participants.split(SEPARATOR)));
    }

    public void setParticipants(List<String> participants) {
        // A null list joins to null and [""] joins to "", and both read back as an empty list.
        this.participants = StringUtils.join(participants, SEPARATOR);
        // The property gets the parsed value, so it equals what getParticipants returns.
        update(participantsProperty, getParticipants());
    }

    public ObjectProperty<List<String>> participantsProperty() {
        if (participantsProperty == null) {
            participantsProperty = new SimpleObjectProperty<>(getParticipants());
        }
        return participantsProperty;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        // Copied, so later changes to the caller's list do not reach this call.
        this.tags = new ArrayList<>(tags);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTranscription() {
        return transcription;
    }

    public void setTranscription(String transcription) {
        this.transcription = transcription;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = new ArrayList<>(messages);
    }

    public List<File> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<File> snapshots) {
        // Not copied, unlike tags and messages.
        this.snapshots = snapshots;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setIsRecording(boolean recording) {
        this.recording = recording;
        update(recordingProperty, recording);
    }

    public BooleanProperty recordingProperty() {
        if (recordingProperty == null) {
            recordingProperty = new SimpleBooleanProperty(recording);
        }
        return recordingProperty;
    }

    /**
     * @return true once the call was saved again after it was recorded
     */
    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
        update(editedProperty, edited);
    }

    public BooleanProperty editedProperty() {
        if (editedProperty == null) {
            editedProperty = new SimpleBooleanProperty(edited);
        }
        return editedProperty;
    }

    /**
     * A null property means nothing is bound yet. Off the FX thread the value is captured now and
     * set later, so the field may already hold a newer value when the property changes.
     */
    private static <T> void update(Property<T> property, T value) {
        if (property == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            property.setValue(value);
        } else {
            Platform.runLater(() -> property.setValue(value));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two instances of the same row are equal even if other fields differ; hashCode uses the
        // same id so hashed collections agree.
        return o instanceof Call && Objects.equals(id, ((Call) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Call{id=" + id + ", title=" + title + ", length=" + length + "}";
    }
}
