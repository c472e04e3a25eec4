/*
 * Wraps the Dropbox client around one WebAuthSession, which is limited to the app folder and
 * points at the configured hosts. For authorization, createSession starts a new session and
 * returns its auth info. getAccessToken then trades that info's request token for an access token
 * held in the same session. Or setAccessToken loads a stored pair. The upload and account methods
 * then act through the session's token, so these calls depend on that shared instance state.
 */
package com.ralrino.service.account;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;
import com.ralrino.Constant;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.HtmlCleaner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DropboxProcessor {

    @Autowired
    private LocaleMessageSource messageSource;

    /**
     * The one key pair behind every session this class creates.
     */
    private static final AppKeyPair APP_KEY_PAIR = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
    /**
     * Shared by all methods. Created on first need, and replaced by createSession.
     */
    private WebAuthSession webAuthSession;

    private final static Logger LOGGER = Logger.getLogger(DropboxProcessor.class);

    /**
     * The session overrides read these host fields each time they are called.
     */
    @Value("${dropbox.api.host}")
    private String apiHost;
    @Value("${dropbox.content.host}")
    private String contentHost;
    @Value("${dropbox.web.host}")
    private String webHost;

    /**
     * A session on the Dropbox hosts of the settings.
     */
    private WebAuthSession newSession() {
        // APP_FOLDER access restricts the session to the app's own Dropbox folder.
        return new WebAuthSession(APP_KEY_PAIR, Session.AccessType.APP_FOLDER) {
            @Override
            public String getAPIServer() {
                return apiHost;
            }

            @Override
            public String getContentServer() {
                return contentHost;
            }

            @Override
            public String getWebServer() {
                return webHost;
            }
        };
    }

    public DropboxProcessor getInstance() {
        return new DropboxProcessor();
    }

    private WebAuthSession getWebSession() {
        if (webAuthSession == null) {
            webAuthSession = newSession();
        }
        return webAuthSession;
    }

    /**
     * Reads auth info from the current session without replacing it.
     */
    public WebAuthSession.WebAuthInfo getSession() throws DropboxException {
        return getWebSession().getAuthInfo();
    }

    public WebAuthSession.WebAuthInfo createSession() throws DropboxException {
        LOGGER.info("Creating session");
        // Replaces the session, which drops any access token the old one held.
        webAuthSession = newSession();
        return getSession();
    }

    public AccessTokenPair getAccessToken(WebAuthSession.WebAuthInfo authInfo) throws DropboxException {
        LOGGER.info("Retrieving access token");
        // authInfo must come from this same session. The exchange stores the token in the session,
        // which is then returned so it can be saved.
        getWebSession().retrieveWebAccessToken(authInfo.requestTokenPair);
        return getWebSession().getAccessTokenPair();
    }

    public void setAccessToken(String key, String secret) {
        getWebSession().setAccessTokenPair(new AccessTokenPair(key, secret));
    }

    /**
     * Any failure returns "Unknown" instead of throwing.
     */
    public String getAccountDisplayName() {
        try {
            DropboxAPI<?> api = new DropboxAPI<>(getWebSession());
            return api.accountInfo().displayName;
        } catch (Exception e) {
            LOGGER.error("Can't get account name", e);
            return "Unknown";
        }
    }

    public String uploadFile(String folderName, File file) throws DropboxException, ConnectException, IOException {
        DropboxAPI<?> api = new DropboxAPI<>(getWebSession());

        String link = null;
        // A null or missing file returns null and sends nothing.
        if (file != null && file.exists()) {
            // The limit is 180 × 1024 × 1024 = 188,743,680 bytes. A larger file fails with a
            // localized message naming "180" and the local word for megabytes.
            if (file.length() > 180 * 1024 * 1024) {
                throw new ConnectException(messageSource.getMessage("error.too.big", (180 + " " + messageSource.getMessage("mb"))));
            }
            // Folder "Call 1" and file "a.mp4" give "/Call 1/a.mp4".
            String path = MessageFormat.format("/{0}/{1}", folderName, file.getName());
            // An existing file at the same path is overwritten. The file is closed once sent.
            DropboxAPI.Entry entry;
            try (InputStream in = new FileInputStream(file)) {
                entry = api.putFileOverwrite(path, in, file.length(), null);
            }
            LOGGER.info(MessageFormat.format("Sending file \"{0}\" to folder {1}", file.getName(), folderName));
            // The shared link is for the parent folder, not the file.
            DropboxAPI.DropboxLink share = api.share(entry.parentPath());
            link = share.url;
        }
        return link;
    }

    public String uploadText(String folderName, String text) throws DropboxException {
        DropboxAPI<?> api = new DropboxAPI<>(getWebSession());

        String link = null;

        // Blank text returns null and sends nothing.
        if (StringUtils.isNotBlank(text)) {
            String html = MessageFormat.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" " +
                    "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                    "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head>" +
                    "<body>{0}</body></html>", HtmlCleaner.fixHtml(text));
            byte[] bytes = html.getBytes(Constant.CHARSET);
            InputStream buffer = new ByteArrayInputStream(bytes);
            // The document takes the folder's name: folder "X" gives "/X/X.doc".
            String path = MessageFormat.format("/{0}/{1}", folderName, folderName + ".doc");
            // The declared length is that of the UTF-8 bytes the page declares and the stream holds.
            DropboxAPI.Entry entry = api.putFileOverwrite(path, buffer, bytes.length, null);
            LOGGER.info(MessageFormat.format("Sending text \"{0}\" to folder {1}", text, folderName));
            DropboxAPI.DropboxLink share = api.share(entry.parentPath());
            link = share.url;
        }
        return link;
    }
}
