/*
 * Wraps the Evernote Thrift clients for one user token. The constructor builds a user-store client
 * on the fixed store URL, checks protocol compatibility, keeps the token, and builds a note-store
 * client on the caller's store URL. The public operations that talk to the stores are
 * synchronized, so the shared clients and token serve one thread at a time. `upload` turns a
 * title, text, tags, a file and snapshots into a `Note`. Each file becomes a resource referenced
 * from the ENML content by its MD5 hash. The note's size is checked against the account's limit
 * before it is created.
 */
package com.ralrino.service.account;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.PrivilegeLevel;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.Constants;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.RecordType;
import com.ralrino.service.account.exceptions.EvernoteEmptyFileException;
import com.ralrino.service.account.exceptions.EvernoteIncompatibleProtocolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EvernoteProcessor {
	public final static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public final static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Lower bound, in content characters plus resource bytes, below which an upload with a file is
	 * rejected as empty.
	 */
	public final static int MEDIA_MIN_SIZE = 1 * 1024;
	
	private UserStore.Client userStore;
	private NoteStore.Client noteStore;
	private String authToken;
	private LocaleMessageSource messageSource;
	
	private static final Logger LOGGER = Logger.getLogger(EvernoteProcessor.class);

    /**
     * @return the userStore
     */
	public UserStore.Client getUserStore() {
		return userStore;
	}

    /**
     * @param userStore the userStore to set
     */
	public void setUserStore(UserStore.Client userStore) {
		this.userStore = userStore;
	}

    /**
     * @return the noteStore
     */
	public NoteStore.Client getNoteStore() {
		return noteStore;
	}

    /**
     * @param noteStore the noteStore to set
     */
	public void setNoteStore(NoteStore.Client noteStore) {
		this.noteStore = noteStore;
	}

	/**
	 * @return the authToken
	 */
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * @param authToken the authToken to set
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * Turns protocol and transport failures from the constructor into a `RuntimeException` after
	 * logging them.
	 */
	public static EvernoteProcessor getInstance(String token, String storeUrl, LocaleMessageSource messageSource){
		try{
			return new EvernoteProcessor(token, storeUrl, messageSource);
		} catch (EvernoteIncompatibleProtocolException ex) {
			LOGGER.error("Can't connect to evernote: incompatible protocol", ex);
			throw new RuntimeException("Evernote connection exception!");
		} catch (TException ex) {
			LOGGER.error("Can't connect to evernote", ex);
			throw new RuntimeException("Evernote connection exception!");
		}
	}
	
    /**
     * Throws `EvernoteIncompatibleProtocolException` when the server rejects this client's EDAM
     * version, before any note store is built.
     */
    public EvernoteProcessor(String token, String storeUrl, LocaleMessageSource messageSource) throws TException, EvernoteIncompatibleProtocolException {
    	this.messageSource = messageSource;
    	LOGGER.info("Connecting to evernote " + Constant.EVERNOTE_STORE_URL);
        //Create the user store client
    	THttpClient userStoreTrans = new THttpClient(Constant.EVERNOTE_STORE_URL);
    	userStoreTrans.setCustomHeader("User-Agent", Constant.EVERNOTE_USER_AGENT);
    	setUserStore(new UserStore.Client(new TBinaryProtocol(userStoreTrans )));
    	//check that we can speak the same protocol as the server
        boolean versionOK = getUserStore().checkVersion("Vendor/NoteApp ", Constants.EDAM_VERSION_MAJOR, Constants.EDAM_VERSION_MINOR);
    	if(!versionOK){
    		throw new EvernoteIncompatibleProtocolException();
    	}
        
    	setAuthToken(token);
    	
    	THttpClient noteStoreTrans = new THttpClient(storeUrl);
    	noteStoreTrans.setCustomHeader("User-Agent", Constant.EVERNOTE_USER_AGENT);
    	setNoteStore(new NoteStore.Client(new TBinaryProtocol(noteStoreTrans)));
    }
    
    synchronized public User getUser() throws EDAMUserException, TException, EDAMSystemException{
		return getUserStore().getUser(getAuthToken());
    }
    
    synchronized public List<Notebook> getNotebooks() throws TException, EDAMUserException, EDAMSystemException{
    	LOGGER.info("Getting evernote notebooks list");
    	return getNoteStore().listNotebooks(getAuthToken());
    }
    
    /**
     * Remaining upload allowance, as the account's upload limit minus what was already uploaded;
     * for example, a limit of 62914560 with 10485760 used leaves 52428800.
     */
    synchronized public Long getQuota() throws TException, EDAMUserException, EDAMSystemException {
		User user = getUserStore().getUser(getAuthToken());
		SyncState state = getNoteStore().getSyncState(getAuthToken());
		long totalMonthlyQuota = user.getAccounting().getUploadLimit();
		long usedSoFar = state.getUploaded();
		return totalMonthlyQuota-usedSoFar;
    }
    
    /**
     * Returns a byte limit: 25 * 1024 * 1024 = 26214400 for ordinary users, or 104857600 for
     * premium users.
     */
    synchronized public int getMaxSize() throws TException, EDAMUserException, EDAMSystemException{
        int DEFAULT_MAX_SIZE = 25 * 1024;
        int PREMIUM_MAX_SIZE = 100 * 1024;
        int maxSize = DEFAULT_MAX_SIZE * 1024;
        if(getUser().getPrivilege() == PrivilegeLevel.PREMIUM) {
        	maxSize = PREMIUM_MAX_SIZE * 1024;
        }
        return maxSize;
    }
    
    /**
     * A blank title becomes "". A trimmed title longer than 255 characters keeps its first 252 and
     * gains "...", making exactly 255.
     */
    private String formatTitle(String title){
        String result = title;
        if(StringUtils.isBlank(result)) result = "";
        //remove whitespace and limit length of title to 255 characters
        result = result.trim();
        if (result.length() > 255) {
            result = result.substring(0, 252) + "...";
        }
        return result;
    }
    
    /**
     * Returns the computed note size. A file is attached only when it exists and the type is not
     * `Snapshot`; each snapshot is attached as JPEG, preceded by a line break.
     */
    synchronized public int upload(String title, String content, List<String> tags, List<File> snapshots, File file, String notebookId, RecordType type) throws Exception {
		Note note = new Note();
		int maxSize = getMaxSize();
		int size = 0;
		String mediaContent = "";
		note.setTitle(formatTitle(title));
		if(file!=null && file.exists() && type!=RecordType.Snapshot) mediaContent += addFile(note, file, FileHelper.getMimeType(file));
		for(File snapshot:snapshots){
			mediaContent +="<br/>"+addFile(note, snapshot, "image/jpeg");
		}
		note.setContent(MessageFormat.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note>{0}{1}</en-note>", StringUtils.defaultIfBlank(content, ""), mediaContent));
		// The size counts content characters plus resource bytes, so it is measured after every
		// resource has been added.
		size = getSize(note);
		if(size > maxSize){
			// The message shows the limit in whole megabytes, for example 26214400 / 1048576 = 25.
			throw new Exception(messageSource.getMessage("error.too.big", (maxSize/(1024 * 1024)) + " " + messageSource.getMessage("mb")));
		}
		// This applies whenever a file was passed, even if it was skipped above for being missing
		// or a snapshot.
		if(size < MEDIA_MIN_SIZE && file!=null) throw new EvernoteEmptyFileException(file.getName());
		addTags(note, tags);
		if(StringUtils.isNotBlank(notebookId)) note.setNotebookGuid(notebookId);
		getNoteStore().createNote(getAuthToken(), note);
		return size;
    }
    
    private int getSize(Note note){
		int size = note.getContent().length();
		if(note.getResources()!=null){
			for(Resource resource:note.getResources()){
				size+=resource.getData().getSize();
			}
		}
		return size;
    }
    
    /**
     * Null tags leave the note's tag names unset. A tag is kept only if it is 1–100 characters
     * long, has no commas or control characters, and neither starts nor ends with a space or
     * separator. At most the first 100 valid tags are kept.
     */
    private void addTags(Note note, List<String> tags){
    	if(tags==null) return;
	    List<String> approved = new ArrayList<>();
		for(String tag:tags){
            if (!tag.matches("^[^,\\p{Cc}\\p{Z}]([^,\\p{Cc}\\p{Zl}\\p{Zp}]{0,98}[^,\\p{Cc}\\p{Z}])?$")) {
            	continue;
            }
            if (approved.size() >= 100) {
            	break;
            }
            approved.add(tag);
		}
		note.setTagNames(approved);
    }
    
    /**
     * Attaches the file as a resource and returns the `en-media` element that points to it by MIME
     * type and hex MD5 hash.
     */
    private String addFile(Note note, File file, String mimeType) throws Exception{
		Resource resource = new Resource();
		ResourceAttributes attributes = new ResourceAttributes();
		LOGGER.info(MessageFormat.format("File {0} size: {1}", file.getName(), file.length()));
		resource.setData(readFileAsData(file));
		resource.setMime(mimeType);
		attributes.setFileName(file.getName());
		resource.setAttributes(attributes);
		note.addToResources(resource);
		return MessageFormat.format("<en-media type=\"{0}\" hash=\"{1}\"/>", mimeType, bytesToHex(resource.getData().getBodyHash()));
    }
    
    /**
     * Reads the whole file into an array sized by `file.length()`, 1024 bytes at a time. It then
     * records the size, the MD5 hash and the bytes.
     */
    private static Data readFileAsData(File file) throws IOException, NoSuchAlgorithmException{
            // read the file as a byte array
            Data data = new Data();            
            byte[] body = new byte[(int)file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                    int len = 0;
                    int index = 0;
                    byte[] block = new byte[1024];
                    while((len=in.read(block))>=0){
                            for(int i = 0; i < len; i++) {
                                    body[i+index] = block[i];
                            }
                            index += len;
                    }
            }
            data.setSize(body.length);
            data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
            data.setBody(body);
            return data;            
    }
    
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte hashByte : bytes) {
                // Masking gives the unsigned value 0–255, so byte -1 yields "ff" rather than a
                // negative number.
                int intVal = 0xff & hashByte;
                // Values below 16 get a leading zero, so 0x0a becomes "0a" and a 16-byte MD5
                // always gives 32 characters.
                if(intVal < 0x10){
                        sb.append('0');
                }
                sb.append(Integer.toHexString(intVal));
        }
        return sb.toString();
    }
}
