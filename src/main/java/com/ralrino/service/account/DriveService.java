/*
 * Uploads calls to Google Drive. For each call it finds or creates an app-named folder under root,
 * then a folder named after the call's title inside it. Into that folder it puts the call's media
 * file, its text as an XHTML page named .doc, and its snapshots. getFolder searches by title,
 * folder MIME type and parent, so repeated uploads reuse the same folders. Each inserted file is
 * recorded as lastUploaded. getName reads the account's name through the Drive About resource.
 */
package com.ralrino.service.account;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DriveService extends GoogleService {

    @Autowired
    private LocaleMessageSource messageSource;
    @Value("${app.name}")
    private String appName;
    @Value("${google.api.url}")
    private String apiUrl;

    /**
     * Used for both the folder search and folder creation, so a folder this class creates can be
     * found again.
     */
    public final static String FOLDER_MIME_TYPE  = "application/vnd.google-apps.folder";
    private final static Logger LOGGER = Logger.getLogger(DriveService.class);

    /**
     * Overwritten by each inserted file, so after a batch it holds the last one. A failed upload
     * leaves the previous value.
     */
    private File lastUploaded;

    public File getLastUploaded() {
        return lastUploaded;
    }

    private void setLastUploaded(File lastUploaded) {
        this.lastUploaded = lastUploaded;
    }

    @Override
    public String getHost() {
        return "www.google.com";
    }

    @Override
    public AccountType getType() {
        return AccountType.DRIVE;
    }

    @Override
    public String getScope() {
        // The %20 sequences separate three scopes in encoded form.
        return "https://www.googleapis.com/auth/drive.file%20email%20profile";
    }

    @Override
    public String getTokenId() {
        return "drive-token";
    }

    @Override
    public String getNameId() {
        return "drive-account";
    }

    private Drive getDrive(String token) {
        // A new client on each call, rooted at the google.api.url setting and carrying the app
        // name.
        return new Drive.Builder(getTransport(), getJsonFactory(), getCredential(token))
                .setRootUrl(apiUrl).setApplicationName(appName).build();
    }

    @Override
    public String getName(String token) throws ConnectException {
        try {
            About about = getDrive(token).about().get().execute();
            return about.getName();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // The IOException is only logged; the caller gets a localized "not linked" message
            // instead.
            throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
        }
    }

    @Override
    public void upload(List<Call> callList, List<UploadType> types) throws UploadException {
        // Both checks run before any network call, so an empty list or any call with nothing to
        // send aborts the whole batch with nothing uploaded.
        if (callList == null || callList.isEmpty()) {
            throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
        }
        for (Call call : callList) {
            if (isEmptyUpload(call, types)) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }
        }
        for (Call call : callList) {
            Drive service = getDrive(getToken());
            // Finds the existing app folder when there is one, so every call ends up under the
            // same app folder.
            File appFolder = createFolder(service, appName, "root");
            File callFolder = createFolder(service, call.getTitle(), appFolder.getId());

            java.io.File media = getUploadMedia(call, types);
            // A call without selected media skips this step.
            if (media != null) {
                setLastUploaded(upload(service, media.getName(), null, callFolder.getId(), media));
            }
            if (StringUtils.isNotBlank(getUploadText(call, types))) {
                // The text is cleaned by HtmlCleaner.fixHtml and wrapped as the body of a UTF-8
                // XHTML page. It is uploaded under the call's title plus ".doc".
                String html = MessageFormat.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" " +
                        "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                        "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head>" +
                        "<body>{0}</body></html>", HtmlCleaner.fixHtml(getUploadText(call, types)));
                // The current time in milliseconds keeps temporary file names distinct between
                // uploads. The file is deleted after its upload, whether or not it succeeds.
                java.io.File docFile = new java.io.File(FileUtils.getTempDirectory(), System.currentTimeMillis() + ".doc");

                try {
                    FileUtils.write(docFile, html, Constant.CHARSET.toString());
                    // A failure stops the loop over calls. Files already sent for earlier calls
                    // stay in Drive.
                    setLastUploaded(upload(service, call.getTitle() + ".doc", null, callFolder.getId(), docFile));
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UploadException(e.getMessage());
                } finally {
                    FileUtils.deleteQuietly(docFile);
                }
            }
            // A snapshot that fails throws UploadException, so later snapshots and later calls are
            // not sent.
            for (java.io.File image : getUploadSnapshots(call, types)) {
                setLastUploaded(upload(service, image.getName(), null, callFolder.getId(), image));
            }
        }
    }

    /**
     * Metadata gets the title, the description (null from every caller here) and the MIME type
     * FileHelper detects; the same type labels the content. A blank parentId leaves the parents
     * unset.
     */
    private File upload(Drive service, String title, String description, String parentId, java.io.File uploadedFile)
            throws UploadException {
        File body = new File();
        String mimeType = FileHelper.getMimeType(uploadedFile);
        body.setTitle(title);
        body.setDescription(description);
        body.setMimeType(mimeType);

        if (StringUtils.isNotBlank(parentId)) {
            body.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
        }

        FileContent mediaContent = new FileContent(mimeType, uploadedFile);

        try {
            File file = service.files().insert(body, mediaContent).execute();
            LOGGER.info("Uploaded file " + uploadedFile.getName() + " with ID: " + file.getId());
            return file;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(e.getMessage());
        }
    }

    /**
     * Find or create: a folder matching title and parent is returned as is. Only when none matches
     * is a new folder inserted.
     */
    private File createFolder(Drive service, String title, String parentId) throws UploadException {
        File folder = getFolder(service, title, parentId);
        if (folder != null) {
            return folder;
        }
        folder = new File();
        folder.setTitle(title);
        folder.setMimeType(FOLDER_MIME_TYPE);
        if (StringUtils.isNotBlank(parentId)) {
            folder.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
        }
        try {
            // A metadata-only insert; a folder has no content.
            folder = service.files().insert(folder).execute();
            LOGGER.info("Created folder " + title + " with ID: " + folder.getId());
            return folder;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new UploadException(e.getMessage());
        }
    }

    private File getFolder(Drive service, String title, String parentId) throws UploadException {
        try {
            // Escape backslashes and quotes so the title stays a single literal in the Drive query
            String escapedTitle = StringUtils.replace(StringUtils.replace(title, "\\", "\\\\"), "'", "\\'");
            // In MessageFormat a doubled single quote prints one literal quote. For title "Bob's
            // call" the query is title = 'Bob\'s call' and mimeType = '...folder' and trashed =
            // false. Trashed folders are left out, so none is reused.
            String query = MessageFormat.format("title = ''{0}'' and mimeType = ''{1}'' and trashed = false", escapedTitle, FOLDER_MIME_TYPE);
            if (StringUtils.isNotBlank(parentId)) {
                query += MessageFormat.format(" and ''{0}'' in parents", parentId);
            }
            LOGGER.info("Search query: " + query);
            FileList files = service.files().list().setQ(query).execute();
            // With several matches, the first item returned is used.
            if (files.getItems().isEmpty()) {
                return null;
            }
            return files.getItems().get(0);
        } catch (IOException e) {
            throw new UploadException(e.getMessage());
        }
    }
}
