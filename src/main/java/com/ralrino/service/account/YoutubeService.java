/*
 * Uploads each call's media to YouTube as a private video, and names a linked account after its
 * channel. upload walks the calls in order, turns an .mp3 file into a video through
 * MediaProcessor, builds a title, a plain-text description and a length-filtered tag list, then
 * sends the file in one direct request. Both getName and upload get their client from getYoutube,
 * which joins the inherited transport, JSON factory and credential with the configured root URL
 * and application name. Failures come out as ConnectException or UploadException with a localized
 * or underlying message.
 */
package com.ralrino.service.account;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.account.exceptions.UploadException;
import com.ralrino.tools.HtmlCleaner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class YoutubeService extends GoogleService {
	@Autowired
    private LocaleMessageSource messageSource;

	@Value("${app.name}")
    private String appName;
	@Value("${google.api.url}")
    private String apiUrl;
    
    public static final int MAX_TAG_LENGTH = 31;
    public static final int MIN_TAG_LENGTH = 1;
    public static final int MAX_TOTAL_TAG_LENGTH = 500;
    
	private static final Logger LOGGER = Logger.getLogger(YoutubeService.class);
   
    /**
     * Names the account after the caller's first channel, falling back from title to description
     * to channel kind; when the account has no channel, the token string itself is returned.
     */
    @Override
	public String getName(String token) throws ConnectException {
		try {
			YouTube youtube = getYoutube(token);
			YouTube.Channels.List channelRequest = youtube.channels().list("snippet");
			channelRequest.setMine(true);
			ChannelListResponse channelResult = channelRequest.execute();
	        List<Channel> channelsList = channelResult.getItems();

	        if (channelsList == null || channelsList.isEmpty()) {
	        	return token;
	        } else {
	        	Channel channel = channelsList.get(0);
	        	ChannelSnippet snippet = channel.getSnippet();
	        	
	        	return StringUtils.defaultIfEmpty(
		        	snippet.getTitle(), 
		        	StringUtils.defaultIfEmpty(
		        			snippet.getDescription(),
		        			channel.getKind()));
	        }			
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			// An I/O failure is reported as a not-linked account rather than as a raw error.
			throw new ConnectException(messageSource.getMessage("status.account.not.linked", getServiceName()));
		}
	}

	private YouTube getYoutube(String token) {
    	// A new client is built on each call, so the token passed in decides whose account it acts
    	// for.
    	return new YouTube.Builder(getTransport(), getJsonFactory(), getCredential(token)).setRootUrl(apiUrl).setApplicationName(appName).build();
	}

	@Override   
    public void upload(List<Call> calls, List<UploadType> types) throws UploadException {
		// An empty or null list fails before any network work.
		if (calls == null || calls.isEmpty()) {
			throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
		}
		
		for (Call call : calls) {
        	File media = getUploadMedia(call, types);
        	
            // Calls are checked one at a time, so a call without media stops the loop after
            // earlier calls have already been uploaded.
            if (media == null) {
                throw new UploadException(messageSource.getMessage("error.account.empty", getServiceName()));
            }

            try {
                // The check is a case-sensitive suffix match on the canonical path; the converted
                // file replaces media, which is why the stream below can always be sent as
                // video/mp4.
                if (media.getCanonicalPath().endsWith(".mp3")) {
                    media = MediaProcessor.getVideoFromAudio(media);
                }
            } catch (IOException e) {
                 LOGGER.error(e);
                 throw new UploadException(e.getMessage());
            }

            Video videoObjectDefiningMetadata = new Video();

            // We set a status (privacy status) for the uploaded video.
            VideoStatus status = new VideoStatus();
            // Every video is uploaded as private.
            status.setPrivacyStatus("private");
            videoObjectDefiningMetadata.setStatus(status);

            // We set a title and description for the uploaded video.
            VideoSnippet snippet = new VideoSnippet();
            
            snippet.setTitle(call.getTitle());
            
            // The upload text is sent with its HTML stripped, since the description holds plain
            // text.
            snippet.setDescription(HtmlCleaner.getText(getUploadText(call, types)));
            
		    List<String> tags = new ArrayList<>();
		    int totalTagLength = 0;

		    // Example: with seventeen 30-character tags and then one of 20 characters, sixteen fit
		    // for a total of 480, the seventeenth would reach 510 and is skipped, and the
		    // 20-character tag still fits at exactly 500.
		    for ( String tag : call.getTags() ) {
		        // Only tags of 2 to 30 characters are kept, and only while the total with the tag
		        // stays within the limit.
		        if (tag.length() < MAX_TAG_LENGTH && tag.length() > MIN_TAG_LENGTH && totalTagLength + tag.length() <= MAX_TOTAL_TAG_LENGTH) {
		            tags.add(tag);
		            totalTagLength += tag.length();
		        }
		    }

		    // Tags are left unset rather than set to an empty list when none pass the filter.
		    if ( !tags.isEmpty() ) {
		        snippet.setTags(tags);
		    }

		    videoObjectDefiningMetadata.setSnippet(snippet);
		    
            try (InputStream inputStream = FileUtils.openInputStream(media)) {
                InputStreamContent mediaContent = new InputStreamContent("video/mp4", inputStream);
                // The client here uses getToken(), the stored account token, not a token passed in
                // by the caller.
                YouTube.Videos.Insert videoInsert = getYoutube(getToken()).videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);

                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();

                // Upload the entire media content in a single request instead of the resumable protocol.
                uploader.setDirectUploadEnabled(true);
                videoInsert.execute();
            } catch (Throwable e) {
                LOGGER.error(e);
                throw new UploadException(e.getMessage());
            }
        }
    }

    @Override
	public String getHost() {
    	return "www.youtube.com";
    }

    @Override
	public AccountType getType() {
		return AccountType.YOUTUBE;
	}
	
	@Override
	public String getScope() {
		return "https://www.googleapis.com/auth/youtube.upload%20https://www.googleapis.com/auth/youtube"; 
	}

	@Override
	public String getTokenId() {
		return "youtube-token";
	}

	@Override
	public String getNameId() {
		return "youtube-account";
	}
	
	@Override
	public List<UploadType> getSupportedUploads() {
		// SNAPSHOT is absent, and TEXT only feeds the video description.
		return Arrays.asList(UploadType.VIDEO, UploadType.AUDIO, UploadType.TEXT);
	}
}
