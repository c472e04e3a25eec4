/*
 * Builds a fixed list of five detectors: the Spring-made Skype one first, then four
 * settings-driven ones scheduled on the shared executor. Changes of their conversation and process
 * properties become callbacks, keyed by listener id. The listener maps are concurrent because
 * events fire on whichever thread set the property, often an executor thread. A combined binding
 * reports whether any conversation is going on, and check replays the current state to listeners.
 */
package com.ralrino.conversation;

import com.ralrino.record.ServerSocketsManager;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds one detector per conversation type and tells listeners, by type, when a conversation
 * starts or stops and when a program's process starts.
 */
@Component
public class CallDetectorResolver {

    @Autowired
    private SkypeCallDetector skypeCallDetector;

    @Autowired
    private SettingService settingService;

    @Autowired
    private WindowFinder windowFinder;

    @Autowired
    private ServerSocketsManager serverSocketsManager;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    private List<CallDetector> detectors;

    private BooleanExpression conversationProperty;

    /**
     * Keyed by id, so adding a listener under an id already in use replaces the old one instead of
     * calling both.
     */
    private final Map<String, Consumer<ConversationType>> startListeners = new ConcurrentHashMap<>();

    private final Map<String, Consumer<ConversationType>> stopListeners = new ConcurrentHashMap<>();

    private final Map<String, Consumer<ConversationType>> processListeners = new ConcurrentHashMap<>();

    @PostConstruct
    private void init() {
        // Runs after injection because newDetector needs settingService, windowFinder,
        // serverSocketsManager and the executor; Skype stays first, so getFirstConversationType
        // prefers it when calls overlap.
        detectors = Arrays.asList(skypeCallDetector,
                newDetector(ConversationType.VIBER, "Viber"),
                newDetector(ConversationType.GOTOMEETING, "GoToMeeting"),
                newDetector(ConversationType.WEBEX, "WebEx"),
                newDetector(ConversationType.FACETIME, "FaceTime"));
        for (CallDetector detector : detectors) {
            // One listener per detector chooses the start or stop map from the new value and fires
            // on the thread that changed the property.
            detector.conversation.addListener((observable, oldValue, started) ->
                    fire(started ? startListeners : stopListeners, detector.getType()));
            // Only a change to true fires, so a program that keeps running is reported once, not
            // on every poll.
            detector.conversationProcess.addListener((observable, oldValue, running) -> {
                if (running) {
                    fire(processListeners, detector.getType());
                }
            });
        }
        // Lists each conversation property as a dependency, so the binding recomputes
        // hasConversation when any of them changes.
        conversationProperty = Bindings.createBooleanBinding(this::hasConversation,
                detectors.stream().map(detector -> detector.conversation).toArray(Observable[]::new));
    }

    /**
     * A detector found by its settings, polled every second.
     */
    private CallDetector newDetector(ConversationType type, String name) {
        CallDetector detector = new CallDetector(type, name, settingService, windowFinder, serverSocketsManager);
        // First run one second after creation, then one second after each run ends, so slow
        // process scans cannot pile up.
        taskExecutor.scheduleWithFixedDelay(detector::find, 1, 1, TimeUnit.SECONDS);
        return detector;
    }

    private void fire(Map<String, Consumer<ConversationType>> listeners, ConversationType type) {
        // Runs listeners on the caller's thread in map order; a listener that throws stops the
        // ones after it.
        listeners.values().forEach(listener -> listener.accept(type));
    }

    /**
     * Tells the listeners the current state: a start for each conversation going on and a
     * process event for each program running.
     */
    public void check() {
        // Unlike the change listeners, this fires for states already reached, e.g. a listener
        // added during a call gets its start here; for each detector the process event comes
        // before the start.
        for (CallDetector detector : detectors) {
            if (detector.conversationProcess.get()) {
                fire(processListeners, detector.getType());
            }
            if (detector.conversation.get()) {
                fire(startListeners, detector.getType());
            }
        }
    }

    public BooleanExpression conversationProperty() {
        return conversationProperty;
    }

    public boolean hasConversation() {
        return hasConversation(null);
    }

    /**
     * Whether a conversation of the type, or of any type when null, is going on.
     */
    public boolean hasConversation(ConversationType type) {
        // Null matches every detector, so hasConversation() asks about all five.
        return detectors.stream().anyMatch(detector -> (type == null || detector.getType() == type) && detector.conversation.get());
    }

    /**
     * Type of the first detector with a conversation; null when there is none.
     */
    public ConversationType getFirstConversationType() {
        return detectors.stream().filter(detector -> detector.conversation.get()).map(CallDetector::getType).findFirst().orElse(null);
    }

    public List<CallDetector> getDetectors() {
        return detectors;
    }

    public List<CallDetector> getDetectors(Predicate<CallDetector> filter) {
        return detectors.stream().filter(filter).collect(Collectors.toList());
    }

    public CallDetector getDetector(ConversationType type) {
        // Throws IndexOutOfBoundsException for a type without a detector; every ConversationType
        // value has one in the list built by init.
        return getDetectors(detector -> detector.getType() == type).get(0);
    }

    public SkypeCallDetector getSkypeCallDetector() {
        return skypeCallDetector;
    }

    public void addStartListener(String id, Consumer<ConversationType> listener) {
        startListeners.put(id, listener);
    }

    public void addStopListener(String id, Consumer<ConversationType> listener) {
        stopListeners.put(id, listener);
    }

    public void addProcessListener(String id, Consumer<ConversationType> listener) {
        processListeners.put(id, listener);
    }
}
