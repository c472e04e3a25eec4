/*
 * Sends calls as e-mails from the linked Gmail account. upload() reads the recipients setting,
 * then for each call builds a multipart MIME message in getMail(): an HTML body part from
 * getPart() plus one attachment part per media file and snapshot. The message is Base64url-encoded
 * into the "raw" field and posted to the Gmail send endpoint. The OAuth token, transport and JSON
 * factory come from GoogleService, and getName() reads the account's address from the profile
 * endpoint when connecting.
 */
package com.ralrino.service.account;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonObjectParser;
import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends recordings from the user's Gmail account to the recipients kept in the
 * "gmail-recipients" setting.
 */
@Component
public class GmailService extends GoogleService {

    private static final Logger LOGGER = Logger.getLogger(GmailService.class);

    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private SettingService settingService;

    @Value("${google.gmail.url}")
    private String gmailUrl;

    /**
     * Created on the first call to recipientsProperty() and reused afterwards, so every reader
     * shares one property and one save listener.
     */
    private StringProperty recipients;

    /**
     * Edited in the accounts panel; every change is saved.
     */
    public StringProperty recipientsProperty() {
        if (recipients == null) {
            // Starts from the stored "gmail-recipients" value; the listener added below writes
            // each later edit back to the same setting key.
            recipients = new SimpleStringProperty(settingService.getSettingValue("gmail-recipients"));
            recipients.addListener((observable, oldValue, newValue) -> settingService.setSetting("gmail-recipients", newValue));
        }
        return recipients;
    }

    @Override
    public String getHost() {
        // Only the host part of the configured Gmail URL is returned; any path in the URL is
        // dropped.
        return URI.create(gmailUrl).getHost();
    }

    @Override
    public AccountType getType() {
        return AccountType.GMAIL;
    }

    @Override
    public String getScope() {
        // The three scopes are joined with an already-encoded space (%20), because
        // GoogleService.open() puts this text into the sign-in URL unchanged.
        return "https://www.googleapis.com/auth/gmail.send%20email%20profile";
    }

    @Override
    public String getTokenId() {
        // Setting key under which GoogleService stores the token string and from which it reads it
        // back.
        return "gmail-token";
    }

    @Override
    public String getNameId() {
        return "gmail-account";
    }

    /**
     * The account's e-mail address, from the Gmail profile.
     */
    @Override
    public String getName(String token) throws ConnectException {
        try {
            // Each call builds a new request factory that carries the credential made from the
            // given token.
            HttpRequest request = getTransport().createRequestFactory(getCredential(token))
                    .buildGetRequest(new GenericUrl(gmailUrl + "/users/me/profile"));
            request.setParser(new JsonObjectParser(getJsonFactory()));
            // The profile JSON is parsed generically, and only its "emailAddress" field is read;
            // if the field is absent, the result is null.
            return (String) request.execute().parseAs(GenericJson.class).get("emailAddress");
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // Any I/O failure, including a rejected token, is reported to the user as the account
            // not being linked.
            throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
        }
    }

    /**
     * Sends one mail per call through the Gmail send API: the chat (else the title) as the body,
     * the media and snapshots attached.
     */
    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        String to = StringUtils.join(StringUtils.split(recipientsProperty().getValue(), " ,;"), ", ");
        if (StringUtils.isBlank(to)) {
            throw new UploadException(messageSource.getMessage("error.gmail.recipients"));
        }
        for (Call call : calls) {
            // Calls are sent in list order, so an empty call or a failed request stops the loop
            // after the earlier calls' mails have already been sent.
            if (isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }
            try {
                GenericJson message = new GenericJson();
                // The Gmail send API takes the whole RFC 2822 message Base64url-encoded in "raw".
                message.set("raw", Base64.getUrlEncoder().encodeToString(getMail(to, call, types)));
                // The token is re-read from settings for every mail; the response is only
                // disconnected, and its body is not read.
                getTransport().createRequestFactory(getCredential(getToken()))
                        .buildPostRequest(new GenericUrl(gmailUrl + "/users/me/messages/send"),
                                new JsonHttpContent(getJsonFactory(), message))
                        .execute().disconnect();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                throw new UploadException(e.getMessage());
            }
        }
    }

    private byte[] getMail(String to, Call call, List<UploadType> types) throws IOException {
        // The boundary is "part-" followed by the current time in milliseconds, which keeps it
        // unlike the Base64 text in the parts.
        String boundary = "part-" + System.currentTimeMillis();
        // Header lines end in CRLF, and the subject is turned into an encoded word when the title
        // is not plain ASCII.
        StringBuilder mail = new StringBuilder("To: " + to + "\r\nSubject: " + encode(call.getTitle())
                + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n");
        // Falls back to the title when TEXT was not asked for or the call has no chat messages, so
        // the mail always has a body part.
        String text = StringUtils.defaultIfBlank(getUploadText(call, types), call.getTitle());
        mail.append(getPart(boundary, "text/html; charset=UTF-8", null, text.getBytes(StandardCharsets.UTF_8)));
        // The list is copied so that inserting the media does not change the list returned by
        // getUploadSnapshots().
        List<File> files = new ArrayList<>(getUploadSnapshots(call, types));
        File media = getUploadMedia(call, types);
        if (media != null) {
            // The media goes first, so it is the first attachment and the snapshots follow.
            files.add(0, media);
        }
        for (File file : files) {
            // Each file is read whole into memory before it is Base64-encoded.
            mail.append(getPart(boundary, FileHelper.getMimeType(file), file.getName(), FileUtils.readFileToByteArray(file)));
        }
        // The closing delimiter is "--boundary--". The parts are Base64 and the subject is encoded
        // when needed, so the text is written as US-ASCII bytes.
        return mail.append("\r\n--").append(boundary).append("--\r\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String getPart(String boundary, String type, String fileName, byte[] content) {
        // Builds a part: a delimiter line, Content-Type, an attachment disposition only when a
        // file name is given, then Base64 content that the MIME encoder wraps into 76-character
        // CRLF lines.
        return "\r\n--" + boundary + "\r\nContent-Type: " + type
                + (fileName == null ? "" : "\r\nContent-Disposition: attachment; filename=\"" + encode(fileName) + "\"")
                + "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(content);
    }

    /**
     * A header word as it is when plain ASCII, else in the MIME encoded-word form.
     */
    private static String encode(String text) {
        // "Call" is returned as it is; "Café" becomes "=?UTF-8?B?" followed by the Base64 of its
        // UTF-8 bytes and "?=".
        return StandardCharsets.US_ASCII.newEncoder().canEncode(text) ? text
                : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }
}
