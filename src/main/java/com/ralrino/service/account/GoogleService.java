/*
 * Handles the account lifecycle shared by the Google services. open() resets the OAuth container
 * and opens the browser on Google's sign-in URL, built from the subclass's scope and the
 * container's local port. connect() must come after the browser's redirect has reached the
 * container: it takes the token from the container, asks the subclass for the account name and
 * stores both. Persistence goes through SettingService under the subclass's getTokenId() and
 * getNameId() keys. disconnect() deletes those keys and notifies the listeners.
 */
package com.ralrino.service.account;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.authorisation.GoogleOAuthContainer;
import com.ralrino.service.account.exceptions.ConnectException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * A Google account. open() shows Google's sign-in page in the browser, which redirects to the
 * local receiver of GoogleOAuthContainer; connect() then takes the tokens from it. The tokens are
 * stored as "&lt;access&gt; &lt;refresh&gt;" under getTokenId(), the name under getNameId().
 */
public abstract class GoogleService extends AbstractAccountService {

    private static final Logger LOGGER = Logger.getLogger(GoogleService.class);

    @Autowired
    private GoogleOAuthContainer oAuthContainer;
    @Autowired
    private SettingService settingService;
    @Autowired
    private LocaleMessageSource messageSource;

    @Value("${google.auth.url}")
    private String authUrl;

    /**
     * The scopes, already encoded for the URL.
     */
    public abstract String getScope();

    public abstract String getTokenId();

    public abstract String getNameId();

    /**
     * The account name shown to the user, read with the given token.
     */
    public abstract String getName(String token) throws ConnectException;

    /**
     * Subclasses reach the transport, JSON factory and credentials only through the container's
     * getters.
     */
    protected HttpTransport getTransport() {
        return oAuthContainer.getTransport();
    }

    protected JsonFactory getJsonFactory() {
        return oAuthContainer.getJsonFactory();
    }

    protected Credential getCredential(String token) {
        return oAuthContainer.getCredential(token);
    }

    /**
     * Reads the token string stored by setAccount(), as it was kept under getTokenId().
     */
    protected String getToken() {
        return settingService.getSettingValue(getTokenId());
    }

    @Override
    public void open() throws ConnectException {
        // Clears the token from an earlier sign-in, so connect() cannot accept a stale token
        // before the new redirect arrives.
        oAuthContainer.setAccessToken(null);
        // Sets the texts the container shows in the browser page after the redirect.
        oAuthContainer.setConnectedMessage(getConnectedMessage());
        oAuthContainer.setDisconnectedMessage(messageSource.getMessage("error.account.disconnected", getServiceName()));
        try {
            Desktop.getDesktop().browse(new URI(MessageFormat.format(
                    "{0}?response_type=code&access_type=offline&client_id={1}&redirect_uri=http://127.0.0.1:{2}&scope={3}",
                    authUrl, GoogleOAuthContainer.CLIENT_ID, String.valueOf(oAuthContainer.getPort()), getScope())));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    @Override
    public void connect() throws ConnectException {
        // The token is blank until the redirect has arrived and the code exchange has succeeded.
        String token = oAuthContainer.getAccessToken();
        if (StringUtils.isBlank(token)) {
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
        }
        // The name is fetched with the new token before anything is stored, so a failing getName()
        // leaves the stored account unchanged.
        setAccount(new AccountDto(token, null, getName(token)));
        check();
    }

    @Override
    public void disconnect() {
        try {
            // Listeners are notified only after both settings were deleted; if the deletion
            // throws, they are not notified.
            settingService.delete(getTokenId(), getNameId());
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        // The secret field of the DTO is not stored for Google accounts.
        settingService.setSetting(getTokenId(), account.key);
        settingService.setSetting(getNameId(), account.name);
    }

    @Override
    public AccountDto getAccount() {
        return new AccountDto(getToken(), null, settingService.getSettingValue(getNameId()));
    }
}
