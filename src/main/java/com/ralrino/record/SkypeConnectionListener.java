/*
 * Watches connector status changes and calls the lost-connection handler once the connector first
 * moves into not-running or not-available. Message events are ignored. lastStatus keeps the
 * previous status between events, so repeated events with the same lost status fire the handler
 * only once.
 */
package com.ralrino.record;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorListener;
import com.skype.connector.ConnectorMessageEvent;
import com.skype.connector.ConnectorStatusEvent;

import org.apache.log4j.Logger;

public class SkypeConnectionListener implements ConnectorListener {
    public Connector.Status lastStatus;
    public static final Logger LOGGER = Logger.getLogger(SkypeConnectionListener.class);
    public RecorderActionHandler lostConnectionHandler;

    public SkypeConnectionListener(RecorderActionHandler lostConnectionHandler) {
        this.lostConnectionHandler = lostConnectionHandler;
    }

    public void messageReceived(ConnectorMessageEvent connectorMessageEvent) {

    }

    public void messageSent(ConnectorMessageEvent connectorMessageEvent) {

    }

    public void statusChanged(ConnectorStatusEvent connectorStatusEvent) {
        Connector.Status status = connectorStatusEvent.getStatus();
        // Fires only on a change of status; the handler is optional and skipped when null.
        if (lastStatus != status &&
                (status == Connector.Status.NOT_RUNNING || status == Connector.Status.NOT_AVAILABLE) &&
                lostConnectionHandler != null
                ) {
            lostConnectionHandler.handle();
            LOGGER.info("Connection to skype was lost");
        }
        lastStatus = status;
    }
}
