/*
 * Connects the desktop app to a client implementor bean that takes named text commands and answers
 * with JSON envelopes, and turns its polled events into listener callbacks and status reports.
 * Startup runs init on a background thread; init sets up the implementor, starts a 100 ms polling
 * task and records readiness in static flags that every command checks first. Replies have a
 * "type" and a "responseObject" string that is parsed again as JSON, and every public query maps a
 * missing or failed reply to a default. Lines from the implementor's error output can queue a
 * retry dialog on the JavaFX thread or report a not-running status. Participant and chat lists are
 * served from local caches that each call refreshes in the background.
 */
package com.ralrino.conversation.mac;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.condition.MacCondition;
import com.ralrino.conversation.exceptions.SkypeConnectionException;
import com.ralrino.entities.Message;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;
import com.ralrino.service.StatusService.StatusChangeEvent;
import com.ralrino.service.StatusService.StatusChangeListener;
import com.ralrino.ui.ButtonFactory;
import com.ralrino.ui.DialogController;
import com.ralrino.ui.StageFactory;
import com.skype.Call;
import com.skype.CallListener;
import com.skype.ChatMessage;
import com.skype.ChatMessageListener;
import com.skype.SkypeException;
import com.skype.User;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorListener;
import com.skype.connector.ConnectorMessageEvent;
import com.skype.connector.ConnectorStatusEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;

import javax.annotation.PostConstruct;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * One shared bean, created only when MacCondition matches; the static flags below are shared by
 * every instance as well.
 */
@Service
@Scope(value="singleton")
@Conditional(MacCondition.class)
public class MacClient {
    private static final Logger LOGGER = Logger.getLogger(MacClient.class);

    /**
     * Keyed by the decimal action id string that is also sent to the implementor, so the event
     * detector can route an event by that key. init creates these maps and exit sets them to null,
     * so listeners can only be added between a successful init and exit.
     */
    private Map<String, ConnectorListener> connectListeners;
    private Map<String, CallListener> callListeners;
    private Map<String, ChatMessageListener> chatListeners;
    /**
     * Gets one NOT_RUNNING event when a system error line arrives before init has succeeded;
     * processError then clears it, so it fires at most once per registration.
     */
    private StatusChangeListener statusListener;
    /**
     * Set by setConnectBlock when a connect attempt fails, and reused by later failing attempts
     * that pass a null listener; a successful attempt clears it.
     */
    StatusChangeListener runningStatusListener;

    /**
     * Resolved on first use by getClientImplementor.
     */
    private ClientImplementor clientImplementor;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private CallnoteApplicationContext context;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private SettingService settingService;

    @Autowired
    private OutputResolver outputResolver;

    /**
     * Link shown in the wrong-JVM error dialog.
     */
    @Value("${mac.jvm.url}")
    private String jvmUrl;

    /**
     * Bean name used to look up the ClientImplementor; it must name a bean of that type or the
     * lookup fails.
     */
    @Value("${mac.skype.proxy.bean.name}")
    private String clientImplementorBeanName;

    /**
     * Handle of the polling task; exit cancels it with interruption.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Keeps a second polling task from being scheduled while one is running; only exit resets it.
     */
    private boolean eventDetectorStarted = false;

    /**
     * initialized is set only from the implementor's isReady result. initializing makes init
     * return at once, both during another init and while exit tears down.
     */
    private static boolean initialized = false;
    private static boolean initializing = false;
    /**
     * Stays true after the error dialog is queued until the next init or exit, so repeated error
     * lines in one cycle show the dialog only once.
     */
    private static boolean dialogSheduled = false;

    /**
     * Repeating task that waits for a moment when the error dialog can be shown; static so that
     * init and exit can cancel it.
     */
    private static Future<?> showErrorFuture;

    /**
     * The shutdown hook runs exit when the JVM stops. init runs on a one-task single-thread
     * executor so bean creation does not wait for the implementor. shutdown lets that thread end
     * once the task finishes. A failed init is only logged and leaves initialized false, so a
     * later init call, such as the dialog's Retry, can try again.
     */
    @PostConstruct
    public void setup() {
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run() {
                exit();
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(()-> {
            try {
                init();
            } catch (MacClientException e) {
                LOGGER.error(e.getMessage());
            }
        });
        executor.shutdown();
    }

    /**
     * Synchronized, so concurrent callers run one at a time, and the flags make later ones return
     * early. On a failed start the polling task is already running and is not cancelled, so it
     * keeps reading the error output that may raise the retry dialog. The finally block always
     * clears initializing; for example, isReady returning false leaves initialized false and
     * initializing false, and MacClientException reaches the caller.
     */
    public synchronized void init() throws MacClientException {
        LOGGER.info("Going to init MacClient");
        boolean ready = false;
        if(initializing) {
            return;
        }
        if(initialized) {
            return;
        }
        initializing = true;
        dialogSheduled = false;
        // A pending dialog task from an earlier failed cycle is cancelled so it cannot show a
        // dialog for a stale failure.
        if(showErrorFuture != null && !showErrorFuture.isDone()) {
            showErrorFuture.cancel(true);
        }
        showErrorFuture = null;
        outputResolver.clear();

        // Fresh maps on every init drop all listeners registered in an earlier cycle.
        connectListeners = new HashMap<>();
        callListeners = new HashMap<>();
        chatListeners = new HashMap<>();
        try {
            getClientImplementor().init();
            // Started before the ready check so that error output produced during a failed start
            // is still read.
            if (shouldStartEventDetector()) {
                startEventDetector();
            }
            ready = getClientImplementor().isReady();
            if(!ready) {
                getClientImplementor().destroy();
                throw new MacClientException("Skype proxy not ready.");
            }
        } finally {
            LOGGER.info("Init MacClient result is : " + ready);
            initialized = ready;
            initializing = false;
        }
    }

    /**
     * Raising initializing first makes an init call that arrives during teardown return without
     * doing anything. Resetting eventDetectorStarted together with the cancel lets the next init
     * schedule a new polling task. The flags are reset last, so init stays blocked until every
     * resource has been released.
     */
    public void exit() {
        LOGGER.debug("Going to exit from Mac Client.");
        initializing = true;
        getClientImplementor().exit();
        if(scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            eventDetectorStarted = false;
        }
        outputResolver.clear();
        connectListeners = null;
        callListeners = null;
        chatListeners = null;


        dialogSheduled = false;
        if(showErrorFuture != null && !showErrorFuture.isDone()) {
            showErrorFuture.cancel(true);
        }
        showErrorFuture = null;
        initialized = false;
        initializing = false;
    }

    /**
     * Returns null instead of throwing while not initialized, so each caller treats null as "no
     * answer". Being synchronized, it sends one command at a time on this client. Callers that
     * pass false for waitResult ignore the result.
     */
    public synchronized JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException {
        if(!initialized) {
            return null;
        }
        return getClientImplementor().executeCommand(command, params, waitResult);
    }

    /**
     * Ids come from the implementor and become the string keys of the listener maps.
     */
    private int nextActionId() {
        return getClientImplementor().nextActionId();
    }

    /**
     * The listener is stored before the command is sent, so an event that arrives right after
     * registration finds it. For example, id 7 becomes key "7" and params ["7"]. A failed command
     * is only logged and the local entry stays.
     */
    public void addConnectorListener(ConnectorListener listener) throws MacClientException {
        int id = nextActionId();
        connectListeners.put("" + id, listener);
        List<String> params = new ArrayList<>();
        params.add("" + id);
        try {
            executeCommand("connector.addConnectorListener", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (shouldStartEventDetector()) {
            startEventDetector();
        }
    }

    /**
     * Matches by equals against every registered call listener; it throws if called while the map
     * is null, before init or after exit.
     */
    public boolean isCallListenerRegistered(CallListener callListener) {
        return callListeners.values().contains(callListener);
    }

    /**
     * Asks the implementor to attach its own detector listener. Nothing is stored locally, no
     * params are sent and the reply is ignored.
     */
    public void addDetectorCallListener() {
        try {
            executeCommand("detector.addCallListenerListener", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Same pattern as addDetectorCallListener: registered on the implementor side only, with no
     * local entry.
     */
    public void addChatMessageListener() {
        try {
            executeCommand("detector.addChatMessageListener", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Same order as addConnectorListener: the listener is stored locally under a new id, the id is
     * sent, and polling is started if it is not already running.
     */
    public void addCallListener(CallListener callListener) throws MacClientException {
        int id = nextActionId();
        callListeners.put("" + id, callListener);
        List<String> params = new ArrayList<>();
        params.add("" + id);
        try {
            executeCommand("skype.addCallListener", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (shouldStartEventDetector()) {
            startEventDetector();
        }
    }

    private boolean shouldStartEventDetector() {
        return !eventDetectorStarted;
    }

    /**
     * Runs at once and then every 100 ms. ScheduledExecutorService never runs two ticks of this
     * task at the same time, and if a tick throws an unchecked exception the task stops for good.
     */
    private void startEventDetector() {
        eventDetectorStarted = true;
        scheduledFuture = taskExecutor.scheduleAtFixedRate(new EventDetector(), 0, 100,
                TimeUnit.MILLISECONDS);
    }

    public void setStatusListener(StatusChangeListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * A single tick reads all pending events and error lines from the implementor, handles the
     * errors first, then routes each event to the listener registered under its key.
     */
    public class EventDetector implements Runnable {
        /**
         * A line that contains any of these substrings starts the wrong-JVM dialog path in
         * processError.
         */
        private final List<String> JVM_ERROR_MESSAGES = Arrays.asList(
             "Unable to find any JVMs",
             "Failed to re-execute into",
             "Skype Java Api doesn't support running under 64bit architectures under Mac OSX",
                "This Java instance does not support a 32-bit JVM",
                "No Java runtime"
        );
        /**
         * A line that contains any of these substrings reports NOT_RUNNING and calls exit, but
         * only while not initialized.
         */
        private final List<String> SYSTEM_ERROR_MESSAGES = Arrays.asList(
             "Address already in use"
        );

        /**
         * The last dialog shown; used to avoid stacking dialogs and to close it when Retry is
         * pressed.
         */
        private DialogController dialogController;

        /**
         * Every line is logged. A JVM match schedules a check that repeats every second, but only
         * if no such task exists yet; the handle stays non-null even after the task cancels
         * itself, so later matches schedule nothing until init or exit clears it. A system match
         * fires statusListener and calls exit, which also cancels the polling task this method
         * runs in.
         */
        public synchronized void processError(List<String> lines) {
            if(lines == null || lines.isEmpty()) {
                return;
            }
            lines.forEach(line -> {
                LOGGER.info("Util error stream: " + line);
                // StringUtils.contains returns false for a null line, so null entries fall through
                // to the system-message check and match nothing.
                if (JVM_ERROR_MESSAGES.stream().anyMatch(message -> StringUtils.contains(line, message))) {
                    if (showErrorFuture == null) {
                        showErrorFuture = taskExecutor.scheduleAtFixedRate(() -> {
                                    // Waits until the application context is initialized and no
                                    // error dialog is open; only the first tick that passes both
                                    // checks queues the dialog.
                                    if (isShowingErrorDialog() || !(context.isInitialized())) {
                                        return;
                                    }
                                    if (!dialogSheduled) {
                                        dialogSheduled = true;
                                        if (showErrorFuture != null) {
                                            showErrorFuture.cancel(true);
                                        }
                                        // The dialog is built on the JavaFX application thread, as
                                        // JavaFX requires for stages.
                                        Platform.runLater(this::showErrorDialog);
                                    }
                                }, 0, 1000,
                                TimeUnit.MILLISECONDS);
                    }
                } else {
                    for (String message : SYSTEM_ERROR_MESSAGES) {
                        if (StringUtils.contains(line, message)) {
                            LOGGER.error("Got system error message:" + line);
                            // Once initialized, system error lines are only logged.
                            if (!initialized) {
                                if (statusListener != null) {  //Address already in use
                                    StatusService.StatusChangeEvent event = new StatusService.StatusChangeEvent();
                                    event.message = message;
                                    event.additional = Connector.Status.NOT_RUNNING.toString();
                                    statusListener.onStatusChanged(event);
                                    statusListener = null;
                                    exit();
                                }
                            }
                        }
                    }
                }
            });
        }

        /**
         * False when no dialog has been built yet.
         */
        public synchronized boolean isShowingErrorDialog() {
            return dialogController != null && (dialogController.getStage().isShowing());
        }

        /**
         * Closing the dialog or pressing Exit ends the application. Retry closes the dialog and
         * calls init on the JavaFX thread, which waits there until init returns. This works
         * because a failed init left initialized false and init clears dialogSheduled and
         * showErrorFuture, so a new failure can show the dialog again.
         */
        public synchronized void showErrorDialog() {
            if (isShowingErrorDialog()) {
                return;
            }
            String message = messageSource.getMessage("error.wrong.jvm.arch");
            dialogController = stageFactory.getDialog(context.getStage(), message, event -> context.exit(),
                    new Button[]{buttonFactory.getButton(messageSource.getMessage("button.retry"), true, event -> {
                        if (dialogController != null) {
                            dialogController.close();
                        }
                        try {
                            init();
                        } catch (MacClientException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }), buttonFactory.getButton(messageSource.getMessage("button.exit"), false, event -> context.exit())}
            );
            dialogController.setLink(jvmUrl);
            context.getStageController().showDialog(dialogController);

        }

        /**
         * readEvents fills errorStrings as an out parameter. Events are routed only when their key
         * is in the connector or call map, and an unknown action is skipped. One try block covers
         * the whole loop, so any caught exception is logged and ends the rest of that tick's
         * batch.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            try {
                List<String> errorStrings = new ArrayList<>();
                Map<String, JSONObject> events = getClientImplementor().readEvents(errorStrings);
                processError(errorStrings);
                if (!events.isEmpty()) {
                    for (String key : events.keySet()) {
                        if (connectListeners.containsKey(key) || callListeners.containsKey(key)) {
                            JSONObject jo = events.get(key);
                            String action = (String) jo.get("action");
                            // Both message actions carry the message text in EventData and go to
                            // the same connector listener.
                            if ("messageReceived".equals(action)) {
                                ConnectorListener delegate = connectListeners.get(key);
                                String message = (String) jo.get("EventData");
                                // The library event classes have non-public constructors.
                                // Reflection takes a declared constructor (the first, or for Call
                                // and User the one-argument one) and opens it, so each branch
                                // depends on it accepting exactly the arguments passed here, such
                                // as (source, message text).
                                Constructor<ConnectorMessageEvent> constructor = (Constructor<ConnectorMessageEvent>) ConnectorMessageEvent.class.
                                        getDeclaredConstructors()[0];
                                constructor.setAccessible(true);
                                ConnectorMessageEvent event = constructor.
                                        newInstance(MacClient.this, message);
                                delegate.messageReceived(event);
                            } else if ("messageSent".equals(action)) {
                                ConnectorListener delegate = connectListeners.get(key);
                                String message = (String) jo.get("EventData");
                                Constructor<ConnectorMessageEvent> constructor = (Constructor<ConnectorMessageEvent>) ConnectorMessageEvent.class.
                                        getDeclaredConstructors()[0];
                                constructor.setAccessible(true);
                                ConnectorMessageEvent event = constructor.
                                        newInstance(MacClient.this, message);
                                delegate.messageSent(event);
                            } else if ("statusChanged".equals(action)) {
                                ConnectorListener delegate = connectListeners.get(key);
                                String statusStr = (String) jo.get("status");
                                Connector.Status status = Connector.Status.valueOf(statusStr);
                                Constructor<ConnectorStatusEvent> constructor = (Constructor<ConnectorStatusEvent>) ConnectorStatusEvent.class.
                                        getDeclaredConstructors()[0];
                                constructor.setAccessible(true);
                                ConnectorStatusEvent event = constructor.
                                        newInstance(MacClient.this, status);
                                delegate.statusChanged(event);
                            } else if ("callReceived".equals(action)) {
                                CallListener delegate = callListeners.get(key);
                                String callId = (String) jo.get("EventData");
                                Constructor<Call> constructor = (Constructor<Call>) Arrays.stream(Call.class.
                                        getDeclaredConstructors()).filter(c -> c.getParameterCount() == 1).findFirst().get();
                                constructor.setAccessible(true);
                                Call call = constructor.
                                        newInstance(callId);
                                try {
                                    delegate.callReceived(call);
                                } catch (SkypeException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            } else if ("callMaked".equals(action)) {
                                CallListener delegate = callListeners.get(key);
                                String callId = (String) jo.get("EventData");
                                Constructor<Call> constructor = (Constructor<Call>) Arrays.stream(Call.class.
                                        getDeclaredConstructors()).filter(c -> c.getParameterCount() == 1).findFirst().get();
                                constructor.setAccessible(true);
                                Call call = constructor.
                                        newInstance(callId);
                                try {
                                    delegate.callMaked(call);
                                } catch (SkypeException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            } else if ("chatMessageSent".equals(action)) {
                                ChatMessageListener delegate = chatListeners.get(key);
                                String chatId = (String) jo.get("EventData");
                                Constructor<ChatMessage> constructor = (Constructor<ChatMessage>) ChatMessage.class.
                                        getDeclaredConstructors()[0];
                                constructor.setAccessible(true);
                                ChatMessage chatMessage = constructor.
                                        newInstance(chatId);
                                try {
                                    delegate.chatMessageSent(chatMessage);
                                } catch (SkypeException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            } else if ("chatMessageReceived".equals(action)) {
                                ChatMessageListener delegate = chatListeners.get(key);
                                String chatId = (String) jo.get("EventData");
                                Constructor<ChatMessage> constructor = (Constructor<ChatMessage>) ChatMessage.class.
                                        getDeclaredConstructors()[0];
                                constructor.setAccessible(true);
                                ChatMessage chatMessage = constructor.
                                        newInstance(chatId);
                                try {
                                    delegate.chatMessageReceived(chatMessage);
                                } catch (SkypeException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        }
                    }
                }
            } catch (ParseException | InvocationTargetException | IllegalAccessException
                    | MacClientException | InstantiationException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the reply's "message" string equals "true", ignoring case, since
     * Boolean.valueOf treats every other value, null included, as false. For example, a
     * responseObject of {"message":"true"} gives true, and an uninitialized client (null reply)
     * gives false.
     */
    public boolean isSkypeRunning() {
        boolean result = false;

        try {
            JSONObject jo = executeCommand("connector.isRunning", null, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONObject responseObj = getResponseObject(jo);
                    if (responseObj != null) {
                        String boolStr = (String) responseObj.get("message");
                        result = Boolean.valueOf(boolStr);
                    }
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Does nothing for a null or empty status or a null listener; otherwise the status string is
     * both message and additional.
     */
    private void fireIsRunningStatusEvent(String statusStr, StatusChangeListener statusListener) {
        if (!StringUtils.isEmpty(statusStr)) {
            if (statusListener != null) {
                StatusChangeEvent event = new StatusChangeEvent();
                event.additional = statusStr;
                event.message = statusStr;
                statusListener.onStatusChanged(event);
            }
        }
    }

    /**
     * Sends the request "GET SKYPEVERSION " along with the reply prefix "SKYPEVERSION ", which is
     * 13 characters long. substring(13) keeps only what follows the prefix, so a reply of
     * "SKYPEVERSION x" gives "x". Returns null when not initialized, on an error envelope, or when
     * the reply has no responseObject.
     */
    public String getSkypeVersion() {
        String version = null;
        String name = "SKYPEVERSION";
        String command = "GET " + name + " ";
        String responseHeader = name + " ";
        List<String> params = new ArrayList<>();
        params.add(command);
        params.add(responseHeader);
        try {
            JSONObject jo = executeCommand("connector.executeResponseWithHeader", params, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONObject responseObj = getResponseObject(jo);
                    if (responseObj != null) {
                        String message = (String) responseObj.get("message");
                        version = message.substring(responseHeader.length());
                    }
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return version;
    }

    /**
     * Sent without waiting; failures are only logged.
     */
    public void connect() {
        try {
            executeCommand("connector.connect", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Logs the raw responseObject when the reply is an error envelope.
     */
    public void processAllCalls() {
        try {
            JSONObject jo = executeCommand("detector.processAllCalls", null, false);
            if (jo != null && hasError(jo)) {
                LOGGER.error(jo.get("responseObject"));
            }

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Sent without waiting; the reply is ignored.
     */
    public void detectorRecorderInitialized() {
        try {
            executeCommand("detector.RecorderInitialized", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * getInt maps a null, error or empty reply to 0, so this returns false in those cases. A
     * non-numeric "message" raises NumberFormatException, which is not caught here.
     */
    public boolean hasActiveCalls() {
        try {
            return getInt(executeCommand("skype.allActiveCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same rules as hasActiveCalls, for the in-progress count.
     */
    public boolean hasInProgressCalls() {
        try {
            return getInt(executeCommand("skype.inProgressCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Same rules as hasActiveCalls, for the processed count.
     */
    public boolean hasProcessedCalls() {
        try {
            return getInt(executeCommand("skype.processedCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * For example, a reply of {"message":"3"} gives 3, so the has...Calls callers return true. A
     * missing "message" key makes Integer.valueOf(null) throw NumberFormatException.
     */
    private int getInt(JSONObject object) {
        try {
            if (object == null || hasError(object)) {
                return 0;
            }
            JSONObject responseObj = getResponseObject(object);
            if (responseObj == null) {
                return 0;
            }
            String message = (String) responseObj.get("message");
            return Integer.valueOf(message);
        } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Two error forms are recognised: type "ERROR", or a responseObject string that contains the
     * quoted token "NO_RESPONSE". For example, {"message":"NO_RESPONSE"} counts as an error.
     * responseObject must be a String, or the cast throws ClassCastException.
     */
    private boolean hasError(JSONObject jo) {
        boolean result = false;
        if (jo != null) {
            if ("ERROR".equals(jo.get("type"))) {
                result = true;
            } else if (jo.containsKey("responseObject")) {
                if (((String)jo.get("responseObject")).contains("\"NO_RESPONSE\"")){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a missing or empty responseObject. A parse error is logged and rethrown.
     * Any other failure, such as a ClassCastException when the text is valid JSON but not an
     * object (for example "[1]"), is wrapped in a ParseException that carries the raw text.
     */
    private JSONObject getResponseObject(JSONObject jo) throws ParseException {
        JSONObject result = null;
        String responseObjStr = (String) jo.get("responseObject");
        if (!StringUtils.isEmpty(responseObjStr)) {
            try {
                JSONParser jp = new JSONParser();
                result = (JSONObject) jp.parse(responseObjStr);
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error : " + responseObjStr + "; with message:"  + e.getMessage());
                throw new ParseException(0, responseObjStr);
            }
        }
        return result;
    }

    /**
     * A bare JSON string becomes a one-element array that holds the parsed string. Objects,
     * numbers and other types are rejected with ParseException.
     */
    private JSONArray getResponseArray(JSONObject jo) throws ParseException {
        // Returns null for a missing or empty responseObject; a JSON array is returned as parsed.
        // The ParseException thrown for other types is caught by the first catch below, logged and
        // rethrown.
        JSONArray result = null;
        String responseObjStr = (String) jo.get("responseObject");
        if (!StringUtils.isEmpty(responseObjStr)) {
            try {
                JSONParser jp = new JSONParser();
                Object parsed = jp.parse(responseObjStr);
                if(parsed instanceof String) {
                    result = new JSONArray();
                    result.add(parsed);
                } else if(parsed instanceof JSONArray) {
                    result = (JSONArray) parsed;
                } else {
                    throw new ParseException(0, responseObjStr);
                }
            } catch (ParseException e) {
                LOGGER.error("Error parse: " + responseObjStr + "; With message:" + e.getMessage());
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error : " + responseObjStr + "; with message:" + e.getMessage());
                throw new ParseException(0, responseObjStr);
            }
        }
        return result;
    }

    /**
     * Returns "" rather than null when there is no usable reply; the name arrives hex-encoded and
     * is decoded as UTF-8.
     */
    public String getProfileFullName() {
        String result = "";
        try {
            JSONObject jo = executeCommand("skype.getProfileFullName", null, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONObject responseObj = getResponseObject(jo);
                    if (responseObj != null) {
                        result = decodeHexString((String) responseObj.get("message"));
                    }
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Each array element is a user id string passed to User's one-argument constructor. If one
     * construction fails, only that user is skipped. Every failure is caught and logged, so an
     * empty list stands for "no answer".
     */
    @SuppressWarnings("unchecked")
    public List<User> getConversationUsers() throws SkypeException {
        List<User> result = new ArrayList<>();
        try {
            JSONObject jo = executeCommand("detector.getConversationUsers", null, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONArray responseObj = getResponseArray(jo);
                    if (responseObj != null) {
                        for(int i = 0; i < responseObj.size(); i++) {
                            String userId = (String)responseObj.get(i);
                            Constructor<User> constructor = (Constructor<User>) Arrays.stream(User.class.getDeclaredConstructors())
                                    .filter(c -> c.getParameterCount() == 1).findFirst().get();
                            constructor.setAccessible(true);
                            try {
                                User user = constructor.newInstance(userId);
                                result.add(user);
                            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * The flag is sent as the text "true" or "false", as in the other boolean setters below.
     */
    public void setDebug(boolean isDebug) {
        List<String> params = new ArrayList<>();
        params.add("" + isDebug);
        try {
            executeCommand("connector.setDebug", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Sent as "true" or "false" text without waiting for a reply.
     */
    public void setDaemon(boolean isDaemon) {
        List<String> params = new ArrayList<>();
        params.add("" + isDaemon);
        try {
            executeCommand("skype.setDaemon", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Sent without parameters and without waiting.
     */
    public void sendProtocol() {
        try {
            executeCommand("connector.sendProtocol", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Sends the name as the only parameter, unchanged.
     */
    public void setApplicationName(String appName) {
        List<String> params = new ArrayList<>();
        params.add(appName);
        try {
            executeCommand("connector.setApplicationName", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Succeeds only when the reply's "message" is "true". On any other outcome it remembers a
     * non-null listener, fires access_status to the remembered listener and throws. A command or
     * parse failure skips the event because result stays false, but it still reaches the throw
     * with an empty status string.
     */
    public void setConnectBlock(String appName, StatusChangeListener statusListener) throws SkypeConnectionException {
        boolean result = false;
        String statusStr = null;
        List<String> params = new ArrayList<>();
        params.add(appName);
        try {
            JSONObject jo = executeCommand("detector.connectBlock", params, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONObject responseObj = getResponseObject(jo);
                    if (responseObj != null) {
                        statusStr = (String) responseObj.get("access_status");
                        String boolStr = (String) responseObj.get("message");
                        result = Boolean.valueOf(boolStr);
                    }
                }
            }
            if (!result) {
                if (statusListener != null) {
                    this.runningStatusListener = statusListener;
                }
                fireIsRunningStatusEvent(statusStr, runningStatusListener);
            } else {
                this.runningStatusListener = null;
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (!result) {
            throw new SkypeConnectionException("Connection exception", statusStr == null ? "" : statusStr);
        }
    }

    /**
     * The timeout is sent as decimal text; its unit is not set here.
     */
    public void setConnectTimeout(int timeOut) {
        List<String> params = new ArrayList<>();
        params.add("" + timeOut);
        try {
            executeCommand("connector.setConnectTimeout", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Same encoding as setConnectTimeout.
     */
    public void setCommandTimeout(int timeOut) {
        List<String> params = new ArrayList<>();
        params.add("" + timeOut);
        try {
            executeCommand("connector.setCommandTimeout", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * The six parameters are positional, so their order here must match what the implementor
     * reads. The log path is sent inside double quotes.
     */
    public void setServiceSettings(boolean isMessageSend, boolean isRecordChat, String notifyCallRecording, int outputPort, int micPort) {
        List<String> params = new ArrayList<>();
        params.add("" + isMessageSend);
        params.add("" + isRecordChat);
        params.add(notifyCallRecording);
        params.add("\"" + getProxyLogPath() + "\"");
        params.add("" + outputPort);
        params.add("" + micPort);
        try {
            executeCommand("service.setServiceSettings", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Puts the proxy log in the same directory as the root log file.
     */
    private String getProxyLogPath() {
        return settingService.getRootLog().getParent() + "/" + "callnote_proxy.log";
    }

    public void setInprogress(boolean inprogress) {
        List<String> params = new ArrayList<>();
        params.add("" + inprogress);
        try {
            executeCommand("callTracker.setInprogress", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void finish() {
        try {
            executeCommand("callTracker.finish", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Also empties the local participant and chat caches, so the next getter call does not return
     * data from before the reset.
     */
    public void reset() {
        try {
            executeCommand("callTracker.reset", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
        synchronized(cachedParticipants) {
            if(cachedParticipants != null) {
                cachedParticipants.clear();
            }
        }
        synchronized(cachedChatMessages) {
            if(cachedChatMessages != null) {
                cachedChatMessages.clear();
            }
        }
    }

    /**
     * Sent without waiting; failures are only logged.
     */
    public void onStop() {
        try {
            executeCommand("detector.RecorderOnStop", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Each participant becomes its own parameter; an empty list sends the command with no
     * parameters.
     */
    public void addParticipants(List<String> participants) {
        List<String> params = new ArrayList<>();
        for(String participant: participants ) {
            params.add(participant);
        }
        try {
             executeCommand("callTracker.addParticipants", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the cache as filled by the previous call's background refresh, then starts a new
     * refresh. For example, the first call after reset returns an empty list, and a later call
     * returns what the first refresh stored. A failed or unanswered fetch stores an empty list,
     * because the cache is always replaced with the received list.
     */
    public List<String> getParticipants() {
        List<String> participants = new ArrayList<>();
        synchronized (cachedParticipants) {
            if(this.cachedParticipants != null) {
                participants = new ArrayList<>(this.cachedParticipants);
            }
        }
        taskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                List<String> received = new ArrayList<>();
                try {
                    JSONObject jo = executeCommand("callTracker.getParticipants", null, true);
                    if (jo != null) {
                        if (!hasError(jo)) {
                            JSONArray responseObj = getResponseArray(jo);
                            if (responseObj != null) {
                                for (int i = 0; i < responseObj.size(); i++) {
                                    String participant = (String) responseObj.get(i);
                                    received.add(decodeHexString(participant));
                                }
                            }
                        }
                    }
                } catch (MacClientException | ParseException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                synchronized (cachedParticipants) {
                    cachedParticipants.clear();
                    cachedParticipants.addAll(received);
                }
            }
        });
        return participants;
    }

    /**
     * Both caches are guarded by synchronizing on the list objects themselves, so these fields
     * must never be reassigned.
     */
    List<String> cachedParticipants = new ArrayList<>();
    List<Message> cachedChatMessages = new ArrayList<>();
    /**
     * Same snapshot-then-refresh pattern as getParticipants. content and sender arrive
     * hex-encoded. The SimpleDateFormat is created inside the task, so no instance is shared
     * between threads. A time that does not match the pattern aborts the loop, and the cache gets
     * only the messages parsed before that entry.
     */
    public List<Message> getChatMessages() {
        List<Message> messages = new ArrayList<>();
        synchronized (cachedChatMessages) {
            if(this.cachedChatMessages != null) {
                messages = new ArrayList<>(this.cachedChatMessages);
            }
        }
        taskExecutor.submit(()-> {
                List<Message> received = new ArrayList<>();
                try {
                    JSONObject jo = executeCommand("callTracker.getChatMessages", null, true);
                    if (jo != null) {
                        if (!hasError(jo)) {
                            JSONArray responseObj = getResponseArray(jo);
                            if (responseObj != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                for (int i = 0; i < responseObj.size(); i++) {
                                    JSONObject messageJO = (JSONObject) responseObj.get(i);
                                    Message message = new Message();
                                    String hexString = (String) messageJO.get("content");
                                    String content = decodeHexString(hexString);
                                    message.setContent(content);
                                    LOGGER.info("Chat content:" + content);
                                    hexString = (String) messageJO.get("sender");
                                    message.setSender(decodeHexString(hexString));
                                    String timeStr = (String) messageJO.get("time");
                                    Date time = sdf.parse(timeStr);
                                    message.setTime(time);
                                    received.add(message);
                                }
                            }
                        }
                    }
                } catch (MacClientException | java.text.ParseException | ParseException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                synchronized (cachedChatMessages) {
                    cachedChatMessages.clear();
                    cachedChatMessages.addAll(received);
                }
        });
        return messages;
    }

    /**
     * True only when the reply's "message" is "true", ignoring case; every failure gives false.
     */
    public boolean hasConversationBlock() {
        boolean result = false;
        try {
            JSONObject jo = executeCommand("detector.hasConversationBlock", null, true);
            if (jo != null) {
                if (!hasError(jo)) {
                    JSONObject responseObj = getResponseObject(jo);
                    if (responseObj != null) {
                        result = Boolean.valueOf((String) responseObj.get("message"));
                    }
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }


    /**
     * parseHexBinary throws IllegalArgumentException for an odd length or a non-hex character.
     */
    public static byte[] toByteArray(String s) {
        return DatatypeConverter.parseHexBinary(s);
    }

    /**
     * A null or empty input is returned unchanged; otherwise each pair of hex digits is one byte,
     * read as UTF-8. For example, "4869" decodes to "Hi".
     */
    public static String decodeHexString(String hexString) {
        if(!StringUtils.isEmpty(hexString)) {
            byte[] bytes = toByteArray(hexString);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return hexString;
    }

    /**
     * Reads the static flag, which is true only after an init whose readiness check passed and
     * before the next exit.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The lookup happens on first use rather than at injection, so the bean named by
     * clientImplementorBeanName only has to exist by the time a method first needs it.
     */
    private ClientImplementor getClientImplementor() {
        if(clientImplementor == null) {
            BeanFactory beanFactory = appContext.getAutowireCapableBeanFactory();
            clientImplementor = beanFactory.getBean(clientImplementorBeanName, ClientImplementor.class);
        }
        return clientImplementor;
    }
}
