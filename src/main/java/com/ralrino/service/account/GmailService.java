package com.ralrino.service.account;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonObjectParser;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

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

    private StringProperty recipients;

    /**
     * Edited in the accounts panel; every change is saved.
     */
    public StringProperty recipientsProperty() {
        if (recipients == null) {
            recipients = new SimpleStringProperty(settingService.getSettingValue("gmail-recipients"));
            recipients.addListener((observable, oldValue, newValue) -> settingService.setSetting("gmail-recipients", newValue));
        }
        return recipients;
    }

    @Override
    public String getHost() {
        return URI.create(gmailUrl).getHost();
    }

    @Override
    public AccountType getType() {
        return AccountType.GMAIL;
    }

    @Override
    public String getScope() {
        return "https://www.googleapis.com/auth/gmail.send%20email%20profile";
    }

    @Override
    public String getTokenId() {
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
            HttpRequest request = getTransport().createRequestFactory(getCredential(token))
                    .buildGetRequest(new GenericUrl(gmailUrl + "/users/me/profile"));
            request.setParser(new JsonObjectParser(getJsonFactory()));
            return (String) request.execute().parseAs(GenericJson.class).get("emailAddress");
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
        }
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        // Sending by Gmail is not available yet.
        throw new UploadException(messageSource.getMessage("error.account.service.connect", getServiceName()));
    }
}
