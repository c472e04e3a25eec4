package com.ralrino.service.account;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * A Microsoft account. As for Facebook, the sign-in page redirects to the maker's server, which
 * keeps the tokens under the user's e-mail until connect() fetches them. The access token is
 * stored under getTokenId(), the refresh token under getSecretId() and the name under getNameId().
 */
public abstract class MSService extends AbstractAccountService {

    private static final Logger LOGGER = Logger.getLogger(MSService.class);

    public static final String CLIENT_ID = "MS_CLIENT_ID_PLACEHOLDER";

    @Autowired
    protected LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;

    @Value("${ms.auth.url}")
    private String authUrl;
    @Value("${ms.api.url}")
    private String apiUrl;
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

    @Override
    public AccountType getType() {
        return AccountType.ONEDRIVE;
    }

    @Override
    public String getHost() {
        return URI.create(authUrl).getHost();
    }

    // The server path for the tokens, e.g. ".../onedrive/token/add"
    private String getTokenUrl(String action) {
        return MessageFormat.format("{0}://{1}/{2}/{3}/token/{4}", serverProtocol, serverHost, serverAppName, getServiceId(), action);
    }

    @Override
    public void open() throws ConnectException {
        try {
            Desktop.getDesktop().browse(new URI(MessageFormat.format("{0}?client_id={1}&scope={2}&response_type=code&redirect_uri={3}&state={4}",
                    authUrl, CLIENT_ID, URLEncoder.encode(getScope(), StandardCharsets.UTF_8.name()), getTokenUrl("add"),
                    URLEncoder.encode(settingService.getEmail(), StandardCharsets.UTF_8.name()))));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    /**
     * Reads JSON {"token", "refresh"} from the maker's server, then the name from the "me" object.
     */
    @Override
    public void connect() throws ConnectException {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            JSONObject tokens = new JSONObject(EntityUtils.toString(client.execute(
                    new HttpGet(getTokenUrl("get") + "/" + URLEncoder.encode(settingService.getEmail(), StandardCharsets.UTF_8.name()))).getEntity()));
            String token = tokens.getString("token");
            JSONObject user = new JSONObject(EntityUtils.toString(client.execute(
                    new HttpGet(apiUrl + "/me?access_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name()))).getEntity()));
            setAccount(new AccountDto(token, tokens.optString("refresh"), user.getString("name")));
        } catch (IOException | JSONException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
        check();
    }

    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        connectedProperty().setValue(StringUtils.isNotBlank(account.key) && StringUtils.isNotBlank(account.name));
        return connectedProperty().getValue();
    }

    @Override
    public void disconnect() {
        try {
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
     * Stops the upload when the account is no longer signed in; subclasses send the files after it.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        if (!isConnected()) {
            throw new UploadException(messageSource.getMessage("error.account.disconnected", getServiceName()), true);
        }
    }
}
