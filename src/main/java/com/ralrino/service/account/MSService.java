/*
 * Handles the sign-in and token flow shared by the Microsoft account services. open() sends the
 * browser to the sign-in URL, whose redirect points at the maker's server and whose state carries
 * the user's e-mail. connect() then downloads the code stored for that e-mail, exchanges it at the
 * token endpoint through requestTokens() and reads the display name from the API. upload()
 * refreshes the access token before a subclass sends anything. The access token, refresh token and
 * name live in three settings, written by setAccount() and read by getAccount().
 */
package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * A Microsoft account. The sign-in page redirects to the maker's server, which keeps the code
 * under the user's e-mail; connect() fetches it and trades it for tokens at the token endpoint.
 * The access token is stored under getTokenId(), the refresh token under getSecretId() and the
 * name under getNameId().
 */
public abstract class MSService extends AbstractAccountService {

    private static final Logger LOGGER = Logger.getLogger(MSService.class);

    /**
     * Sent both as client_id in the sign-in URL and in every token form, so these two must stay
     * the same.
     */
    public static final String CLIENT_ID = "MS_CLIENT_ID_PLACEHOLDER";

    @Autowired
    protected LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;

    @Value("${ms.auth.url}")
    private String authUrl;
    @Value("${ms.token.url}")
    private String tokenUrl;
    @Value("${ms.api.url}")
    protected URI api;
    @Value("${server.protocol}")
    private String serverProtocol;
    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;

    public abstract String getScope();

    public abstract String getTokenId();

    public abstract String getNameId();

    public abstract String getSecretId();

    /**
     * Every subclass reports ONEDRIVE unless it overrides this method.
     */
    @Override
    public AccountType getType() {
        return AccountType.ONEDRIVE;
    }

    @Override
    public String getHost() {
        // The account host is taken from the configured sign-in URL.
        return URI.create(authUrl).getHost();
    }

    // The server path for the code, e.g. ".../onedrive/token/add"
    private String getTokenUrl(String action) {
        return MessageFormat.format("{0}://{1}/{2}/{3}/token/{4}", serverProtocol, serverHost, serverAppName, getServiceId(), action);
    }

    /**
     * Package-visible builder of the sign-in URI. Every value is URL-encoded, and the state is the
     * user's e-mail so the server can file the code under it. A null e-mail makes URLEncoder throw
     * a NullPointerException.
     */
    URI getSignInUri() {
        return URI.create(MessageFormat.format("{0}?client_id={1}&scope={2}&response_type=code&redirect_uri={3}&state={4}",
                authUrl, CLIENT_ID, encode(getScope()), encode(getTokenUrl("add")), encode(settingService.getEmail())));
    }

    @Override
    public void open() throws ConnectException {
        try {
            // Desktop throws UnsupportedOperationException where browsing is not supported; that
            // case and I/O failures both become the same ConnectException.
            Desktop.getDesktop().browse(getSignInUri());
        } catch (IOException | UnsupportedOperationException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    /**
     * Reads JSON {"code"} from the maker's server, trades the code for tokens, then reads the name
     * from the "me" object.
     */
    @Override
    public void connect() throws ConnectException {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            // The code is fetched from the "get" path with the encoded e-mail appended. A response
            // without "code" raises JSONException, which is reported as a connection failure.
            String code = new JSONObject(EntityUtils.toString(client.execute(
                    new HttpGet(getTokenUrl("get") + "/" + encode(settingService.getEmail()))).getEntity())).getString("code");
            // The redirect_uri must equal the one sent in the sign-in URL, otherwise the token
            // endpoint refuses the code.
            JSONObject tokens = requestTokens("authorization_code", "code", code, "redirect_uri", getTokenUrl("add"));
            String token = tokens.getString("access_token");
            JSONObject user = new JSONObject(EntityUtils.toString(client.execute(
                    new HttpGet(api + "/me?access_token=" + encode(token))).getEntity()));
            // The tokens and the name are stored only after all three requests have succeeded.
            setAccount(new AccountDto(token, tokens.getString("refresh_token"), user.getString("name")));
        } catch (IOException | JSONException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
        // Runs outside the try block, so it is skipped whenever the exchange failed and a
        // ConnectException was thrown.
        check();
    }

    /**
     * The varargs are read as name and value pairs. For example, ("refresh_token",
     * "refresh_token", s) posts client_id, grant_type=refresh_token and refresh_token=s. An odd
     * count of params throws ArrayIndexOutOfBoundsException.
     */
    private JSONObject requestTokens(String grant, String... params) throws IOException {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("client_id", CLIENT_ID));
        form.add(new BasicNameValuePair("grant_type", grant));
        for (int i = 0; i < params.length; i += 2) {
            form.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        HttpPost post = new HttpPost(tokenUrl);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        // Each request uses its own client, which is closed when the body has been read.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            return new JSONObject(EntityUtils.toString(client.execute(post).getEntity()));
        }
    }

    private static String encode(String value) {
        // Uses form encoding, so a space becomes "+" and "@" becomes "%40".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void disconnect() {
        try {
            // The three settings are deleted together, and listeners are notified only when the
            // deletion succeeds.
            settingService.delete(getTokenId(), getSecretId(), getNameId());
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    @Override
    public void setAccount(AccountDto account) {
        settingService.setSetting(getTokenId(), account.key);
        settingService.setSetting(getSecretId(), account.secret);
        settingService.setSetting(getNameId(), account.name);
    }

    @Override
    public AccountDto getAccount() {
        return new AccountDto(settingService.getSettingValue(getTokenId()), settingService.getSettingValue(getSecretId()),
                settingService.getSettingValue(getNameId()));
    }

    /**
     * Renews the access token with the refresh token (access tokens last an hour); subclasses
     * send the files after it.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        // A missing connection throws a processed exception, so the caller shows the disconnected
        // text instead of replacing it.
        String disconnectedMessage = messageSource.getMessage("error.account.disconnected", getServiceName());
        if (!isConnected()) {
            throw new UploadException(disconnectedMessage, true);
        }
        AccountDto account = getAccount();
        try {
            // The stored refresh token is exchanged on every upload. optString keeps the old
            // refresh token when the response carries no new one.
            JSONObject tokens = requestTokens("refresh_token", "refresh_token", account.secret);
            setAccount(new AccountDto(tokens.getString("access_token"), tokens.optString("refresh_token", account.secret), account.name));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // An I/O failure is left unprocessed, so the caller may replace the message with a
            // connection message.
            throw new UploadException(e.getMessage());
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            // A reply without "access_token", such as an error response for a revoked refresh
            // token, parses to a JSONException and is treated as a disconnected account.
            throw new UploadException(disconnectedMessage, true);
        }
    }
}
