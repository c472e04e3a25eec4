package com.ralrino.service;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.AbstractAccountService;
import com.ralrino.service.account.AccountDto;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends a recording with the user's own mail program. There is no account to sign in to, so it is
 * always connected and not listed in the accounts panel. The new message gets the call title as
 * subject, and the chat text and the paths of the chosen files as body.
 */
@Component
public class EmailService extends AbstractAccountService {

    private static final Logger LOGGER = Logger.getLogger(EmailService.class);

    @Autowired
    private LocaleMessageSource messageSource;

    @Override
    public String getHost() {
        return null;
    }

    @Override
    public AccountType getType() {
        return AccountType.EMAIL;
    }

    @Override
    public boolean isConnectible() {
        return false;
    }

    @Override
    public void open() {
    }

    @Override
    public void connect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void setAccount(AccountDto accountDto) {
    }

    @Override
    public AccountDto getAccount() {
        return new AccountDto();
    }

    @Override
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
        for (Call call : calls) {
            if (isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()), true);
            }
            try {
                Desktop.getDesktop().mail(getMailUri(call, types));
            } catch (IOException | UnsupportedOperationException e) {
                LOGGER.error(e.getMessage(), e);
                throw new UploadException(messageSource.getMessage("error.email.program"), true);
            }
        }
    }

    /**
     * A mailto URI (RFC 6068) without recipient: the title as subject; the chat text and the paths
     * of the chosen files as body.
     */
    URI getMailUri(Call call, List<UploadType> types) {
        List<String> lines = new ArrayList<>();
        lines.add(HtmlCleaner.getText(getUploadText(call, types)));
        File media = getUploadMedia(call, types);
        if (media != null) {
            lines.add(media.getAbsolutePath());
        }
        getUploadSnapshots(call, types).forEach(file -> lines.add(file.getAbsolutePath()));
        lines.removeIf(StringUtils::isBlank);
        return URI.create("mailto:?subject=" + encode(call.getTitle()) + "&body=" + encode(StringUtils.join(lines, "\r\n")));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
