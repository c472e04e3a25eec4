package com.ralrino.service.account;

/**
 * Told when an account, or the conversation program, is connected or disconnected.
 */
public interface ConnectionListener {

    void onConnect(String username);

    void onDisconnect();
}
