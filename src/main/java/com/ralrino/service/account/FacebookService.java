/*
 * Connects the app to a Facebook account and posts calls to it. open() opens the browser on the
 * Facebook OAuth dialog, whose redirect goes to the app's own server with the user's e-mail as
 * state. connect() then fetches the token stored under that e-mail from the server, looks up the
 * account name and saves token and name as settings. upload() reads the token back from settings
 * and for each call posts the media (MP3 first turned into video) and then every snapshot as
 * separate multipart requests, checking each JSON reply in send().
 */
package com.ralrino.service.account;

import com.ralrino.Constant;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FacebookService extends AbstractAccountService {

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private SettingService settingService;

    @Value("${server.host}")
    private String serverHost;

    @Value("${server.app.name}")
    private String serverAppName;

    @Value("${server.protocol}")
    private String serverProtocol;

    @Value("${facebook.url}")
    private String facebookUrl;

    /**
     * Names of the multipart parts sent and of the JSON keys read from Facebook and from the app
     * server.
     */
    public static final String TITLE = "title";
    public static final String SOURCE = "source";
    public static final String MESSAGE = "message";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String TOKEN = "token";
    public static final String ERROR = "error";

    /**
     * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long MAX_FILE_SIZE = 1024 * 1024 * 1024;
    /**
     * Three hours as 10800, compared with call.getLength().
     */
    public static final long MAX_FILE_DURATION = TimeUnit.HOURS.toSeconds(3);

    /**
     * Matches a numeric code prefix such as "(#100) ", so "(#100) Invalid parameter" is shown as
     * "Invalid parameter".
     */
    public static final String ERROR_PATTERN = "\\(#[0-9]+\\) ";

    public static final String APP_ID = "FACEBOOK_APP_ID_PLACEHOLDER";

    private static final Charset CHARSET = Charset.isSupported("utf-8") ? Charset.forName("utf-8") : Charset.defaultCharset();
    private static final Logger LOGGER = Logger.getLogger(FacebookService.class);

    /**
     * For each call the media is posted before its snapshots; the first failure stops all later
     * calls, and earlier posts stay. UploadException passes through unwrapped.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        for (Call call : calls) {
            try {
                uploadMedia(call, types);
                uploadSnapshots(call, types);

            } catch (IOException | URISyntaxException e) {
                LOGGER.error(e);
                throw new UploadException(e.getMessage());
            }
        }
    }

    /**
     * Sends at most one video request. When there is no existing media file, post stays null and
     * nothing is sent, so only the snapshots go up.
     */
    private void uploadMedia(Call call, List<UploadType> types) throws UploadException, IOException, URISyntaxException {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        ContentBody cbAccessToken = new StringBody(getAccount().key, ContentType.TEXT_PLAIN);
        File media = getUploadMedia(call, types);
        HttpPost post = null;

        multipartEntityBuilder.addPart(ACCESS_TOKEN, cbAccessToken);

        // The suffix test is case-sensitive, so "call.mp3" is converted but "CALL.MP3" is not.
        if (media != null && media.getCanonicalPath().endsWith(".mp3"))
            media = MediaProcessor.getVideoFromAudio(media);


        // Runs after the MP3 conversion, so an audio call is checked as its converted file.
        if (isEmptyUpload(call, types)) {
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        }

        if (media != null && media.exists()) {
            // Either limit alone rejects the call, e.g. a 500 MB file longer than 10800 is
            // refused.
            if (media.length() > MAX_FILE_SIZE || call.getLength() > MAX_FILE_DURATION) {
                throw new UploadException(messageSource.getMessage("error.facebook.too.big"));
            }

            ContentBody mediaBody = new FileBody(media, "video/mp4");
            post = new HttpPost(new URI(Constant.FACEBOOK_UPLOAD_VIDEO_URL));
            multipartEntityBuilder.addPart(SOURCE, mediaBody);
            // The title part is added only when non-blank; the token part is always first.
            if (StringUtils.isNotBlank(call.getTitle())) {
                ContentBody cbTitle = new StringBody(call.getTitle(), ContentType.TEXT_PLAIN);
                multipartEntityBuilder.addPart(TITLE, cbTitle);
            }
        }

        if (post != null) {
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                post.setEntity(multipartEntityBuilder.build());
                send(client, post);
            }
        }
    }

    /**
     * An "error" object wins and its message is reported without the code prefix. A reply with
     * neither "error" nor "id" is treated as a token problem.
     */
    private void send(HttpClient client, HttpPost post) throws IOException, UploadException {
        JSONObject response = new JSONObject(EntityUtils.toString(client.execute(post).getEntity()));

        if (response.has(ERROR))
            throw new UploadException(response.getJSONObject(ERROR).getString(MESSAGE).replaceFirst(ERROR_PATTERN, ""));

        if (!response.has(ID))
            throw new UploadException(messageSource.getMessage("error.invalid.token"));
    }

    /**
     * One POST per snapshot through one client, all with the same token part. The first failure
     * stops the rest, and earlier photos stay posted.
     */
    private void uploadSnapshots(Call call, List<UploadType> types) throws IOException, URISyntaxException, UploadException {
        // One token part object is reused in every snapshot request.
        ContentBody cbAccessToken = new StringBody(getAccount().key, ContentType.TEXT_PLAIN);

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            for (File snapshot : getUploadSnapshots(call, types)) {
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                ContentBody mediaBody = new FileBody(snapshot, "image/jpeg");
                HttpPost post = new HttpPost(new URI(Constant.FACEBOOK_UPLOAD_PHOTOS_URL));

                multipartEntityBuilder.addPart(ACCESS_TOKEN, cbAccessToken);
                multipartEntityBuilder.addPart(SOURCE, mediaBody);

                post.setEntity(multipartEntityBuilder.build());
                send(client, post);
            }
        }
    }

    private String getRedirectUrl() {
        return MessageFormat.format(serverProtocol + "://{0}/{1}/facebook/token/add", serverHost, serverAppName);
    }

    // Leaves a "{0}" placeholder at the end, to be filled in with the user's e-mail
    private String getTokenUrl() {
        return MessageFormat.format("{0}://{1}/{2}/facebook/token/get/{3}", serverProtocol, serverHost, serverAppName, "{0}");
    }

    @Override
    public List<UploadType> getSupportedUploads() {
        return Arrays.asList(UploadType.VIDEO, UploadType.AUDIO, UploadType.SNAPSHOT);
    }

    @Override
    public String getHost() {
        return URI.create(facebookUrl).getHost();
    }

    @Override
    public AccountType getType() {
        return AccountType.FACEBOOK;
    }

    @Override
    public void open() throws ConnectException {
        try {
            // The state parameter carries the user's e-mail so that the server can store the
            // resulting token under it for connect().
            URI url = new URI(MessageFormat.format("{0}/dialog/oauth?client_id={1}&redirect_uri={2}&scope=user_about_me,publish_actions&state={3}",
                    facebookUrl, APP_ID, getRedirectUrl(), settingService.getEmail()));
            LOGGER.info(MessageFormat.format("Open Facebook with url: {0}", url));
            Desktop.getDesktop().browse(url);
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }
    }

    /**
     * The client is created outside try-with-resources because getName() reuses it, so every path
     * closes it by hand.
     */
    @Override
    public void connect() throws ConnectException {
        CloseableHttpClient client = HttpClientBuilder.create().build();
        URI url;
        JSONObject responseBody;

        try {
            url = new URI(MessageFormat.format(getTokenUrl(), settingService.getEmail()));
            responseBody = new JSONObject(EntityUtils.toString(client.execute(new HttpGet(url)).getEntity()));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e);
            HttpClientUtils.closeQuietly(client);
            throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        }

        if (responseBody.has(TOKEN)) {
            String token = responseBody.getString(TOKEN);
            try {
                // The name is null when the lookup fails, and the account is still saved with that
                // null name.
                String name = getName(token, client);
                LOGGER.info(MessageFormat.format("Got Facebook token for {0} from url: {1}", name, url));
                setAccount(new AccountDto(token, null, name));
                check();
            } catch (URISyntaxException e) {
                // A bad user URL is only logged: nothing is saved, no listener is told and
                // connect() returns normally.
                LOGGER.error(e);
            }
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }

        } else {
            LOGGER.error(MessageFormat.format("No Facebook token from url: {0}", url));
            HttpClientUtils.closeQuietly(client);
            throw new ConnectException(messageSource.getMessage("error.account.disconnected", getServiceName()));
        }

    }

    /**
     * The token is put into the {0} slot of Constant.FACEBOOK_USER_URL. A malformed URL
     * propagates, while any request or parsing failure gives null.
     */
    private String getName(String token, HttpClient client) throws URISyntaxException {
        URI url = new URI(MessageFormat.format(Constant.FACEBOOK_USER_URL, token));

        try {
            HttpGet get = new HttpGet(url);
            JSONObject responseBody = new JSONObject(EntityUtils.toString(client.execute(get).getEntity()));
            return responseBody.getString(NAME);
        } catch (Exception e) {
            LOGGER.error("Can't retrieve name from Facebook");
            return null;
        }
    }

    /**
     * Listeners are notified only when the delete succeeds; on SQLException the settings may
     * remain.
     */
    @Override
    public void disconnect() {
        try {
            settingService.delete("facebook-token", "facebook-account");
            getListeners().forEach(ConnectionListener::onDisconnect);
        } catch (SQLException e) {
            LOGGER.error(e);
        }
    }

    /**
     * Only key and name are stored; the account's secret is not used for Facebook.
     */
    @Override
    public void setAccount(AccountDto account) {
        if (account != null) {
            settingService.setSetting("facebook-token", account.key);
            settingService.setSetting("facebook-account", account.name);
        }
    }

    /**
     * The secret field is never set here, and the token is read back from settings on every call.
     */
    @Override
    public AccountDto getAccount() {
        AccountDto accountDto = new AccountDto();
        accountDto.key = settingService.getSettingValue("facebook-token");
        accountDto.name = settingService.getSettingValue("facebook-account");

        return accountDto;
    }
}
