/*
 * Connects the app to an Evernote account and uploads calls as notes. open() fetches a temporary
 * OAuth token from Evernote and opens the browser on the authorization page, with a callback to
 * the app's own server keyed by the user's e-mail. connect() then fetches the resulting
 * credentials from that server, looks up the user name and saves all three values as settings.
 * Those settings are the shared state: getAccount() reads them on every call, getProcessor()
 * builds an EvernoteProcessor from them for isConnected(), getNotebooks() and upload(), and
 * disconnect() deletes them.
 */
package com.ralrino.service.account;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.TException;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.EvernoteAuthException;
import com.ralrino.service.account.exceptions.EvernoteEmptyFileException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EvernoteService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private SettingService settingService;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Value("${server.host}")
    private String serverHost;

    @Value("${server.app.name}")
    private String serverAppName;

    @Value("${server.protocol}")
    private String serverProtocol;

    @Value("${evernote.url}")
    private String evernoteUrl;

    private Long quota;

    /**
     * JSON keys that connect() requires in the app server's reply; if either is missing, the
     * connection fails.
     */
    public static final String TOKEN = "token";
    public static final String STORE_URL = "storeUrl";

    private static final Logger LOGGER = Logger.getLogger(EvernoteService.class);

    /**
     * The callback is the server's token/add path ending in the user's e-mail, so the server can
     * file the token under that e-mail and connect() can later fetch it from token/get with the
     * same e-mail.
     */
    private URI getOpenUrl() throws URISyntaxException {
        String addUrl = serverProtocol + "://" + serverHost + "/" + serverAppName + "/evernote/token/add/" + settingService.getEmail();
        return new URI(evernoteUrl + "/oauth?" +
                "oauth_consumer_key=EVERNOTE_CONSUMER_KEY_PLACEHOLDER&oauth_signature=EVERNOTE_CONSUMER_SECRET_PLACEHOLDER%26&oauth_signature_method=PLAINTEXT&oauth_timestamp=" +
                        System.currentTimeMillis() + "&oauth_callback=" + addUrl);
    }

    /**
     * The five-argument URI constructor takes serverHost as the authority, so a "host:port" value
     * works, and it percent-encodes characters in the path that are illegal there.
     */
    private URI getTokenUrl() throws URISyntaxException {
        return new URI(serverProtocol, serverHost, "/" + serverAppName + "/evernote/token/get/" + settingService.getEmail(), null, null);
    }

    /**
     * Credentials are read from settings on each call, so a processor always uses whatever
     * setAccount() or disconnect() left last.
     */
    private EvernoteProcessor getProcessor() {
        return EvernoteProcessor.getInstance(getAccount().key, getAccount().secret, messageSource);
    }

    /**
     * A null account is ignored; otherwise all three settings are overwritten, including with
     * blank values.
     */
    @Override
    public void setAccount(AccountDto account) {
        if (account != null) {
            settingService.setSetting("evernote-store-url", account.key);
            settingService.setSetting("evernote-token", account.secret);
            settingService.setSetting("evernote-account", account.name);
        }
    }

    @Override
    public AccountDto getAccount() {
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue("evernote-store-url");
        accountDto.secret = settingService.getSettingValue("evernote-token");
        accountDto.name = settingService.getSettingValue("evernote-account");

        return accountDto;
    }


    @Override
    public String getHost() {
        return URI.create(evernoteUrl).getHost();
    }

    @Override
    public AccountType getType() {
        return AccountType.EVERNOTE;
    }


    @Override
    public void open() throws ConnectException {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            // The reply is form-encoded text, not JSON, so the temporary token is pulled out with
            // getValue().
            String responseText = EntityUtils.toString(client.execute(new HttpGet(getOpenUrl())).getEntity());
            String tempToken = getValue(responseText, "oauth_token");

            Desktop.getDesktop().browse(new URI(evernoteUrl + "/OAuth.action?oauth_token=" + tempToken));
        } catch (URISyntaxException | IOException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    /**
     * Works only after open() and the user's approval at Evernote, since the server holds the
     * token only once the OAuth callback has reached it.
     */
    @Override
    public void connect() throws ConnectException {
        JSONObject response;
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            response = new JSONObject(EntityUtils.toString(client.execute(new HttpGet(getTokenUrl())).getEntity()));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
        if (response.has(TOKEN) && response.has(STORE_URL)) {
            String token = response.getString(TOKEN);
            String storeUrl = response.getString(STORE_URL);
            // If the user lookup fails, nothing is stored and the connection fails.
            try {
                setAccount(new AccountDto(token, storeUrl,
                        EvernoteProcessor.getInstance(token, storeUrl, messageSource).getUser().getUsername()));
            } catch (EDAMUserException | EDAMSystemException | TException e) {
                LOGGER.error(e.getMessage(), e);
                throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
            }

            // Runs only after the account is saved, so listeners see the new user name.
            check();

        } else
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
    }

    /**
     * isConnected() is evaluated once per listener, so each listener costs one remote user lookup,
     * and with no listeners nothing is checked.
     */
    @Override
    public void check() {
        getListeners().forEach(listener -> {
            if (isConnected())
                listener.onConnect(getAccount().name);
            else
                listener.onDisconnect();
        });
    }

    /**
     * Any failure yields an empty list, so a caller cannot tell "no notebooks" from a failed
     * request.
     */
    public List<Notebook> getNotebooks() {
        try {
            return getProcessor().getNotebooks();
        } catch (Exception e) {
            LOGGER.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * First sets the property from local data alone (all three settings non-blank), then verifies
     * remotely. Only AUTH_EXPIRED turns it false; any other error, such as a network failure,
     * leaves it true, so with settings present and no network the result is true.
     */
    @Override
    public boolean isConnected() {
        AccountDto account = getAccount();
        boolean hasAuthData = StringUtils.isNotBlank(account.key) && StringUtils.isNotBlank(account.secret) && StringUtils.isNotBlank(account.name);

        connectedProperty().setValue(hasAuthData);

        if (hasAuthData) {

            try {
                getProcessor().getUser();

            } catch (EDAMUserException e) {
                EDAMErrorCode errorCode = e.getErrorCode();
                LOGGER.error(e.getMessage(), e);

                if (errorCode.equals(EDAMErrorCode.AUTH_EXPIRED)) {
                    // Runs on the executor, so deleting the settings and notifying listeners
                    // happen asynchronously, possibly after this method has already returned
                    // false.
                    taskExecutor.submit(this::disconnect);
                    connectedProperty().setValue(false);
                }

            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return connectedProperty().getValue();
    }

    /**
     * Listeners are told only when the delete succeeds; on SQLException the error is just logged
     * and the settings may remain.
     */
    @Override
    public void disconnect() {
        try {
            settingService.delete("evernote-store-url", "evernote-token", "evernote-account");
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    // Reads the value following the given key in a "key=value&key=value" response
    private String getValue(String text, String key) {
        // Splitting on both '=' and '&' makes keys and values alternate: for "oauth_token=abc&x=1"
        // and key "oauth_token" the result is "abc". A missing key, or a key with nothing after
        // it, gives null.
        StringTokenizer tokenizer = new StringTokenizer(text, "=&");

        while (tokenizer.hasMoreTokens()) {
            String currentKey = tokenizer.nextToken();
            if (StringUtils.equals(key, currentKey) && tokenizer.hasMoreTokens())
                return tokenizer.nextToken();
        }

        return null;
    }

    /**
     * Calls go up one by one in list order; the first failure throws and stops the rest, while
     * notes already created stay. A null or empty list is rejected before anything is sent.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {

        if (calls == null || calls.isEmpty())
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));

        for (Call call : calls) {
            // The text is cleaned by HtmlCleaner and wrapped in one div; this string is both the
            // note body and part of the quota estimate below.
            String content = "<div>" + HtmlCleaner.fixHtml(getUploadText(call, types)) + "</div>";
            File media = getUploadMedia(call, types);


            // Checked per call, so an empty call in the middle of the list aborts after the
            // earlier calls were uploaded.
            if (isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }

            try {
                EvernoteProcessor processor = getProcessor();

                // The pre-check runs only when a media file exists. It adds file bytes to the
                // content's char count. The quota is shown in whole MB by integer division:
                // 62914560 gives 60. An UploadException thrown here passes on as it is.
                if (media != null && media.exists()) {
                    try {
                        long quota = processor.getQuota();
                        if (media.length() + content.length() > quota) {
                            throw new UploadException(messageSource.getMessage("error.evernote.quota")
                                    + ": " + (quota / 1024 / 1024) + " " + messageSource.getMessage("mb"), true);
                        }
                    } catch (SecurityException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                // The target notebook is read from the "evernote-notebook" setting on every call.
                processor.upload(
                        call.getTitle(), content, call.getTags(),
                        getUploadSnapshots(call, types), media,
                        settingService.getSettingValue("evernote-notebook"), call.getMediaType());

            } catch (EvernoteEmptyFileException e) {
                LOGGER.error(e.getMessage(), e);
                // The true flag is passed here and in the file-not-found, quota and AUTH_EXPIRED
                // cases.
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()), true);
            } catch (EvernoteAuthException ae) {
                LOGGER.error(ae.getMessage(), ae);
                throw new UploadException(messageSource.getMessage("error.evernote.authorization"));
            } catch (EDAMNotFoundException nfe) {
                LOGGER.error(nfe.getMessage(), nfe);
                // Only a missing notebook gets its own message; any other missing identifier
                // reports Evernote's message as is.
                if (nfe.getIdentifier().equals("Note.notebookGuid"))
                    throw new UploadException(messageSource.getMessage("error.evernote.notebook"));
                else throw new UploadException(nfe.getMessage());
            } catch (FileNotFoundException fne) {
                LOGGER.error(fne.getMessage(), fne);
                throw new UploadException(messageSource.getMessage("error.post.file.not.exist"), true);
            } catch (EDAMUserException e) {
                LOGGER.error(e.getMessage(), e);
                EDAMErrorCode errorCode = e.getErrorCode();
                boolean isProcessed = false;
                // A non-blank Evernote message is followed by a space so the localized text can be
                // appended, e.g. "Limit " + quota text; a blank one becomes "".
                String errorMessage = e.getMessage();
                if (StringUtils.isBlank(errorMessage))
                    errorMessage = "";
                else
                    errorMessage += ' ';

                if (errorCode.equals(EDAMErrorCode.QUOTA_REACHED)) {
                    // If re-reading the quota fails, the message reports 0 MB.
                    long quota = 0;
                    try {
                        quota = getProcessor().getQuota() / 1024 / 1024;
                    } catch (Throwable te) {
                        LOGGER.error(te.getMessage(), te);
                    }

                    errorMessage += messageSource.getMessage("error.evernote.quota") + ": " + quota + " " + messageSource.getMessage("mb");
                    isProcessed = true;
                } else if (errorCode.equals(EDAMErrorCode.AUTH_EXPIRED)) {
                    errorMessage += messageSource.getMessage("error.account.disconnected", getServiceName());
                    isProcessed = true;

                    taskExecutor.submit(this::disconnect);

                } else {
                    errorMessage += messageSource.getMessage("error.evernote.user") + ": " + errorCode.name();
                }

                throw new UploadException(errorMessage, isProcessed);
            } catch (UploadException e) {
                throw e;
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
                throw new UploadException(e.getMessage());
            }
        }
    }

}
