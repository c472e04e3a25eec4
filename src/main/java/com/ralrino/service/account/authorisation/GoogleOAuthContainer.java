/*
 * Sets up a Spring-managed HTTP authorisation container with the Google client id and secret, then
 * serves it over a socket on the container's port from a background task. Port, connection
 * messages and access token are read and written through that container rather than kept here.
 * Stored token strings are turned into Google credentials that share one lazily built transport
 * and JSON factory. The socket connection opened at startup is closed when the bean is destroyed.
 */
package com.ralrino.service.account.authorisation;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GoogleOAuthContainer implements InitializingBean {
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private HttpAuthContainer authContainer;
    @Value("${google.token.url}")
    private String tokenUrl;

    // google api
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final Logger LOGGER = Logger.getLogger(GoogleOAuthContainer.class);

    private HttpTransport transport;
    private JacksonFactory jsonFactory;
    /**
     * Assigned on the executor thread once the server is created; stays null if startup has not
     * run or failed before that point.
     */
    private Connection connection;

    /**
     * Created on first use and reused for every credential afterwards; getJsonFactory works the
     * same way.
     */
    public HttpTransport getTransport() {
        if (transport == null) {
            transport = new NetHttpTransport();
        }

        return transport;
    }

    public JacksonFactory getJsonFactory() {
        if (jsonFactory == null) {
            jsonFactory = new JacksonFactory();
        }

        return jsonFactory;
    }

    /**
     * The token is split on whitespace: the first part becomes the access token and the second the
     * refresh token, so the stored value must hold at least two parts, such as an access value and
     * a refresh value separated by a space.
     */
    public Credential getCredential(String token) {
        final String[] tokens = StringUtils.split(token);

        Credential credential = new GoogleCredential.Builder()
                .setJsonFactory(getJsonFactory()).setTransport(getTransport())
                .setClientSecrets(CLIENT_ID, CLIENT_SECRET).setTokenServerEncodedUrl(tokenUrl).build();

        return credential.setAccessToken(tokens[0]).setRefreshToken(tokens[1]);
    }

    public int getPort() {
        return authContainer.getPort();
    }

    public void setConnectedMessage(String message) {
        authContainer.setConnectedMessage(message);
    }

    public void setDisconnectedMessage(String message) {
        authContainer.setDisconnectedMessage(message);
    }

    public String getAccessToken() {
        return authContainer.getAccessToken();
    }

    public void setAccessToken(String accessToken) {
        authContainer.setAccessToken(accessToken);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        authContainer.setClientId(CLIENT_ID);
        authContainer.setClientSecret(CLIENT_SECRET);

        // Client id and secret are set first so the container holds them before the server can
        // accept requests. The server starts on the executor, so bean startup does not wait for
        // the socket bind, and an IOException such as a busy port is only logged.
        taskExecutor.submit(() -> {
            try {
                Server server = new ContainerServer(authContainer);
                connection = new SocketConnection(server);
                SocketAddress address = new InetSocketAddress(authContainer.getPort());
                connection.connect(address);
            } catch (IOException e) {
                LOGGER.error(e);
            }
        });
    }

    @PreDestroy
    public void close() throws IOException {
        // Null when the server never started, so there is nothing to close.
        if (connection != null) {
            connection.close();
        }
    }
}
