/*
 * Base for account services. Localized names and status or dialog messages come from the service
 * id, which is the lower-cased account type. Listeners are kept by id, and a connected flag is
 * created on first use. isConnected recomputes that flag from the stored account key and name.
 * After Spring injection, afterPropertiesSet adds a listener that copies connect and disconnect
 * events onto the flag.
 */
package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.UploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAccountService extends UploadService implements AccountService, InitializingBean {

    @Autowired
    private LocaleMessageSource messageSource;
    /**
     * Keyed by id, so adding under an existing id replaces that listener. HashMap iteration does
     * not keep insertion order.
     */
    private Map<String, ConnectionListener> listeners = new HashMap<>();
    private BooleanProperty connectedProperty;

    @Override
    public List<ConnectionListener> getListeners() {
        // Returns a new list, so later additions do not change a list a caller is already
        // iterating, such as in check.
        return new ArrayList<>(listeners.values());
    }

    @Override
    public void addConnectionListener(String id, ConnectionListener listener) {
        // A null listener is ignored without error.
        if (listener != null) {
            listeners.put(id, listener);
        }
    }

    @Override
    public String getServiceId() {
        // Type DRIVE gives "drive", which serviceNameProperty also uses as the message key. A null
        // type gives "null".
        return Objects.toString(getType()).toLowerCase();
    }

    @Override
    public String getServiceName() {
        return serviceNameProperty().getValue();
    }

    @Override
    public StringProperty serviceNameProperty() {
        return serviceNameProperty(false);
    }

    @Override
    public StringProperty serviceNameProperty(boolean toUpperCase) {
        return toUpperCase ? messageSource.messageUpperProperty(getServiceId()) : messageSource.messageProperty(getServiceId());
    }

    @Override
    public String getDialogConnectMessage() {
        return messageSource.getMessage("dialog.account.connect", getServiceName());
    }

    @Override
    public String getConnectingMessage() {
        return messageSource.getMessage("status.account.connecting", getServiceName());
    }

    @Override
    public String getConnectedMessage() {
        return messageSource.getMessage("status.account.connected", getServiceName());
    }

    @Override
    public String getDialogConfirmMessage() {
        return messageSource.getMessage("dialog.account.send", getServiceName());
    }

    @Override
    public String getUploadingMessage(List<Call> calls) {
        // Call titles are joined with ", ", so two calls titled A and B give "A, B".
        return messageSource.getMessage("status.account.started.posting",
                getServiceName(),
                calls.stream().map(Call::getTitle).collect(Collectors.joining(", ")));
    }

    @Override
    public String toString() {
        return getServiceName() + " account service";
    }

    /**
     * Checks only the local settings: a stored token and account name. The token is never
     * validated against the service here.
     */
    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        // Writing the flag here is a side effect: every isConnected call also updates anything
        // bound to connectedProperty.
        connectedProperty().setValue(StringUtils.isNotBlank(account.key)
                && StringUtils.isNotBlank(account.name));
        return connectedProperty().getValue();
    }

    @Override
    public BooleanProperty connectedProperty() {
        if (connectedProperty == null) {
            connectedProperty = new SimpleBooleanProperty(false);
        }
        return connectedProperty;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registered under the concrete class name, so calling this again replaces the listener
        // instead of adding a second one.
        addConnectionListener(getClass().getName(), new ConnectionListener() {
            @Override
            public void onConnect(String username) {
                connectedProperty().setValue(true);
            }
            @Override
            public void onDisconnect() {
                connectedProperty().setValue(false);
            }
        });
    }
}
