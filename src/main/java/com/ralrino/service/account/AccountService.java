/*
 * Contract for an external account that the app connects to and uploads calls to. The defaults
 * make each service connectible and able to take all four upload types unless a service overrides
 * them. check pushes the current connection state to each listener.
 */
package com.ralrino.service.account;

import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

public interface AccountService {

    String getServiceId();
    String getServiceName();
    StringProperty serviceNameProperty();
    StringProperty serviceNameProperty(boolean upperCase);
    String getDialogConnectMessage();
    String getConnectingMessage();
    String getConnectedMessage();
    String getDialogConfirmMessage();
    String getUploadingMessage(List<Call> calls);
    String getHost();
    AccountType getType();
    void open() throws ConnectException;
    void connect() throws ConnectException;
    boolean isConnected();
    /**
     * AccountServiceResolverImpl.getServices(boolean) sorts services by this value.
     */
    default boolean isConnectible() {
        return true;
    }
    BooleanProperty connectedProperty();
    /**
     * isConnected is evaluated once per listener, so with no listeners it is never called and no
     * state is refreshed.
     */
    default void check() {
        getListeners().forEach(listener -> {
            if (isConnected()) {
                listener.onConnect(getAccount().name);
            } else {
                listener.onDisconnect();
            }
        });
    }
    void disconnect();
    void addConnectionListener(String id, ConnectionListener listener);
    List<ConnectionListener> getListeners();
    void setAccount(AccountDto accountDto);
    AccountDto getAccount();
    /**
     * supports checks this list, so a service narrows the types it accepts by overriding only this
     * method.
     */
    default List<UploadType> getSupportedUploads() {
        return Arrays.asList(UploadType.VIDEO, UploadType.AUDIO, UploadType.TEXT, UploadType.SNAPSHOT);
    }
    default boolean supports(UploadType type) {
        return getSupportedUploads().contains(type);
    }
    void upload(List<Call> calls, List<UploadType> types) throws UploadException;
}
