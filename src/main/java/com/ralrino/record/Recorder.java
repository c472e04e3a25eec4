/*
 * Records one detected conversation at a time, driving the call from start through optional pauses
 * to stop. start blocks until the detector reports the conversation, then creates the Call,
 * redirects logging to the call's log file, resets the call tracker and starts the stream
 * processor, whose save callback (onSave) writes audio or video on the task executor. Pause
 * periods are kept as DateSpans and taken out of the call length and chat transcript. stop waits
 * for the media processor to close, fixes the final length from the media file, notifies listeners
 * and clears all per-call state. Detector events and licence changes start or stop recording
 * automatically.
 */
package com.ralrino.record;

import com.ralrino.Constant;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.Message;
import com.ralrino.i18n.LocaleResolver;
import com.ralrino.media.MediaProcessor;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.ResolutionListener;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.ui.converters.DurationConverter;
import com.xuggle.xuggler.ICodec;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.imageio.ImageIO;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records a conversation as audio or video.
 * 
 * */
@Component
public class Recorder implements SaveDataListener, InitializingBean {

	@Autowired
	private SettingService settingService;

	@Autowired
	private CallService callService;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private CallDetectorResolver callDetectorResolver;

	@Autowired
	private CallTracker callTracker;

	@Autowired
	private LocaleMessageSource messageSource;

	@Autowired
	private DurationConverter durationConverter;

	@Autowired
	private MediaProcessor mediaProcessor;

	@Autowired
	private ServerSocketsManager serverSocketsManager;

	@Autowired
	private StreamProcessor streamProcessor;

	@Autowired
	private StatusService statusService;

	@Autowired
	private ScheduledExecutorService taskExecutor;

	@Autowired
	private WindowFinder windowFinder;

	@Autowired
	private LocaleResolver localeResolver;

	/**
	 * Unit of the raw millisecond differences in updateCall, converted to seconds for the call
	 * length.
	 */
	public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	private static final Logger LOGGER = Logger.getLogger(Recorder.class);

	private RollingFileAppender fileAppender;

	private ConversationType type;
	private RecordType recordType;
	private File file;
	/**
	 * Created lazily by startedProperty(); setStarted dereferences the field directly, so
	 * startedProperty() has to run first, which isStarted() does.
	 */
	private BooleanProperty startedProperty;
	private BooleanProperty pausedProperty;
	private Date pauseDate;
	/**
	 * Closed pauses plus, while paused, one open span that getPauseSpans refreshes up to the
	 * current time.
	 */
	private List<DateSpan> pauseSpans;

	/**
	 * Keyed by id, so adding a listener under an existing id replaces the earlier one.
	 */
	private Map<String, RecordListener> recordListeners = new HashedMap<>();
	private Call call;
	/**
	 * start holds stopLock then startLock for its whole run, so a stop that finds a call waits
	 * until start finishes.
	 */
	private final Object startLock = new Object();
	private final Object stopLock = new Object();

	private BooleanProperty recordingProperty;
	private StringProperty statusMessageProperty;

	public ConversationType getType() {
		return type;
	}

	public void setType(ConversationType type) {
		this.type = type;
	}

	/**
	 * Swaps the per-call log file onto the root logger, removing and closing the previous call's
	 * appender so only one call log receives output. Append is false, so an existing file is
	 * truncated, and backup index 0 means a rollover at 10MB keeps no older content.
	 */
	protected void updateLogger(File file) throws IOException {
		Layout layout = new PatternLayout("%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n");
		if (fileAppender != null) {
			Logger.getRootLogger().removeAppender(fileAppender);
			fileAppender.close();
		}
		fileAppender = new RollingFileAppender(layout, file.getAbsolutePath(), false);
		fileAppender.setMaxFileSize("10MB");
		fileAppender.setMaxBackupIndex(0);
		Logger.getRootLogger().addAppender(fileAppender);
	}

	public boolean start(ConversationType conversationType) throws IOException {
		LOGGER.info("Recorder start call: " + conversationType);
		// A start request while paused counts as resume rather than a new recording.
		if (isStarted() && isPaused()) {
			LOGGER.info("Recorder is already started and paused, resume");
			return resume();
		}
		if (isStarted()) {
			return false;
		}
		synchronized (stopLock) {
			synchronized (startLock) {
				setStarted(true);
				getRecordListeners().forEach(RecordListener::onStart);
				// Polls every 100 ms. stop's early branch (no call yet) clears started without
				// taking stopLock, which is what ends this wait when recording is cancelled.
				while (isStarted() && !callDetectorResolver.hasConversation(conversationType)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						LOGGER.error(e);
					}
				}
				// Stopped while waiting for the conversation
				if (!isStarted()) {
					return false;
				}
			}
			// With a null request the first conversation type found by the detector is recorded.
			setType(conversationType != null ? conversationType : callDetectorResolver.getFirstConversationType());
			recordingProperty().setValue(true);
			setRecordType(settingService.getRecordVideo(getType()) ? RecordType.Video : RecordType.Audio);
			setCall(callService.create(getRecordType(), getType()));
			setFile(getCall().getFile());
			getCall().setIsRecording(true);
			try {
				// A failure here is only logged; recording goes on without the per-call log.
				updateLogger(callService.getLog(getCall()));
			} catch (IOException e) {
				LOGGER.error(e);
			}
			LOGGER.info(MessageFormat.format("Started recording: {0}", getCall()));
			getCallTracker().reset();
			getCallTracker().setInprogress(true);
			getCallTracker().setType(getType());
			getRecordListeners().forEach(listener -> listener.onInitialized(getCall()));

			if (!getStreamProcessor().isStarted()) {
				getStreamProcessor().startProcessor();
			}
			if (settingService.getOnTop(getType())) {
				windowFinder.moveToTop(windowFinder.getConversation(getType()));
			}
			// Reports false if a concurrent stop has already cleared started.
			return isStarted();
		}
	}

	public boolean pause() {
		if (!isStarted() || isPaused()) {
			LOGGER.info("Recorder is not started or paused");
			return false;
		}
		setPaused(true);
		return isPaused();
	}

	public boolean resume() {
		if (!isStarted() || !isPaused()) {
			return false;
		}
		// Called only for its side effect: while still paused it closes the open span at the
		// current time, before setPaused(false) clears the pause date.
		getPauseSpans();
		setPaused(false);
		return isStarted();
	}

	public void snapshot() throws AWTException, IOException {
		if (getCall() == null) {
			return;
		}
		File snapDirectory = callService.getSnapDirectory(getCall());
		File snapFile = new File(snapDirectory, System.currentTimeMillis() + ".jpg");

		LOGGER.info(snapFile);
		Rectangle area = mediaProcessor.getScreenArea();
		if (area == null) {
			area = MediaProcessor.getFullScreen();
		}
		LOGGER.info(area);

		// A capture area with both coordinates negative is swapped for the full screen; one
		// negative coordinate alone is kept.
		if (area.getX() < 0 && area.getY() < 0) {
			area = MediaProcessor.getFullScreen();
			LOGGER.info(area);
		}

		BufferedImage snapshot = new Robot().createScreenCapture(area);
		if (!snapDirectory.exists()) {
			// The directory is made only after capture, just before writing the JPEG named by the
			// current epoch millis.
			snapDirectory.mkdirs();
		}
		ImageIO.write(snapshot, "jpg", snapFile);
	}

	public Call updateCall() {
		if (getCall() == null || !getCall().isRecording()) {
			return null;
		}
		// Length is wall time since the call began minus total pause time, e.g. 300000 ms elapsed
		// minus 60000 ms paused gives 240000 ms, stored as 240 seconds.
		getCall().setLength(TIME_UNIT.toSeconds(new Date().getTime() - getCall().getDate().getTime() - getPauseTime()));
		getCall().setParticipants(callTracker.getParticipants());
		getCall().setMessages(getChatMessages());
		getCall().setSnapshots(callService.getSnapshots(call));
		updateNote(getCall());
		return getCall();
	}

	/**
	 * Drops every tracked chat message whose time falls inside any pause span, including the open
	 * one while paused.
	 */
	public List<Message> getChatMessages() {
		List<Message> messages = callTracker.getChatMessages();
		List<DateSpan> pauses = getPauseSpans();
		return messages.stream().filter(message -> !pauses.stream().anyMatch(span -> span.contains(message.getTime())))
				.collect(Collectors.toList());
	}

	/**
	 * Builds an HTML note of a header line (type, date, participants, duration), the transcript
	 * and a footer, separated by <br/>; sender, content and participant names are HTML-escaped and
	 * newlines in content become <br/>. The messages are read from the current call, while the
	 * note is set on the argument.
	 */
	private void updateNote(Call call) {
		String chat = "";
		for (Message message : getCall().getMessages()) {
			chat += Constant.MESSAGE_DATE_FORMAT.format(message.getTime()) + " ["
					+ StringEscapeUtils.escapeHtml4(message.getSender()) + "] "
					+ StringUtils.replace(StringEscapeUtils.escapeHtml4(message.getContent()), "\n", "<br/>") + "<br/>";
		}
		String header = StringUtils.join(new Object[] { messageSource.getMessage("call.about", getCall().getType()),
				Constant.DATE_FORMAT.format(getCall().getDate()), messageSource.getMessage("call.with"),
				StringEscapeUtils.escapeHtml4(StringUtils.join(getCall().getParticipants(), ", ")),
				messageSource.getMessage("call.duration") + ":",
				durationConverter.toString(getCall().getLength()) }, " ");
		String footer = messageSource.getMessage("recorded.by") + " " + "<a href=\"http://www.vendor-site.example\" target=\"_blank\">www.vendor-site.example</a>";
		call.setNote(StringUtils.join(new Object[] { header, chat, footer }, "<br/>"));

	}

	public void stop() {
		LOGGER.info("Recorder stop call");
		// Also reached while start is still waiting for a conversation, because no call exists
		// yet; clearing started ends that wait.
		if (!isStarted() || getCall() == null) {
			setStarted(false);
			getRecordListeners().forEach(listener -> listener.onStop(null));
			return;
		}
		synchronized (stopLock) {
			// Re-checked under the lock because another stop may have finished while this one was
			// waiting for it.
			if (!isStarted()) {
				return;
			}
			if (settingService.getOnTop(getType())) {
				windowFinder.moveToBack(windowFinder.getConversation(getType()));
			}
			// The tracker and stream processor are stopped before the call is snapshotted, so
			// updateCall sees final participants and messages.
			callTracker.finish();
			if (getStreamProcessor().isStarted()) {
				getStreamProcessor().stopProcessor();
			}

			Call stoppedCall = updateCall();
			StopWatch watch = new StopWatch();
			LOGGER.info("Got stopped call " + stoppedCall);
			watch.start();
			// Polls every 100 ms for at most 10 seconds; onSave's failure path marks the processor
			// closed so this ends at once.
			while (!mediaProcessor.isClosed() && watch.getTime() < 10000) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			LOGGER.info("Media processor closed in " + watch.getTime() + "ms: " + mediaProcessor.isClosed());
			if (stoppedCall != null) {
				try {
					// Replaces the wall-clock estimate with the duration read from the written
					// file; the estimate is passed in Metadata's unit. Any failure is logged and
					// the estimate stays.
					stoppedCall.setLength(Metadata.TIME_UNIT.toSeconds(Metadata.getDuration(stoppedCall.getFile(),
							Metadata.TIME_UNIT.convert(stoppedCall.getLength(), TimeUnit.SECONDS), messageSource)));
				} catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
				}
				stoppedCall.setIsRecording(false);
				// Rebuilt so the note shows the file-based length.
				updateNote(stoppedCall);

				// Licence registration runs on the executor, so stop returns without waiting for
				// it.
				taskExecutor.submit(() -> {
					licenseService.register(stoppedCall);
				});

			}
			// Each listener is guarded separately, so one failing onStop does not skip the rest. The
			// ids are copied, so a listener added meanwhile does not break the loop.
			Iterator<String> ids = new ArrayList<>(recordListeners.keySet()).iterator();
			while (ids.hasNext()) {
				String id = ids.next();
				RecordListener listener = recordListeners.get(id);
				LOGGER.info("Calling " + id + " " + listener + ".onStop");
				try {
					if (listener != null) {
						listener.onStop(stoppedCall);
					}
				} catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			// State is reset only after every listener has seen the stopped call.
			setStarted(false);
			setPaused(false);
			getPauseSpans().clear();
			recordingProperty().setValue(false);
			setCall(null);
			setType(null);
		}
		LOGGER.info("Stopped call recording");

	}

	private void setStarted(boolean started) {
		startedProperty.setValue(started);
	}

	public boolean isStarted() {
		return startedProperty().getValue();
	}

	public ReadOnlyBooleanProperty startedProperty() {
		if (startedProperty == null) {
			startedProperty = new SimpleBooleanProperty(false);
		}
		return startedProperty;
	}

	public BooleanProperty recordingProperty() {
		if (recordingProperty == null) {
			recordingProperty = new SimpleBooleanProperty(false);
		}
		return recordingProperty;
	}

	public boolean isPaused() {
		return pausedProperty().getValue();
	}

	private void setPaused(boolean paused) {
		// A pause start time exists only while paused; getPauseSpans uses it as the open span's
		// start.
		setPauseDate(paused ? new Date() : null);
		pausedProperty().setValue(paused);
	}

	public BooleanProperty pausedProperty() {
		if (pausedProperty == null) {
			pausedProperty = new SimpleBooleanProperty(false);
		}
		return pausedProperty;
	}

	private CallTracker getCallTracker() {
		return callTracker;
	}

	public StreamProcessor getStreamProcessor() {
		return streamProcessor;
	}

	public String getFilePath() {
		try {
			if (getFile() == null) {
				return null;
			}
			return getFile().getCanonicalPath();
		} catch (IOException e) {
			LOGGER.error(e);
			return null;
		}
	}

	public RecordType getRecordType() {
		return recordType;
	}

	public void setRecordType(RecordType recordType) {
		this.recordType = recordType;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * A new listener is replayed the current state right away: onStart and onInitialized if
	 * recording, otherwise onStop(null).
	 */
	public void addListener(String id, RecordListener recordListener) {
		if (recordListener != null) {
			recordListeners.put(id, recordListener);
			if (isStarted()) {
				recordListener.onStart();
				recordListener.onInitialized(getCall());
			} else {
				recordListener.onStop(null);
			}
		}
	}

	public List<RecordListener> getRecordListeners() {
		// A copy, so listeners may be added while the list is iterated.
		return new ArrayList<>(recordListeners.values());
	}

	public Call getCall() {
		return call;
	}

	private void setCall(Call call) {
		this.call = call;
	}

	public void setResolutionListener(ResolutionListener listener) {
		if (listener != null) {
			mediaProcessor.setResolutionListener(listener);
		}
	}

	/**
	 * Wires the stream processor to the socket manager, makes this recorder its save callback, and
	 * subscribes to detector and licence events.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		serverSocketsManager.init(getStreamProcessor());
		getStreamProcessor().setSaveDataListener(this);

		callDetectorResolver.addStartListener(getClass().getName(), type -> {
			// Auto-start requires no active recording, auto-record enabled for that type and
			// recording allowed by the licence; start runs on the executor because it blocks until
			// the conversation appears.
			if (!isStarted() && settingService.getAutoRecord(type) && licenseService.isRecordingAllowed()) {
				taskExecutor.submit(() -> {
					try {
						start(type);
					} catch (IOException e) {
						LOGGER.error(e);
					}
				});
			}
		});
		callDetectorResolver.addStopListener(getClass().getName(), type -> {
			// Only the end of the conversation type currently being recorded stops it.
			if (type == getType() && isStarted()) {
				taskExecutor.submit(this::stop);
			}
		});
		licenseService.recordingAllowedProperty().addListener((observable, oldValue, isAllowed) -> {
			if (!isAllowed && isStarted()) {
				taskExecutor.submit(this::stop);
			}
		});
	}

	public Date getPauseDate() {
		return pauseDate;
	}

	private void setPauseDate(Date pauseDate) {
		this.pauseDate = pauseDate;
	}

	public List<DateSpan> getPauseSpans() {
		if (pauseSpans == null) {
			pauseSpans = new ArrayList<>();
		}
		if (isPaused()) {
			DateSpan span = new DateSpan(getPauseDate(), new Date());
			// The open span is replaced on each call rather than duplicated, since its start (the
			// pause date) stays the same while its end moves forward.
			pauseSpans.removeIf(pauseSpan -> pauseSpan.getStart().equals(span.getStart()));
			pauseSpans.add(span);
		}
		return pauseSpans;
	}

	public long getPauseTime() {
		return getPauseSpans().stream().mapToLong(DateSpan::getTimeSpan).sum();
	}

	public StringProperty statusMessageProperty() {
		if (statusMessageProperty == null) {
			statusMessageProperty = new SimpleStringProperty();
			statusMessageProperty.setValue(getStatusMessage());
			startedProperty().addListener((observable, oldValue, started) -> {
				statusMessageProperty.setValue(getStatusMessage());
			});
			pausedProperty().addListener((observable, oldValue, paused) -> {
				statusMessageProperty.setValue(getStatusMessage());
			});
			localeResolver.addListener(resource -> statusMessageProperty.setValue(getStatusMessage()));
		}
		return statusMessageProperty;
	}

	private String getStatusMessage() {
		String messageId = "status.active.record";
		if (isStarted()) {
			messageId = "status.recording";
		}
		// Paused takes precedence over recording; when neither is set the idle message is shown.
		if (isPaused()) {
			messageId = "status.paused";
		}
		return messageSource.getMessage(messageId);
	}

	@Override
	public void onSave() {
		LOGGER.info("Started media grabbing in file " + getFilePath());
		taskExecutor.submit(() -> {
			try {
				Thread.currentThread().setName("media-writer-thread");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				if (getRecordType() == RecordType.Video) {
					mediaProcessor.writeVideo(getFilePath(), ICodec.ID.CODEC_ID_MPEG4);
				} else if (getRecordType() == RecordType.Audio) {
					mediaProcessor.writeAudio(getFilePath());
				}
			} catch (Throwable e) {
				statusService.appendError(e.getMessage());
				LOGGER.error("Problem with media writing", e);
				mediaProcessor.setIsClosed(true);
				taskExecutor.submit(this::stop);
			}
		});
	}

}
