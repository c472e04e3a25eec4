package com.ralrino.tools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Network checks. The connection counts as up when the licence server answers; its address is
 * given by Spring when the program starts.
 */
@Component
public class NetUtil {

    private static final int TIMEOUT = 3000;

    private static volatile String serverHost;

    private static volatile int serverPort;

    private static volatile Boolean connected;

    @Autowired
    void setServer(@Value("${server.protocol}") String protocol, @Value("${server.host}") String host) {
        serverHost = StringUtils.substringBefore(host, ":");
        serverPort = NumberUtils.toInt(StringUtils.substringAfter(host, ":"), "https".equals(protocol) ? 443 : 80);
    }

    public static boolean hasInternetConnection() {
        return hasInternetConnection(false);
    }

    /**
     * @param useCached take the result of the last check, when there was one
     */
    public static boolean hasInternetConnection(boolean useCached) {
        if (!useCached || connected == null) {
            connected = serverHost != null && connect(serverHost, serverPort);
        }
        return connected;
    }

    /**
     * Whether the host ("name" or "name:port", port 443 by default) accepts a connection.
     */
    public static boolean isReachable(String host) {
        return connect(StringUtils.substringBefore(host, ":"), NumberUtils.toInt(StringUtils.substringAfter(host, ":"), 443));
    }

    private static boolean connect(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
