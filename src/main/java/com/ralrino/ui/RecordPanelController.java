/*
 * Builds and caches the JavaFX widgets for a tabbed recording-settings panel, with one tab and one
 * settings page for each call detector the resolver reports, and drives the Skype connection from
 * that panel. Each getX(type) method creates its widget on the first request, binds its text to
 * localized messages and passes bind a condition built from recorder and detector properties,
 * stores the widget in a per-type map, and returns the stored one afterwards, so repeated calls
 * yield the same node. initialize assembles the tab bar and pages into the FXML recordPanel, hands
 * them to the inherited panel-switching methods, then starts a Skype connect attempt on the
 * injected executor. The result of a connect attempt reaches the user through the status service
 * and, for manual attempts only, through an error dialog guarded by errorDialogShow.
 */
package com.ralrino.ui;

import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.conversation.SkypeCallDetector;
import com.ralrino.conversation.exceptions.SkypeConnectionException;
import com.ralrino.record.Recorder;
import com.ralrino.service.StatusService;
import com.ralrino.service.account.ConnectionListener;
import com.ralrino.tools.Statistics;
import com.skype.SkypeException;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordPanelController extends AbstractController implements Initializable {
	@FXML
	private VBox recordPanel;

	@Autowired
	private CallDetectorResolver callDetectorResolver;
	@Autowired
	private LocaleMessageSource messageSource;
	@Autowired
	private ScheduledExecutorService taskExecutor;
	@Autowired
	private StageFactory stageFactory;
	@Autowired
	private Recorder recorder;
	@Autowired
	private StatusService statusService;
	@Autowired
	private ThemeResolver themeResolver;

	/**
	 * Holds the dialog opened by handleShowSkypeDialogError, so that its button handlers can close
	 * it.
	 */
	private SkypeErrorDialogController skypeErrorDialogController;

	/**
	 * Built once by getTabBar and reused afterwards; later calls ignore the type list they are
	 * given.
	 */
	private HBox tabBar;
	/**
	 * Per-type caches. Each one stays null until its getter first creates it, so code should go
	 * through the getter rather than read the field directly.
	 */
	private Map<ConversationType, Button> recordTabs;
	private Map<ConversationType, VBox> recordPanels;

	private Map<ConversationType, Label> titleLabels;
	private Map<ConversationType, Label> statusLabels;
	private Map<ConversationType, CheckBox> autoRecordBoxes;
	private Map<ConversationType, CheckBox> disableRecordBoxes;
	private Map<ConversationType, CheckBox> recordVideoBoxes;
	private Map<ConversationType, CheckBox> reduceBorderBoxes;
	private Map<ConversationType, VBox> videoChildPanels;
	private Map<ConversationType, HBox> controlBars;
	/**
	 * Single boxes rather than maps, because only the SKYPE type gets them; their getters return
	 * null for every other type.
	 */
	private CheckBox notifyBox;
	private CheckBox recordChatBox;
	private CheckBox onTopBox;
	private Map<ConversationType, Label> tipLabels;
	/**
	 * Set when an error dialog is scheduled and cleared by either of the dialog's handlers, so
	 * that repeated failed manual connects do not stack up several dialogs.
	 */
	private boolean errorDialogShow = false;

	private static final Logger LOGGER = Logger.getLogger(RecordPanelController.class);
	/**
	 * Static, so only the first initialize in the JVM starts an automatic connect; any later
	 * initialize, on any instance, only asks the Skype detector to check.
	 */
	private static boolean triedToConnectToSkype = false;

	/**
	 * Lazy getter; the other map getters below follow the same create-on-first-call pattern.
	 */
	public Map<ConversationType, Label> getTipLabels() {
		if (tipLabels == null) {
			tipLabels = new HashMap<>();
		}
		return tipLabels;
	}

	public Map<ConversationType, Button> getRecordTabs() {
		if (recordTabs == null) {
			recordTabs = new HashMap<>();
		}
		return recordTabs;
	}

	public Map<ConversationType, VBox> getRecordPanels() {
		if (recordPanels == null) {
			recordPanels = new HashMap<>();
		}
		return recordPanels;
	}

	public Map<ConversationType, Label> getTitleLabels() {
		if (titleLabels == null) {
			titleLabels = new HashMap<>();
		}
		return titleLabels;
	}

	public Map<ConversationType, Label> getStatusLabels() {
		if (statusLabels == null) {
			statusLabels = new HashMap<>();
		}
		return statusLabels;
	}

	public Map<ConversationType, CheckBox> getAutoRecordBoxes() {
		if (autoRecordBoxes == null) {
			autoRecordBoxes = new HashMap<>();
		}
		return autoRecordBoxes;
	}

	public Map<ConversationType, CheckBox> getDisableRecordBoxes() {
		if (disableRecordBoxes == null) {
			disableRecordBoxes = new HashMap<>();
		}
		return disableRecordBoxes;
	}

	public Map<ConversationType, CheckBox> getRecordVideoBoxes() {
		if (recordVideoBoxes == null) {
			recordVideoBoxes = new HashMap<>();
		}
		return recordVideoBoxes;
	}

	public Map<ConversationType, CheckBox> getReduceBorderBoxes() {
		if (reduceBorderBoxes == null) {
			reduceBorderBoxes = new HashMap<>();
		}
		return reduceBorderBoxes;
	}

	public Map<ConversationType, VBox> getVideoChildPanels() {
		if (videoChildPanels == null) {
			videoChildPanels = new HashMap<>();
		}
		return videoChildPanels;
	}

	public Map<ConversationType, HBox> getControlBars() {
		if (controlBars == null) {
			controlBars = new HashMap<>();
		}
		return controlBars;
	}

	/**
	 * Under the LIGHT theme the title binds to the upper-cased message variant. The theme is read
	 * only when the label is created, so a theme change afterwards does not alter a title that
	 * already exists.
	 */
	public Label getTitleLabel(ConversationType type) {
		if (!getTitleLabels().containsKey(type)) {
			Label title = new Label();
			String name = callDetectorResolver.getDetector(type).getDetectorName();
			if (themeResolver.getTheme() == Theme.LIGHT) {
				title.textProperty().bind(messageSource.messageUpperProperty("record.calls.title", name));
			} else {
				title.textProperty().bind(messageSource.messageProperty("record.calls.title", name));
			}
			title.getStyleClass().add("title");
			getTitleLabels().put(type, title);
		}
		return getTitleLabels().get(type);
	}

	public Label getStatusLabel(ConversationType type) {
		// No status label is made for GOTOMEETING on any OS, nor for WEBEX or FACETIME on a Mac.
		// For those types this returns null, and they are exactly the cases for which getTipLabel
		// supplies a tip instead.
		if (!getStatusLabels().containsKey(type) && (type != ConversationType.GOTOMEETING) && (type != ConversationType.WEBEX || !SystemOS.isMac()) && (type != ConversationType.FACETIME || !SystemOS.isMac())) {
			Label status = new Label();
			status.getStyleClass().add("status");
			// The label is visible only while the detector is connected. Binding managed to
			// visible makes the hidden label give up its layout space rather than leave a gap.
			status.visibleProperty().bind(callDetectorResolver.getDetector(type).connectedProperty());
			status.managedProperty().bind(status.visibleProperty());

			getStatusLabels().put(type, status);
		}
		return getStatusLabels().get(type);
	}

	public CheckBox getAutoRecordBox(ConversationType type) {
		if (!getAutoRecordBoxes().containsKey(type)) {
			CallDetector detector = callDetectorResolver.getDetector(type);
			CheckBox box = new CheckBox();
			// The condition passed to bind is true while a recording is in progress, while the
			// detector is not enabled, or while it is not connected.
			bind(box, type, "-auto-record", recorder.recordingProperty().or(detector.enabledProperty().not()).or(detector.connectedProperty().not()));
			box.textProperty().bind(messageSource.messageProperty("option.auto.record"));
			getAutoRecordBoxes().put(type, box);
		}
		return getAutoRecordBoxes().get(type);
	}

	public CheckBox getDisableRecordBox(ConversationType type) {
		// Returns null for SKYPE, since no box is ever stored under that key.
		if (!getDisableRecordBoxes().containsKey(type) && type != ConversationType.SKYPE) {
			CheckBox box = new CheckBox();
			bind(box, type, "-disable-record", recorder.recordingProperty());
			box.textProperty().bind(messageSource.messageProperty("option.disable.record", callDetectorResolver.getDetector(type).getDetectorName()));
			getDisableRecordBoxes().put(type, box);
		}
		return getDisableRecordBoxes().get(type);
	}

	public CheckBox getRecordVideoBox(ConversationType type) {
		if (!getRecordVideoBoxes().containsKey(type)) {
			CallDetector detector = callDetectorResolver.getDetector(type);
			CheckBox box = new CheckBox();
			bind(box, type, "-record-video", recorder.recordingProperty().or(detector.enabledProperty().not()).or(detector.connectedProperty().not()));
			box.textProperty().bind(messageSource.messageProperty("option.record.video", detector.getDetectorName()));
			getRecordVideoBoxes().put(type, box);
		}
		return getRecordVideoBoxes().get(type);
	}

	public CheckBox getReduceBorderBox(ConversationType type) {
		if (!getReduceBorderBoxes().containsKey(type)) {
			CallDetector detector = callDetectorResolver.getDetector(type);
			CheckBox box = new CheckBox();
			// Clears the selection whenever video recording for this type is switched off, so the
			// box cannot stay checked in that state.
			settingService.recordVideoProperty(type).addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					box.setSelected(false);
				}
			});
			// On top of the recording, enabled and connected checks, the condition also holds when
			// the license is not pro or when video recording is off for this type.
			bind(box, type, "-window-ratio", recorder.recordingProperty().or(licenseService.proProperty().not().or(settingService.recordVideoProperty(type).not()).or(detector.enabledProperty().not())).or(detector.connectedProperty().not()));
			box.textProperty().bind(messageSource.messageProperty("option.window.ratio", detector.getDetectorName()));
			getReduceBorderBoxes().put(type, box);
		}
		return getReduceBorderBoxes().get(type);
	}

	public CheckBox getNotifyBox(ConversationType type) {
		// Only SKYPE has this box, and every other type gets null. Because notifyBox is a single
		// field, it is created once and shared by all callers.
		if (type == ConversationType.SKYPE) {
			if (notifyBox == null) {
				CallDetector detector = callDetectorResolver.getDetector(type);
				notifyBox = new CheckBox();
				notifyBox.textProperty().bind(messageSource.messageProperty("option.notify.participants"));
				// The box is hidden on a Mac, where managed follows visible so it takes no space.
				// The key passed to bind has no type prefix because only one such box exists.
				notifyBox.setVisible(!SystemOS.isMac());
				notifyBox.managedProperty().bind(notifyBox.visibleProperty());
				bind(notifyBox, "notify-participants", recorder.recordingProperty().or(detector.enabledProperty().not()).or(detector.connectedProperty().not()));
			}
			return notifyBox;
		}
		return null;
	}

	public Label getTipLabel(ConversationType type){
		// Only the three cases below get a tip. For any other type nothing is stored, so each call
		// re-checks the type and returns null.
		if (!getTipLabels().containsKey(type)) {
			Label tipLabel = new Label();
			tipLabel.getStyleClass().add("tip");
			tipLabel.setWrapText(true);
			if (type == ConversationType.GOTOMEETING) {
				tipLabel.textProperty().bind(messageSource.messageProperty("record.gotomeeting.tip"));
				getTipLabels().put(type, tipLabel);
			} else if (type == ConversationType.WEBEX && SystemOS.isMac()) {
				tipLabel.textProperty().bind(messageSource.messageProperty("record.webex.tip"));
				getTipLabels().put(type, tipLabel);
			} else if (type == ConversationType.FACETIME && SystemOS.isMac()) {
				tipLabel.textProperty().bind(messageSource.messageProperty("record.facetime.tip"));
				getTipLabels().put(type, tipLabel);
			}
		}
		return getTipLabels().get(type);
	}

	public CheckBox getRecordChat(ConversationType type) {
		if (type == ConversationType.SKYPE) {
			if (recordChatBox == null) {
				CallDetector detector = callDetectorResolver.getDetector(type);
				recordChatBox = new CheckBox();
				recordChatBox.textProperty().bind(messageSource.messageProperty("option.record.chat"));
				bind(recordChatBox, "record-chat", recorder.recordingProperty().or(detector.enabledProperty().not()).or(detector.connectedProperty().not()));
			}
			return recordChatBox;
		}
		return null;
	}

	public CheckBox getOnTopBox(ConversationType type) {
		if (type == ConversationType.SKYPE) {
			if (onTopBox == null) {
				CallDetector detector = callDetectorResolver.getDetector(type);
				onTopBox = new CheckBox();
				// Unchecks itself when video recording for SKYPE is turned off, in line with the
				// condition at the bind call below that includes that state.
				settingService.recordVideoProperty(type).addListener((observable, oldValue, newValue) -> {
					if (!newValue) {
						onTopBox.setSelected(false);
					}
				});
				onTopBox.textProperty().bind(messageSource.messageProperty("option.skype.on.top"));
				onTopBox.setVisible(!SystemOS.isMac());
				onTopBox.managedProperty().bind(onTopBox.visibleProperty());
				bind(onTopBox, "skype-on-top", recorder.recordingProperty().or(detector.enabledProperty().not()).or(settingService.recordVideoProperty(type).not()).or(detector.connectedProperty().not()));
			}
			return onTopBox;
		}
		return null;
	}

	public VBox getVideoChildPanel(ConversationType type) {
		// Only SKYPE has an on-top box. The reduce-border box is present for every type, because
		// getReduceBorderBox always stores one, and the advice label is added for every type.
		if (!getVideoChildPanels().containsKey(type)) {
			VBox panel = new VBox();
			CheckBox onTopBox = getOnTopBox(type);
			CheckBox reduceBox = getReduceBorderBox(type);
			if (onTopBox != null) {
				panel.getChildren().addAll(onTopBox, getBoxGap(onTopBox));
			}
			if (reduceBox != null) {
				Label label = new Label();
				label.textProperty().bind(messageSource.messageProperty("option.window.ratio.note"));
				label.getStyleClass().add("note-under");
				panel.getChildren().addAll(reduceBox, label);
			}
			Label warningMessage = new Label();
			warningMessage.getStyleClass().add("advice");
			warningMessage.textProperty().bind(messageSource.messageProperty("option.notify.participants.replace"));
			panel.getChildren().add(warningMessage);
			panel.getStyleClass().add("child");
			getVideoChildPanels().put(type, panel);
		}
		return getVideoChildPanels().get(type);
	}

	/**
	 * Both buttons start hidden and are shown only by the type-specific bindings below. For a type
	 * that matches neither branch they stay invisible and take no space.
	 */
	public HBox getControlsBar(ConversationType type) {
		if (!getControlBars().containsKey(type)) {
			HBox controlsBar = new HBox();
			CallDetector detector = callDetectorResolver.getDetector(type);
			Button connectButton = new Button();
			Button disconnectButton = new Button();
			controlsBar.setSpacing(10);
			controlsBar.setAlignment(Pos.CENTER_LEFT);
			controlsBar.getStyleClass().add("controls");
			connectButton.textProperty().bind(messageSource.messageUpperProperty("button.connect"));
			connectButton.setVisible(false);
			connectButton.managedProperty().bind(connectButton.visibleProperty());
			connectButton.setMinWidth(Region.USE_PREF_SIZE);
			disconnectButton.textProperty().bind(messageSource.messageUpperProperty("button.disconnect"));
			disconnectButton.setVisible(false);
			disconnectButton.managedProperty().bind(disconnectButton.visibleProperty());
			disconnectButton.setMinWidth(Region.USE_PREF_SIZE);
			// For SKYPE, the warning and the connect button show while the detector is
			// disconnected and the disconnect button shows while it is connected, so exactly one
			// of the two buttons is visible at any time.
			if (type == ConversationType.SKYPE) {
				Label errorMessage = new Label();
				errorMessage.textProperty().bindBidirectional(messageSource.messageProperty("skype.connection.error"));
				toUpperCase(errorMessage);
				errorMessage.getStyleClass().add("warning");
				errorMessage.visibleProperty().bind(detector.connectedProperty().not());
				errorMessage.managedProperty().bind(errorMessage.visibleProperty());
				controlsBar.getChildren().add(errorMessage);
				// Passing false marks this as a manual attempt, so a failure may open the error
				// dialog.
				connectButton.setOnAction(event -> handleSkypeConnectButton(false));
				connectButton.visibleProperty().bind(detector.connectedProperty().not());
				disconnectButton.setOnAction(event -> handleSkypeDisconnectButton());
				disconnectButton.visibleProperty().bind(detector.connectedProperty());
			}
			controlsBar.getChildren().addAll(connectButton, disconnectButton);
			// On a Mac, GOTOMEETING and VIBER get a hint label that follows the connect button's
			// visibility, and a connect button that opens the application through the detector.
			if ((type == ConversationType.GOTOMEETING || type == ConversationType.VIBER) && SystemOS.isMac()) {
				Label label = new Label();
				label.textProperty().bind(messageSource.messageProperty("record.start.messenger", detector.getDetectorName()));
				label.visibleProperty().bind(connectButton.visibleProperty());
				label.managedProperty().bind(label.visibleProperty());
				if (type == ConversationType.GOTOMEETING && SystemOS.isMac()) {
					label.getStyleClass().add("wrap-test-only");
				}
				controlsBar.getChildren().add(label);
				connectButton.setOnAction(event -> detector.open());
				// Only when the application exists is the button bound to show while no
				// conversation process is running. Otherwise it keeps its initial hidden state,
				// and the hint bound to it stays hidden too.
				if (detector.getApplication() != null && detector.getApplication().exists()) {
					LOGGER.info("Application " + type + " exists, set connect button");
					connectButton.visibleProperty().bind(detector.conversationProcessProperty().not());
				} else {
					LOGGER.info("Application " + type + " does not exist");
				}
			}
			getControlBars().put(type, controlsBar);
		}
		return getControlBars().get(type);
	}

	public VBox getRecordPanel(ConversationType type) {
		// Children are added in a fixed top-to-bottom order, and widgets whose getter returned
		// null for this type are skipped. Each added widget is followed by the node getBoxGap
		// returns for it.
		if (!getRecordPanels().containsKey(type)) {
			VBox panel = new VBox();
			Label tipLabel = getTipLabel(type);
			Label statusLabel = getStatusLabel(type);
			CheckBox autoRecordBox = getAutoRecordBox(type);
			CheckBox disableRecordBox = getDisableRecordBox(type);
			CheckBox notifyBox = getNotifyBox(type);
			CheckBox recordChatBox = getRecordChat(type);
			CheckBox recordVideoBox = getRecordVideoBox(type);
			// Lets the page take any spare vertical space when it sits inside a VBox.
			VBox.setVgrow(panel, Priority.ALWAYS);
			panel.getChildren().add(getTitleLabel(type));
			if (statusLabel != null) {
				panel.getChildren().add(statusLabel);
			}
			if (tipLabel != null) {
				panel.getChildren().addAll(tipLabel, getBoxGap(tipLabel));
			}
			// getControlsBar returns its cached bar, so both calls here yield the same node.
			panel.getChildren().addAll(getControlsBar(type), getBoxGap(getControlsBar(type)));
			panel.getChildren().addAll(autoRecordBox, getBoxGap(autoRecordBox));
			if (disableRecordBox != null) {
				panel.getChildren().addAll(disableRecordBox, getBoxGap(disableRecordBox));
			}
			if (notifyBox != null) {
				panel.getChildren().addAll(notifyBox, getBoxGap(notifyBox));
			}
			if (recordChatBox != null) {
				panel.getChildren().addAll(recordChatBox, getBoxGap(recordChatBox));
			}
			if (recordVideoBox != null) {
				panel.getChildren().addAll(recordVideoBox, getBoxGap(recordVideoBox));
			}
			// The video child panel is likewise cached, so the gap is computed for the same panel
			// that is added.
			panel.getChildren().addAll(getVideoChildPanel(type), getBoxGap(getVideoChildPanel(type)));
			getRecordPanels().put(type, panel);
		}
		return getRecordPanels().get(type);
	}

	/**
	 * The detector id is added as a CSS style class on the tab button.
	 */
	public Button getTabButton(ConversationType type) {
		if (!getRecordTabs().containsKey(type)) {
			Button button = new Button();
			CallDetector detector = callDetectorResolver.getDetector(type);
			button.getStyleClass().add(detector.getDetectorId());
			// The page is looked up when the tab is clicked, and built at that point if it does
			// not exist yet.
			button.setOnAction(event -> {
				setCurrentPanel(getRecordPanel(type));
			});
			button.textProperty().bind(detector.detectorNameProperty());
			getRecordTabs().put(type, button);
		}
		return getRecordTabs().get(type);
	}

	/**
	 * Unlike the cached getters, this returns a new separator on every call. Under the LIGHT theme
	 * the separators grow to spread the tabs across the bar.
	 */
	public HBox getTabSeparator() {
		HBox separator = new HBox();
		separator.getStyleClass().add("separator");
		if (themeResolver.getTheme() == Theme.LIGHT) {
			HBox.setHgrow(separator, Priority.ALWAYS);
		}
		return separator;
	}

	public HBox getTabBar(List<ConversationType> types) {
		if (tabBar == null) {
			tabBar = new HBox();
			tabBar.getStyleClass().add("tabs");
			// Each type adds a button and then a separator, so for types A, B and C the children
			// are A, sep, B, sep, C, sep; removing the last child below leaves A, sep, B, sep, C.
			types.forEach(type -> {
				tabBar.getChildren().addAll(getTabButton(type), getTabSeparator());
			});
			// drop the trailing separator
			if (!tabBar.getChildren().isEmpty()) {
				tabBar.getChildren().remove(tabBar.getChildren().size() - 1);
			}
		}
		return tabBar;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		Statistics.start(getClass().getName());

		// A LinkedHashMap keeps each page paired with its tab button in detector order for the
		// inherited panel switching.
		final Map<Node, Button> panels = new LinkedHashMap<>();
		HBox tabBar = getTabBar(callDetectorResolver.getDetectors().stream().map(CallDetector::getType).collect(Collectors.toList()));

		Statistics.start(getClass().getName());

		// The tab bar is cached, so this check keeps it from being added a second time if
		// initialize runs again.
		if (!recordPanel.getChildren().contains(tabBar)) {
			recordPanel.getChildren().add(0, tabBar);
		}
		for (CallDetector detector : callDetectorResolver.getDetectors()) {
			ConversationType type = detector.getType();
			panels.put(getRecordPanel(type), getTabButton(type));
			// Inserting each page at index 1 keeps the tab bar at index 0, but leaves the pages in
			// reverse detector order: detectors A, B, C give tabBar, C, B, A.
			recordPanel.getChildren().add(1, getRecordPanel(type));
		}

		setRootPanel(recordPanel);
		setPanels(panels);
		setPanelIndex(1);

		// Asks the setting service which page to show, keyed by the root panel's id.
		setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));

		ConnectionListener skypeConnectionListener = new ConnectionListener() {
			@Override
			public void onConnect(String name) {
				// Label changes must happen on the JavaFX application thread, so the update is
				// posted with Platform.runLater.
				Platform.runLater(() -> {
					getStatusLabel(ConversationType.SKYPE).setText(messageSource.getMessage("status.connected.as", name));
				});
			}

			@Override
			public void onDisconnect() {
			}
		};
		skypeConnectionListener.onDisconnect();
		// Registered under this class's name as its key.
		callDetectorResolver.getSkypeCallDetector().addConnectionListener(getClass().getName(), skypeConnectionListener);

		if (!triedToConnectToSkype) {
			triedToConnectToSkype = true;
			// Passing true marks this as a startup attempt, so a failure here is reported only in
			// the status area and opens no dialog.
			handleSkypeConnectButton(true);
		} else {
			callDetectorResolver.getSkypeCallDetector().check();
		}
		setInitialized(true);

		Statistics.stop(getClass().getName());
	}

	public void handleSkypeConnectButton(boolean onStart) {
		// The whole attempt runs on the executor, away from the JavaFX thread. If the detector is
		// already connected, it only re-runs onConnect and returns, and it falls through to a full
		// connect if that throws. Otherwise it opens a status entry, initializes the link,
		// connects only if Skype is running, and reports the result against the same entry id.
		taskExecutor.submit(() -> {
			SkypeCallDetector detector = callDetectorResolver.getSkypeCallDetector();

			if (detector.isConnected()) {
				try {
					detector.onConnect();
					return;
				} catch (SkypeException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}

			String id = statusService.appendProcess(messageSource.getMessage("status.skype.connecting"));
			String status = null;

			try {
				// Marks the status entry as failed early when the event's additional field carries
				// the connector status NOT_RUNNING or REFUSED.
				StatusService.StatusChangeListener statusListener = event -> {
					if (Connector.Status.NOT_RUNNING.toString().equals(event.additional) || Connector.Status.REFUSED.toString().equals(event.additional)) {
						Platform.runLater(() -> statusService.showProcessError(messageSource.getMessage("error.skype.disconnected") + ". " + event.message + ".", id));
					}
				};
				detector.skypeInit(statusListener);
				if (detector.isSkypeRunning()) {
					detector.connect(statusListener);
				}
			} catch (SkypeException | ConnectorException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (SkypeConnectionException e) {
				status = e.getLocalizedMessage();
				LOGGER.error(e.getMessage(), e);
			}

			// Success is judged from the detector's connection state rather than from whether an
			// exception was thrown.
			if (callDetectorResolver.getSkypeCallDetector().isConnected()) {
				statusService.showProcessOk(messageSource.getMessage("status.skype.connected"), id);
			} else {
				statusService.showProcessError(messageSource.getMessage("error.skype.disconnected") + (status == null ? "" : ". " + status), id);
				LOGGER.info("Handling skypeConnectButton, onStart - " + onStart + ", errorDialogShow - " + errorDialogShow);
				// A dialog opens only for manual attempts and only when none is already pending.
				// The flag is set here, before the dialog is scheduled on the JavaFX thread.
				if (!onStart && !errorDialogShow) {
					errorDialogShow = true;
					Platform.runLater(this::handleShowSkypeDialogError);
				}
			}
		});
	}

	/**
	 * The first handler closes the dialog, clears the flag and retries as a startup attempt, so a
	 * repeated failure reopens no dialog. The second handler only closes the dialog and clears the
	 * flag.
	 */
	public void handleShowSkypeDialogError() {
		skypeErrorDialogController = stageFactory.getSkypeErrorDialogWindow(getWindow(), event -> {
			skypeErrorDialogController.handleCloseButtonAction();
			errorDialogShow = false;
			handleSkypeConnectButton(true);
		}, event -> {
			LOGGER.info("Handling close button and error dialog variable = " + errorDialogShow);
			skypeErrorDialogController.closeDialog();
			LOGGER.info("Error dialog set to false");
			errorDialogShow = false;
		});
		showDialog(skypeErrorDialogController);
	}

	public void handleSkypeDisconnectButton() {
		callDetectorResolver.getSkypeCallDetector().disconnect();
	}

	/**
	 * The contact dialog is owned by the window of the root panel's scene.
	 */
	public void handleProblemsAction() {
		showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
	}
}
