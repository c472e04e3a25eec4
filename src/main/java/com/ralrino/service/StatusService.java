package com.ralrino.service;

import com.ralrino.ui.StatusRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

import org.springframework.stereotype.Service;

/**
 * The messages of the status bar. A process is shown as ongoing until it is reported done or
 * failed. The renderers get every change on the FX thread.
 */
@Service
public class StatusService {

    public enum Status {
        ONGOING, SUCCESSFUL, FAILED
    }

    public static class Message {
        private final String id;
        private final String message;
        private final Status status;

        Message(String id, String message, Status status) {
            this.id = id;
            this.message = message;
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * A change of a connection's state; additional holds its details.
     */
    public static class StatusChangeEvent {
        public String message;
        public String additional;
    }

    public interface StatusChangeListener {
        void onStatusChanged(StatusChangeEvent event);
    }

    private final List<Message> messages = new ArrayList<>();

    private final List<StatusRenderer> renderers = new CopyOnWriteArrayList<>();

    private final AtomicLong lastId = new AtomicLong();

    /**
     * Shows the message as an ongoing process.
     *
     * @return the process id for showProcessOk and showProcessError
     */
    public String appendProcess(String message) {
        String id = String.valueOf(lastId.incrementAndGet());
        update(id, message, Status.ONGOING);
        return id;
    }

    public void appendMessage(String message, Status status) {
        update(String.valueOf(lastId.incrementAndGet()), message, status);
    }

    public void appendOk(String message) {
        appendMessage(message, Status.SUCCESSFUL);
    }

    public void appendError(String message) {
        appendMessage(message, Status.FAILED);
    }

    /**
     * Marks the process done, keeping its message.
     */
    public void showProcessOk(String id) {
        update(id, null, Status.SUCCESSFUL);
    }

    public void showProcessOk(String message, String id) {
        update(id, message, Status.SUCCESSFUL);
    }

    /**
     * Marks the process failed, keeping its message.
     */
    public void showProcessError(String id) {
        update(id, null, Status.FAILED);
    }

    public void showProcessError(String message, String id) {
        update(id, message, Status.FAILED);
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public void addRenderer(StatusRenderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Replaces the message with this id, or adds it when it is not shown (any more). A null text
     * keeps the text shown.
     */
    private void update(String id, String message, Status status) {
        List<Message> shown;
        synchronized (messages) {
            int index = 0;
            while (index < messages.size() && !messages.get(index).id.equals(id)) {
                index++;
            }
            if (index < messages.size()) {
                messages.set(index, new Message(id, message != null ? message : messages.get(index).message, status));
            } else if (message != null) {
                messages.add(new Message(id, message, status));
            }
            shown = new ArrayList<>(messages);
        }
        Platform.runLater(() -> renderers.forEach(renderer -> renderer.onRenderMessages(shown)));
    }
}
