// Stands in for the maker's transcription service: "<app>/transcribe/add/<email>" keeps the uploaded
// tracks and answers an id; "<app>/transcribe/<id>" answers "processing" once, then the lines. No
// served package recognises speech, so each line tells when sound was heard in a track and for how
// long. A track that cannot be decoded as MP3 gives an error answer.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.json.JSONArray;
import org.json.JSONObject;

public class TranscribeStandIn {

    private static final Logger LOGGER = Logger.getLogger(TranscribeStandIn.class);
    /** Track part names and the marker of their lines; "audio" is the mixed track, without marker. */
    private static final String[][] TRACKS = {{"author", "AUTHOR"}, {"participants", "PARTICIPANTS"}, {"audio", null}};
    /** Frames whose mean level is under this share of full scale count as silence. */
    private static final double SILENCE = 0.02;
    /** Silence shorter than this (ms) does not end a span of sound. */
    private static final long PAUSE = 300;

    private final File folder = CloudServer.storage("transcribe");
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /** The jobs kept, each with whether it was checked once already. */
    private final Map<Long, Boolean> jobs = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        TranscribeStandIn standIn = new TranscribeStandIn();
        server.createContext(Exchanges.appPath("/transcribe"), standIn::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            if (path.contains("/transcribe/add/")) {
                answer = String.valueOf(add(exchange));
            } else {
                answer = check(Long.parseLong(path.substring(path.lastIndexOf('/') + 1))).toString();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        Exchanges.send(exchange, status, answer);
    }

    /**
     * Keeps each file part of the multipart body as "<id>-<part>.mp3".
     */
    private long add(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = Exchanges.multipart(exchange, new HashMap<>());
        long id = ids.incrementAndGet();
        int kept = 0;
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (part.getKey() != null && part.getKey().matches("\\w+") && part.getValue().length > 0) {
                FileUtils.writeByteArrayToFile(new File(folder, id + "-" + part.getKey() + ".mp3"), part.getValue());
                kept++;
            }
        }
        if (kept == 0) {
            throw new IOException("No audio was uploaded");
        }
        jobs.put(id, false);
        LOGGER.info("Transcription " + id + " of " + kept + " track(s) for " + exchange.getRequestURI().getPath());
        return id;
    }

    /**
     * The first check of a job answers "processing"; later ones the lines, or the error.
     */
    private JSONObject check(long id) {
        Boolean wasChecked = jobs.put(id, true);
        if (wasChecked == null) {
            jobs.remove(id);
            return new JSONObject().put("status", "not_found");
        }
        if (!wasChecked) {
            return new JSONObject().put("status", "processing");
        }
        try {
            List<JSONObject> lines = new ArrayList<>();
            for (String[] track : TRACKS) {
                File file = new File(folder, id + "-" + track[0] + ".mp3");
                if (file.exists()) {
                    lines.addAll(listen(file, track[1]));
                }
            }
            lines.sort(Comparator.comparingLong(line -> line.getLong("timestamp")));
            return new JSONObject().put("status", "done").put("response", new JSONArray(lines));
        } catch (Exception e) {
            return new JSONObject().put("status", "error").put("response", e.getMessage());
        }
    }

    /**
     * One line for each span of sound in the track, or one line telling that it was silent.
     */
    private List<JSONObject> listen(File file, String marker) throws IOException {
        List<JSONObject> lines = new ArrayList<>();
        Mp3Decoder decoder = new Mp3Decoder();
        ByteBuffer pcm = ByteBuffer.allocate(1152 * 2 * 2);
        long time = 0;
        long soundStart = -1;
        long soundEnd = 0;
        double peak = 0;
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(channel);
            for (Packet frame = demuxer.nextFrame(); frame != null; frame = demuxer.nextFrame()) {
                pcm.clear();
                AudioBuffer audio = decoder.decodeFrame(frame.getData(), pcm);
                double level = level(audio);
                long duration = Math.round(frame.getDurationD() * 1000);
                if (level >= SILENCE) {
                    if (soundStart < 0 || time - soundEnd > PAUSE) {
                        addLine(lines, marker, soundStart, soundEnd, peak);
                        soundStart = time;
                        peak = 0;
                    }
                    soundEnd = time + duration;
                    peak = Math.max(peak, level);
                }
                time += duration;
            }
        } catch (RuntimeException e) {
            throw new IOException("The track " + file.getName() + " could not be decoded as MP3", e);
        }
        if (time == 0) {
            throw new IOException("The track " + file.getName() + " holds no MP3 audio");
        }
        addLine(lines, marker, soundStart, soundEnd, peak);
        if (lines.isEmpty()) {
            lines.add(line(marker, 0, String.format(Locale.ROOT, "(silence for %.1f s)", time / 1000.0)));
        }
        return lines;
    }

    private static void addLine(List<JSONObject> lines, String marker, long start, long end, double peak) {
        if (start >= 0) {
            lines.add(line(marker, start, String.format(Locale.ROOT, "(sound for %.1f s, peak level %d%%)",
                    (end - start) / 1000.0, Math.round(peak * 100))));
        }
    }

    private static JSONObject line(String marker, long timestamp, String value) {
        return new JSONObject().put("value", value).put("marker", marker == null ? JSONObject.NULL : marker)
                .put("timestamp", timestamp);
    }

    /**
     * Mean absolute level of the frame's 16-bit little-endian samples, as a share of full scale.
     */
    private static double level(AudioBuffer audio) {
        ShortBuffer samples = audio.getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        double sum = 0;
        int count = samples.remaining();
        while (samples.hasRemaining()) {
            sum += Math.abs(samples.get());
        }
        return count == 0 ? 0 : sum / count / Short.MAX_VALUE;
    }
}
