/*
 * Links the application to a Dropbox account and uploads call records to it. `open()` asks the
 * processor for a web-auth session and opens its URL in the desktop browser. `connect()` must come
 * after that, because it exchanges the same session for an access token and saves the key, the
 * secret and the account display name as settings. The credentials are not held in fields: every
 * read goes back to `settingService`. `upload` loads those settings into the processor and writes
 * each call's text, media and snapshots into a folder named after the call's title.
 */
package com.ralrino.service.account;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.WebAuthSession;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DropboxService extends AbstractAccountService{
	/**
	 * Characters that `getFileName` replaces with `CHAR_TO_REPLACE`; backslash and slash are
	 * handled separately and removed instead.
	 */
	public final static char[] BAD_FOLDER_CHARS = {'<', '>', ':', '\"', '|', '?', '*'};
	public final static char CHAR_TO_REPLACE = '_';
	
	@Autowired
	private DropboxProcessor processor;
	
	@Autowired
	private LocaleMessageSource messageSource;
	
	@Autowired
	private SettingService settingService;
	
	/**
	 * Set by `open()` and read by `connect()`, which throws when `open()` has not stored a session
	 * yet.
	 */
	private WebAuthSession.WebAuthInfo session;

	@Value("${dropbox.web.host}")
	private String host;
		
	private static final Logger LOGGER = Logger.getLogger(DropboxService.class);

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public AccountType getType() {
		return AccountType.DROPBOX;
	}

	@Override
	public void open() throws ConnectException {
		try {
			setSession(processor.createSession());
		} catch (DropboxException e) {
			LOGGER.error(e);
			throw new ConnectException(messageSource.getMessage("error.account.service.connect"));
		}
		// A browser failure is only logged, so the session stays set and `connect()` can still be
		// attempted.
		try {
			Desktop.getDesktop().browse(new URI(getSession().url));
		} catch (IOException | URISyntaxException e) {
			LOGGER.error(e);
		}
	}

	@Override
	public void connect() throws ConnectException {
        if (getSession() == null) throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
        
        try {
        	// `session` is the same field `getSession()` returned above.
        	AccessTokenPair token = processor.getAccessToken(session);
        	String displayName = processor.getAccountDisplayName();
        	setAccount(new AccountDto(token.key, token.secret, displayName));
        	check();
		} catch (DropboxException e) {
			LOGGER.error(e);
			throw new ConnectException(messageSource.getMessage("error.account.service.connect", getServiceName()));
		}
	}

	@Override
	public void setAccount(AccountDto account) {
		// A null account is ignored and leaves any stored credentials unchanged.
		if(account!=null){
			settingService.setSetting("dropbox-key", account.key);
			settingService.setSetting("dropbox-secret", account.secret);
			settingService.setSetting("dropbox-account", account.name);
		}
	}

	@Override
	public AccountDto getAccount() {
		// Builds a fresh DTO from the three settings on every call.
		AccountDto accountDto = new AccountDto();
		accountDto.key = settingService.getSettingValue("dropbox-key");
		accountDto.secret = settingService.getSettingValue("dropbox-secret");
		accountDto.name = settingService.getSettingValue("dropbox-account");
		return accountDto;
	}

	@Override
	public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
		if(calls==null || calls.isEmpty()){
			throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
		}
		// Every call is checked before the token is set, so one empty call stops the whole batch
		// before anything is sent.
		for(Call call : calls){
			if(isEmptyUpload(call, types)) throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
		}
		processor.setAccessToken(getAccount().key, getAccount().secret);
		// The first failing call ends the loop with an `UploadException`; calls already sent stay
		// uploaded.
		for(Call call:calls){
			try {
				String folder = getFileName(call);
				processor.uploadText(folder, getUploadText(call, types));
				processor.uploadFile(folder, getUploadMedia(call, types));
				for(File snapshot:getUploadSnapshots(call, types)){
					processor.uploadFile(folder, snapshot);
				}
			} catch (DropboxException | IOException | ConnectException e) {
				LOGGER.error(e);
				throw new UploadException(e.getMessage());
			} 
		}
	}
	/**
	 * Builds a folder name from the call title. For example, "a/b:c." loses '/' to give "ab:c.",
	 * the ':' becomes '_' to give "ab_c.", and the trailing '.' is then swapped for '_', giving
	 * "ab_c_".
	 */
	private String getFileName(Call call){
		String folder = call.getTitle();
		folder = StringUtils.remove(folder, '\\');
		folder = StringUtils.remove(folder, '/');
		for(char symbol:BAD_FOLDER_CHARS){
			folder = folder.replace(symbol, CHAR_TO_REPLACE);
		}
		if(folder.endsWith(".") || folder.endsWith(" ")){
			folder = folder.substring(0, folder.length() - 1) + CHAR_TO_REPLACE;
		}
		return folder;
	}

	@Override
	public boolean isConnected() {
		AccountDto account = getAccount();
		// Connected only when key, secret and name are all non-blank; the property is updated as a
		// side effect.
		connectedProperty().setValue(StringUtils.isNotBlank(account.key) && StringUtils.isNotBlank(account.secret) && StringUtils.isNotBlank(account.name));
		return connectedProperty().getValue();
	}
	
	@Override
	public void disconnect(){
		try {
			// Listeners hear `onDisconnect` only if the delete succeeds; an `SQLException` is
			// logged and swallowed.
			settingService.delete("dropbox-key", "dropbox-secret", "dropbox-account");
			getListeners().forEach(ConnectionListener::onDisconnect);
		} catch (SQLException e) {
			LOGGER.error(e);
		}
	}

	public WebAuthSession.WebAuthInfo getSession() {
		return session;
	}

	public void setSession(WebAuthSession.WebAuthInfo session) {
		this.session = session;
	}
}
