/*
 * Sends a call's recorded audio to a remote transcription endpoint and polls for the result,
 * keeping its queue in settings: a list of queued file names, a transcribe id per file and an
 * uploading flag per call. add uploads the audio and stores the returned id. A fixed-rate task
 * started at initialisation runs check for each queued name; check drops finished entries, formats
 * the returned lines into wrapped text, saves it on the call and notifies listeners. Status
 * messages report each stage, and a result only arrives for names that have both a queue entry and
 * a stored id.
 */
package com.ralrino.service.transcribe;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TranscribeServiceImpl implements TranscribeService, InitializingBean {
    @Autowired
    private SettingService settingService;
    @Autowired
    private CallService callService;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private StatusService statusService;
    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Value("${server.host}")
    private String serverHost;
    @Value("${server.app.name}")
    private String serverAppName;
    @Value("${server.protocol}")
    private String serverProtocol;
    @Value("${transcribe.enabled}")
    private boolean isEnabled;

    /**
     * JSON keys read from the status reply in check.
     */
    public static final String STATUS = "status";
    public static final String RESPONSE = "response";

    private static final Logger LOGGER = Logger.getLogger(TranscribeServiceImpl.class);

    /**
     * Created lazily by getListeners and notified by check after a transcription is saved.
     */
    private Map<String, TranscribeListener> listeners;

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    @Override
    public String getUrl() {
        // Base endpoint built as {protocol}://{host}/{app}/transcribe from the server properties;
        // the add and check URLs extend it.
        return MessageFormat.format("{0}://{1}/{2}/transcribe", serverProtocol, serverHost, serverAppName);
    }

    @Override
    public String getAddUrl(String email) {
        // The email goes into the path as given, without URL encoding.
        return MessageFormat.format("{0}/add/{1}?useLines=true", getUrl(), email);
    }

    @Override
    public String getCheckUrl(long id) {
        // The id is turned into a string first because MessageFormat would format a number with
        // locale grouping, so 12345 could appear as 12,345 in the path.
        return MessageFormat.format("{0}/{1}", getUrl(), id + "");
    }

    @Override
    public String getUploadingMessage(Call call) {
        // A null call yields an empty title argument; the other message methods do the same.
        return messageSource.getMessage("status.transcribe.uploading", call != null ? call.getTitle() : "");
    }

    @Override
    public String getWaitingMessage(Call call) {
        return messageSource.getMessage("status.transcribe.waiting", call != null ? call.getTitle() : "");
    }

    @Override
    public String getErrorMessage(Call call, String response) {
        String result = messageSource.getMessage("status.transcribe.error", call != null ? call.getTitle() : "");

        // A blank response leaves only the localised message; otherwise the response is appended
        // after a colon.
        if (StringUtils.isNotBlank(response)) {
            result += ": " + response;
        }

        return result;
    }

    @Override
    public String getFinishMessage(Call call) {
        return messageSource.getMessage("status.transcribe.finished", call != null ? call.getTitle() : "");
    }

    /**
     * Wrappers are MessageFormat templates read from settings, falling back to the default shown,
     * with {0} receiving the text; the text wrapper encloses the whole transcript and the other
     * two each speaker header.
     */
    public String getTextWrapper() {
        return settingService.getSettingValue("transcribe-wrapper-text",
                "<font color=\"#2f2f2f\" face=\"Open Sans Semibold\" size=\"2\">{0}</font>");
    }

    public String getParticipantsWrapper() {
        return settingService.getSettingValue("transcribe-wrapper-participants", "<font color=\"#27a98a\">{0}</font>");
    }

    public String getAuthorWrapper() {
        return settingService.getSettingValue("transcribe-wrapper-author", "<font color=\"#909090\">{0}</font>");
    }

    /**
     * The call is marked as uploading before anything else. The file name is queued before the
     * upload, and an audio file that is missing or already queued is not sent again. A numeric
     * response is the id; any other response or a failure clears the flag and the queued name and
     * is thrown as an IOException.
     */
    @Override
    public void add(Call call) throws IOException {
       final File audioFile = callService.getAudio(call);
       settingService.setTranscribeUploading(call, true);
       final List<String> fileNames = new ArrayList<>(settingService.getTranscribeFileNames());

       if (audioFile != null && audioFile.exists() && !fileNames.contains(audioFile.getName())) {
           final String fileName = getFileName(audioFile);
           // The name is saved to settings before the request, so another add for the same audio
           // is skipped while this upload runs.
           fileNames.add(fileName);
           settingService.setTranscribeFileNames(fileNames);

           try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()){
               final HttpPost post = new HttpPost(getAddUrl(settingService.getEmail()));
               final MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                // Separate author and participants tracks are preferred: with both present the
                // request carries two parts, and the combined audio is sent as part audio only
                // when neither track exists.
                boolean hasData = false;
               //add audio from participants and author
               final File authorAudioFile = callService.getAuthorAudio(call);
               final File participantsAudioFile = callService.getParticipantsAudio(call);

               if (authorAudioFile != null && authorAudioFile.exists()) {
                   builder.addBinaryBody("author", authorAudioFile);
                   hasData = true;
               }

               if (participantsAudioFile != null && participantsAudioFile.exists()) {
                  builder.addBinaryBody("participants", participantsAudioFile);
                  hasData = true;
               }

               if (!hasData) {
                  builder.addBinaryBody("audio", audioFile);
               }

              post.setEntity(builder.build());
               // The body is read whole as text; a successful reply is just the numeric id, for
               // example 987.
               final String resp = EntityUtils.toString(httpClient.execute(post).getEntity());
               LOGGER.debug("Got response: " + resp);
               //if response is number - transcribing id
               if (!NumberUtils.isNumber(resp)) {
                   throw new IOException(getErrorMessage(call, resp));
               }
               settingService.setTranscribeUploading(call, false);
               // Storing the id under the file name marks the file as transcribing and lets the
               // check loop poll it.
               settingService.setTranscribeId(audioFile.getName(), NumberUtils.toLong(resp));
           } catch (IOException e) {
               // A failed upload is dropped from the queue, so it can be tried again.
               settingService.setTranscribeUploading(call, false);
               fileNames.remove(fileName);
               settingService.setTranscribeFileNames(fileNames);
               throw e;
           }

            // Reached only after a successful upload, since every failure is rethrown.
            statusService.appendOk(getWaitingMessage(call));
        }
    }

    @Override
    public void check(String fileName) throws IOException {
        // Names with no stored id are not polled, so no request is made.
        if (settingService.getTranscribeId(fileName) == null) {
            return;
        }

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            final HttpGet get = new HttpGet(getCheckUrl(settingService.getTranscribeId(fileName)));
            final JSONObject json = new JSONObject(EntityUtils.toString(httpClient.execute(get).getEntity()));
            // The status decides the path: processing keeps the entry queued for the next pass,
            // and any other status removes the name and id before continuing.
            final TranscriptionStatus status = TranscriptionStatus.parse(json.getString(STATUS));

            LOGGER.debug("Response: " + json);

            if (status == TranscriptionStatus.PROCESSING) {
               return;
            }

            final List<String> fileNames = new ArrayList<>(settingService.getTranscribeFileNames());
            fileNames.remove(fileName);
            settingService.setTranscribeFileNames(fileNames);
            settingService.setTranscribeId(fileName, null);

            // A not-found result only leaves the queue; no message is shown and the call is
            // untouched.
            if (status == TranscriptionStatus.NOT_FOUND) {
                return;
            }

            try {
                // The call id is the file name without extension, so 42.wav gives 42; audio files
                // therefore need to be named after their call.
                final String callId = FilenameUtils.removeExtension(fileName);
                final Call call = callService.getCall(callId);

                if (call != null) {
                    // A missing response key gives an empty string.
                    final String response = json.optString(RESPONSE, "");

                    if (status == TranscriptionStatus.ERROR) {
                        statusService.appendError(getErrorMessage(call, response));
                        LOGGER.error(response);
                    } else {
                        // The response is itself a JSON array of lines, formatted by build and
                        // trimmed before saving; listeners run after the save.
                        call.setTranscription(StringUtils.trim(build(parseLines(response))));
                        callService.saveOrUpdate(call);
                        getListeners().values().forEach(listener -> listener.onTranscribe(call));
                        statusService.appendOk(getFinishMessage(call));
                    }
                }
            } catch (SQLException e) {
                // A SQLException here is logged and not rethrown; the entry has already left the
                // queue, so it is not polled again.
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

  /**
   * Consecutive lines with the same marker share one header. When the marker changes to author or
   * participants, the localised label plus [m:ss]: goes through that speaker's wrapper, with a
   * blank line before it unless nothing has been written yet; any other marker, including null,
   * gets no header. Each line then becomes "- text". Example: author at 5000 ms "hi", author "ok",
   * participants at 65000 ms "yes" gives the author header with [0:05]:, "- hi", "- ok", a blank
   * line, the participants header with [1:05]:, then "- yes".
   */
  private String build(List<LineDto> lines) {
      final StringBuilder builder = new StringBuilder();
      MarkerType lastMarker = null;

      for (LineDto line : lines) {
          if (line.marker != lastMarker) {
              //add user type
              String startLine = "";
              //text template
              String template = "{0}";

              if (line.marker == MarkerType.AUTHOR) {
                  startLine = messageSource.getMessage("status.transcribe.marker.author");
                  template = getAuthorWrapper();
              } else if (line.marker == MarkerType.PARTICIPANTS) {
                  startLine = messageSource.getMessage("status.transcribe.marker.participants");
                  template = getParticipantsWrapper();
              }

              if (StringUtils.isNotBlank(startLine)) {
                  if (builder.length() > 0) {
                      builder.append(LINE_SEPARATOR);
                  }

                  startLine += " [" + formatTimestamp(line.timestamp) + "]" + IDENTITY_SEPARATOR;
                  builder.append(MessageFormat.format(template, startLine)).append(LINE_SEPARATOR);
              }
              // Updated even for markers without a header, so a later change back to author starts
              // a new header.
              lastMarker = line.marker;
          }

          builder.append(PHRASE_START).append(line.value).append(LINE_SEPARATOR);
      }

      return MessageFormat.format(getTextWrapper(), builder.toString());
  }

    /**
     * Shows minutes and zero-padded seconds, each taken modulo 60, so hours are dropped: 3725000
     * ms is 3725 s, giving 2:05.
     */
    private String formatTimestamp(long timestamp) {
        final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        final long second = timeUnit.toSeconds(timestamp) % 60;
        final long minute = timeUnit.toMinutes(timestamp) % 60;

        return minute + ":" + ((second < 10 ? "0" : "") + second);
    }

  /**
   * Missing keys leave the defaults of null value, null marker and timestamp 0, and a JSON null
   * marker also stays null; a marker string must match a MarkerType constant name exactly or
   * valueOf throws.
   */
  private List<LineDto> parseLines(String response) {
      final JSONArray lines = new JSONArray(response);
      final List<LineDto> result = new ArrayList<>();
      final String value = "value";
      final String marker = "marker";
      final String timestamp = "timestamp";

      for (int i = 0; i < lines.length(); i++) {
          final JSONObject jsonLine = lines.getJSONObject(i);
          final LineDto line = new LineDto();

          if (jsonLine.has(value)) {
              line.value = jsonLine.getString(value);
          }

          if (jsonLine.has(marker) && jsonLine.get(marker) != JSONObject.NULL) {
              line.marker = MarkerType.valueOf(jsonLine.getString(marker));
          }

          if (jsonLine.has(timestamp)) {
              line.timestamp = jsonLine.getLong(timestamp);
          }

          result.add(line);
      }

      return result;
  }

    @Override
    public void addListener(String id, TranscribeListener listener) {
        // Null listeners are ignored; a repeated id replaces the earlier listener.
        if (listener != null) {
            getListeners().put(id, listener);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        //drop file names that have no transcribe id
        final List<String> fileNames = new ArrayList<>(settingService.getTranscribeFileNames());
        // At startup, queued names without a stored id are dropped, because check would never poll
        // them and add would refuse to queue that audio again.
        fileNames.removeAll(fileNames.stream().filter(e -> settingService.getTranscribeId(e) == null).collect(Collectors.toList()));
        settingService.setTranscribeFileNames(fileNames);

        //init loop
        taskExecutor.scheduleAtFixedRate(() -> {
            // Copied so that removals made by check do not change the list being iterated.
            final List<String> queuedNames = new ArrayList<>(settingService.getTranscribeFileNames());

            for (String fileName : queuedNames) {
                 try {
                     check(fileName);
                 } catch (Throwable e) {
                     LOGGER.error(e.getMessage(), e);
                 }
            }
        }, 0, settingService.getSettingValue("transcribe-check-period", 60L), TimeUnit.SECONDS);
    }

    public Map<String, TranscribeListener> getListeners() {
        if (listeners == null) {
            listeners = new HashMap<>();
        }

        return listeners;
    }

    @Override
    public boolean isTranscribing(String fileName) {
        // True from a successful upload until check sees a status other than processing.
        return settingService.getTranscribeId(fileName) != null;
    }

    @Override
    public boolean isTranscribing(Call call) {
        return isTranscribing(getFileName(call));
    }

    @Override
    public String getFileName(Call call) {
        // getAudio must return a file here, since its name is read directly.
        final File audioFile = callService.getAudio(call);
        return getFileName(audioFile);
    }
    
    private String getFileName(File file) {
        return file.getName();
    }

    @Override
    public boolean isUploadingProcess(Call call) {
        // Reads the per-call flag that add sets before uploading and clears after a reply or
        // failure.
        return settingService.getTranscribeUploading(call);
    }
}
