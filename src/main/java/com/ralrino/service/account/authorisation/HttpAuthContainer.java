/*
 * Serves the local redirect target of a Google sign-in. handle() takes the "code" query parameter,
 * exchanges it at the configured token endpoint with the client id and secret, and keeps "access
 * refresh" in accessToken. It then answers the browser with the connected or disconnected text.
 * The client id, client secret and both texts must be set through the setters before the redirect
 * arrives. The caller polls getAccessToken() afterwards and resets it with setAccessToken(null)
 * before a new sign-in.
 */
package com.ralrino.service.account.authorisation;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Receives the browser's redirect after a Google sign-in on a local port (redirect URI
 * "http://127.0.0.1:&lt;port&gt;"), trades the code for the tokens and keeps them as
 * "&lt;access&gt; &lt;refresh&gt;" until a service reads them. The browser gets a short page with
 * the connected or the disconnected message.
 */
@Component
public class HttpAuthContainer implements Container {

    private static final Logger LOGGER = Logger.getLogger(HttpAuthContainer.class);

    /**
     * Defaults to 18090. It is reused in the redirect URI of the exchange, which must match the
     * one sent in the sign-in URL.
     */
    @Value("${google.auth.port:18090}")
    private int port;

    @Value("${google.token.url}")
    private String tokenUrl;

    private String clientId;
    private String clientSecret;
    private String accessToken;
    private String connectedMessage;
    private String disconnectedMessage;

    @Override
    public void handle(Request request, Response response) {
        // With no code, for example when the user declines, the disconnected text is shown and the
        // token is not changed.
        String code = request.getParameter("code");
        String message = disconnectedMessage;
        if (code != null) {
            try {
                // The redirect URI passed here must be exactly the one used when signing in, or
                // Google refuses the code.
                TokenResponse tokens = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(),
                        JacksonFactory.getDefaultInstance(), tokenUrl, clientId, clientSecret, code,
                        "http://127.0.0.1:" + port).execute();
                // The access token and refresh token are kept as one space-separated string.
                accessToken = tokens.getAccessToken() + " " + tokens.getRefreshToken();
                message = connectedMessage;
            } catch (IOException e) {
                // A failed exchange leaves the earlier token value and the disconnected message in
                // place.
                LOGGER.error(e.getMessage(), e);
            }
        }
        try {
            response.setContentType("text/html; charset=UTF-8");
            // defaultString turns a message that was never set into an empty paragraph.
            response.getPrintStream().print("<html><body><p>" + StringUtils.defaultString(message) + "</p></body></html>");
            response.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public int getPort() {
        return port;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }

    public void setDisconnectedMessage(String disconnectedMessage) {
        this.disconnectedMessage = disconnectedMessage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
