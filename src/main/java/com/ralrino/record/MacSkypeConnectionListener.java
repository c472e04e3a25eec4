/*
 * Reacts to Skype connector status events by calling the lost-connection handler, if one is set,
 * when the status changes to NOT_RUNNING, NOT_AVAILABLE or PENDING_AUTHORIZATION. Events that
 * repeat the last status are ignored.
 */
package com.ralrino.record;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorStatusEvent;

public class MacSkypeConnectionListener extends SkypeConnectionListener {

    public MacSkypeConnectionListener(RecorderActionHandler lostConnectionHandler) {
        super(lostConnectionHandler);
    }

    @Override
    public void statusChanged(ConnectorStatusEvent connectorStatusEvent) {
        Connector.Status status = connectorStatusEvent.getStatus();
        if (lastStatus != status) {
            if (status == Connector.Status.NOT_RUNNING ||
                    status == Connector.Status.NOT_AVAILABLE ||
                    status == Connector.Status.PENDING_AUTHORIZATION) {
                if (lostConnectionHandler != null) {
                    lostConnectionHandler.handle();
                    LOGGER.info("Connection to skype was lost");
                }
            }
        }
        // Updated on every event. NOT_RUNNING twice calls the handler once, but NOT_RUNNING then
        // NOT_AVAILABLE calls it twice.
        lastStatus = status;
    }
}
