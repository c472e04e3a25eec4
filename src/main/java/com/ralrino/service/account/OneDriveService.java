package com.ralrino.service.account;

import com.ralrino.Constant;
import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OneDriveService extends MSService {
	private static final Logger LOGGER = Logger.getLogger(OneDriveService.class);
	
	/**
	 * Characters that cannot be used in folder/file names.
	 */
	public static final char[] BAD_FOLDER_CHARS = {'.', '\\', '/', ':', ';', '*',
        '<', '>', '|', '?'};
	
	/**
	 * A character with which to replace bad characters in folder titles.
	 */
	public static final char CHAR_TO_REPLACE = '_';

	@Value("${app.name}")
    private String appName;
	
    private JSONObject lastUploaded;
   
	@Override
	public String getScope() {
		return "wl.basic wl.emails wl.signin onedrive.readwrite wl.skydrive_update"; 
	}

	
	@Override
	public String getTokenId() {
		return "one-drive-token";
	}
	
	@Override
	public String getNameId() {
		return "one-drive-account";
	}
	
	
	@Override
	public String getSecretId() {
		return "one-drive-secret";
	}

	@Override
	public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
		super.upload(calls, types);
		// An empty batch is rejected before anything is sent to the service.
		if (calls == null || calls.isEmpty()) {
			throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
		}
		
		// Every call is checked before any upload starts, so one empty call stops the whole batch
		// with nothing uploaded.
		for (Call call : calls) {
			if (isEmptyUpload(call, types)) {
				throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
			}
		}
		
        for (Call call : calls) {
        	File media = getUploadMedia(call, types);
        	JSONObject quotaObj = getQuota();
        	// Quota is read again for every call, so each call is checked against the space free
        	// at that moment.
        	long quota = quotaObj.getLong("quota");
        	long available = quotaObj.getLong("available");
        	String html = null;
        	long htmlLen = 0;
        	long mediaLen = 0;
        	
        	if (media != null) {
        		mediaLen = media.length();
        	}
        	
		    String uploadText = getUploadText(call, types);
		    
            if (StringUtils.isNotBlank(uploadText)) {
                html = MessageFormat.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>{0}</body></html>", HtmlCleaner.fixHtml(uploadText));
                htmlLen = html.getBytes(Constant.CHARSET).length;
            }        	        
	            
        	// The text part is counted by its encoded byte length, not its character count, so
        	// that it can be compared with the media size in bytes.
        	if ((mediaLen + htmlLen) > available) {
        		// The message shows the total quota in megabytes, not the free space; for example,
        		// 5368709120 bytes shows as 5120.
        		throw new UploadException(messageSource.getMessage("error.one.drive.quota") + ": " + ((quota / 1024) / 1024) + " " + messageSource.getMessage("mb"), true);
        	}
			    		    
            // Each call goes into a folder named after its title, inside a folder named after the
            // app at the drive root. Both are created, or found if they already exist, on every
            // call.
            JSONObject folder = createFolder(call.getTitle(), folderId(createFolder(appName, null)));
            
            if (media != null) {
                // The last-uploaded value follows upload order: media, then the text document,
                // then snapshots. After the loop it holds the final file of the final call.
                setLastUploaded(upload(media.getName(), null, folderId(folder), media));
            }
            
            if (StringUtils.isNotBlank(uploadText)) {

                // The temp name comes from the clock in milliseconds; the file is written as XHTML
                // but given a .doc extension.
                File docFile = new File(FileUtils.getTempDirectory(), System.currentTimeMillis() + ".doc");

                try {
                    FileUtils.write(docFile, html, Constant.CHARSET.toString());

                    setLastUploaded(upload(encodeFolderName(call.getTitle()) + ".doc", null, folderId(folder), docFile));
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UploadException(e.getMessage());
                } finally {
                    // The temp file is deleted whether or not the upload succeeds.
                    FileUtils.deleteQuietly(docFile);
                }

            }
            for (File snapshot : getUploadSnapshots(call, types)) {
                setLastUploaded(upload(snapshot.getName(), null, folderId(folder), snapshot));
            }
        }
	}
	
	/**
     * Gets the file upload URI.
     * @param parentFolderId the parent folder's ID
     * @param token the access token
     * @return the URI
     * @throws URISyntaxException on error
     */
    private URI getUploadFileURI(String parentFolderId, String token) throws URISyntaxException {
        return new URI(api.getScheme(), api.getAuthority(),
                new StringBuilder().append(api.getPath() + "/").append(parentFolderId).append("/").append("files").toString(), "access_token=" + token, null);
    }

    /**
     * Uploads a file.
     * @param title the file's title
     * @param description the file's description
     * @param parentId the file's parent folder
     * @param fileContent the file to upload
     * @return the file's JSON data
     * @throws UploadException on error
     */
    private JSONObject upload(String title,
            String description,
            String parentId,
            File fileContent) throws UploadException {
        
    	try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
    		HttpPost post = new HttpPost(getUploadFileURI(parentId, getAccount().key));

    		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    	    // This boundary must match the one in the Content-Type header set below. The header
    	    // replaces the entity's own, so changing one without the other breaks the multipart
    	    // body.
    	    builder.setBoundary("A300x");
    	    builder.addPart("file", new FileBody(fileContent, ContentType.APPLICATION_OCTET_STREAM, title));
    	    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    	    post.setEntity(builder.build());
    		
    	    post.setHeader("Content-Type", "multipart/form-data; boundary=A300x");
 	       	post.setHeader("boundary", "A300x"); 

 	       	String data = IOUtils.toString(client.execute(post).getEntity().getContent());
    	       	    	       	    	       
    		JSONObject responseBody = new JSONObject(data);
    		// The service reports failures inside a JSON body with an "error" object instead of
    		// throwing. Every response in this class is checked this way.
    		if (responseBody.has("error")) {
                String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
                LOGGER.error("Error Uploaded file :" + fileContent.getName() + " with message: " + logErrorMessage);
                throw new UploadException(messageSource.getMessage("error.one.drive.on.upload", getServiceName()));
            }
    		
    		LOGGER.info("Uploaded file " + fileContent.getName() + " with ID: " + folderId(responseBody));
    		
    		return responseBody;
        } catch (URISyntaxException | IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(e.getMessage());
        } 
    }

    /**
     * Gets the folder creation URI.
     * @param folderId the parent folder's ID (or {@code null} for root)
     * @return the URI
     * @throws URISyntaxException on error
     */
    private URI getCreateFolderURI(String folderId) throws URISyntaxException {
        // A null parent means the new folder is created at the drive root.
        if (folderId == null) {
            return new URI(api.getScheme(), api.getAuthority(), api.getPath() + "/me/skydrive", null, null);
        }
        return new URI(api.getScheme(), api.getAuthority(), api.getPath() + "/" + folderId, null, null);
    }

    /**
     * Gets the folder ID value of a folder JSON
     * @param folderJSON the folder's JSON data
     * @return the ID
     * @throws UploadException on error
     */
    private String folderId(JSONObject folderJSON) throws UploadException {
        // Throws the org.json runtime exception when "id" is absent; it is not turned into an
        // UploadException.
        return folderJSON.getString("id");
    }
    
    /**
     * Gets the URI of the top level files.
     * 
     * @param token the access token
     * @return the URI
     */
    private URI getTopLevelFilesURI(String token) throws URISyntaxException {
    	return new URI(api.getScheme(), api.getAuthority(), api.getPath() + "/me" + "/skydrive/files", "access_token=" + token, null);
    }
    
    /**
     * Gets the URI of the files in the given folder.
     * 
     * @param parentFolderId the folder's ID
     * @param token the access token
     * @return the URI
     */
    private URI getFilesURIByFolderId(String parentFolderId, String token) throws URISyntaxException {        
        return new URI(api.getScheme(), api.getAuthority(),
                new StringBuilder().append(api.getPath() + "/").append(parentFolderId).append("/").append("files").toString(), "access_token=" + token, null);
    }
      
    /**
     * Gets the folder whose name matches the specified name.
     * @param parentFolderId the parent folder ID.
     * @param folderName the name of the folder to match
     * @param token the access token
     * @return the matching folder
     * @throws URISyntaxException 
     * @throws IOException 
     * @throws UploadException if no matching folder is found
     */
    private JSONObject getFolderByName(String parentFolderId, String folderName, String token) throws URISyntaxException, IOException, UploadException {
    	JSONArray dataArray;
    	JSONObject responseBody;
        HttpClient client = HttpClientBuilder.create().build();
        // The first lookup always lists the drive root, whatever parent is passed.
        HttpGet get = new HttpGet(getTopLevelFilesURI(token));
        
        String data = IOUtils.toString(client.execute(get).getEntity().getContent());
                        	           
        responseBody = new JSONObject(data);
        
        if (responseBody.has("error")) {
            String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
            LOGGER.error("Error create folder :" + folderName + " with parent folder id: " + parentFolderId + " with message: " + logErrorMessage);
            throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
        }

        dataArray = (JSONArray)responseBody.get("data");
        JSONObject folderObj;
        JSONObject appRootObj = null;
        
        // Records whether the app's own folder exists at the root. Without it, the search below
        // the parent is skipped and the lookup fails.
        for (int i = 0; i < dataArray.length(); i++) {
        	folderObj = (JSONObject) dataArray.get(i);
        	
        	if (appName.equals(folderObj.getString("name"))) {
        		appRootObj = folderObj;
        		
        		break;
        	}
        }

        // With no parent, the wanted folder is a root item; otherwise the parent folder is searched.
        for (int i = 0; i < dataArray.length(); i++) {
        	folderObj = (JSONObject) dataArray.get(i);
            if (parentFolderId == null && folderName.equals(folderObj.getString("name"))) {
            	return folderObj;
            }
        }
              
        if (appRootObj != null) {
        	// Only reached when the app folder exists; lists the children of the given parent
        	// folder.
        	get = new HttpGet(getFilesURIByFolderId(parentFolderId, token));        
	        data = IOUtils.toString(client.execute(get).getEntity().getContent());	                        	           
	        responseBody = new JSONObject(data);
	        
	        if (responseBody.has("error")) {
	            String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
	            LOGGER.error("Error create folder :" + folderName + " with parent folder id: " + parentFolderId + " with message: " + logErrorMessage);
	            throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
	        }
	        
	        dataArray = (JSONArray)responseBody.get("data");
	
	        for (int i = 0; i < dataArray.length(); i++) {
	        	folderObj = (JSONObject) dataArray.get(i);
	            if (folderName.equals(folderObj.getString("name"))) {
	            	return folderObj;
	            }
	        }
	        
	        throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));

        } else {
	        throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
        }        
    }

    /**
     * Creates a new folder, or finds the existing one with the same name.
     * 
     * @param folderTitle the new folder's title
     * @param folderId the parent folder's ID
     * @return the folder's JSON data
     * @throws UploadException on any error
     */
    private JSONObject createFolder(String folderTitle, String folderId) throws UploadException {

    	try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
    		// Unlike the other requests, this one sends the token as a Bearer header instead of an
    		// access_token query parameter.
    		HttpPost post = new HttpPost(getCreateFolderURI(folderId));    		
    		post.setHeader("Content-Type", "application/json; charset=UTF-8");
    		post.setHeader("Authorization", "Bearer " + getAccount().key);
    		
    		JSONObject nameObject = new JSONObject();
    		
    		// The encoded name is used both for creation and for the lookup below, so both compare
    		// the same string.
    		String encodedFolderName = encodeFolderName(folderTitle); 		
    		nameObject.put("name", encodedFolderName);
    		
    		post.setEntity(new ByteArrayEntity(nameObject.toString().getBytes("UTF-8")));
    		
    		String data = IOUtils.toString(client.execute(post).getEntity().getContent());
    		JSONObject responseBody = new JSONObject(data);
    		JSONObject resultObj; 
    		
	        if (responseBody.has("error")) {
	        	// An existing folder is not an error: it is looked up by name and returned in
	        	// place of the create response.
	        	if (((JSONObject)responseBody.get("error")).getString("code").equals("resource_already_exists")) {
	        		resultObj = getFolderByName(folderId, encodedFolderName, getAccount().key);
	        		
	        		if (resultObj.has("error")) {
	                    String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
	                    LOGGER.error("Error create folder :" + folderTitle + " with parent folder id: " + folderId + " with message: " + logErrorMessage);
	                    throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));	        			
	        		} else {
	        			responseBody = resultObj;
	        		}
	        	} else {	        	
	                String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
	                LOGGER.error("Error create folder :" + folderTitle + " with parent folder id: " + folderId + " with message: " + logErrorMessage);
	                throw new UploadException(messageSource.getMessage("error.one.drive.bad.id", getServiceName()));
	        	}
	        }
	        
            return responseBody;
            
        } catch (URISyntaxException | IOException e) {
            // Only URI and I/O failures reach here. UploadExceptions from the lookup pass through
            // with their own message.
            throw new UploadException(messageSource.getMessage("error.one.drive.folder.creation", getServiceName()));
        } 
    }

    /**
     * Encode a string suitable for use as a folder name in OneDrive.
     *
     * @param folderName the name of the folder.
     * @return an encoded string suitable for use as a folder name in OneDrive
     */
    protected String encodeFolderName(String folderName) {
        // Each character in the list becomes an underscore; for example, "Call 1.2: a/b" becomes
        // "Call 1_2_ a_b". A null name throws NullPointerException.
        for (int i = 0; i < BAD_FOLDER_CHARS.length; i++) {
            char badChar = BAD_FOLDER_CHARS[i];
            folderName = folderName.replace(badChar, CHAR_TO_REPLACE);
        }
        return folderName;
    }
    
    /**
     * Gets the last uploaded file.
     */
    public JSONObject getLastUploaded() {
        // Holds the most recent upload response on this instance. It is null until the first
        // upload succeeds.
        return lastUploaded;
    }

    /**
     * Sets the last uploaded file.
     */
    private void setLastUploaded(JSONObject lastUploaded) {
        this.lastUploaded = lastUploaded;
    }
	
    
    /**
     * Gets the URI to get quota.
     * @return the URI
     * @throws URISyntaxException on error
     */
    private URI getQuotaURI(String token) throws URISyntaxException {
        return new URI(api.getScheme(), api.getAuthority(), api.getPath() + "/me/skydrive/quota", "access_token=" + token, null);
    }
    
    /**
     * Gets user's quota info
     * @return JSONObject
     * @throws UploadException on error
     */
    public JSONObject getQuota() throws UploadException {
        // The returned object carries "quota" and "available" in bytes; the upload check reads
        // both.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
    		HttpGet get = new HttpGet(getQuotaURI(getAccount().key));

    		String data = null;
    		
	       	data = IOUtils.toString(client.execute(get).getEntity().getContent());
	        
            JSONObject responseBody = new JSONObject(data);
            if (responseBody.has("error")) {
                String logErrorMessage = ((JSONObject)responseBody.get("error")).getString("message");
                LOGGER.error("Error get quota with message: " + logErrorMessage);
                throw new UploadException(messageSource.getMessage("error.one.drive.on.quota", getServiceName()));
            }
            
            return responseBody;
            
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(messageSource.getMessage("error.one.drive.on.quota", getServiceName()));
        }
    }    
}
