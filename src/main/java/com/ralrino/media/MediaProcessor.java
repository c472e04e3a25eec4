package com.ralrino.media;

import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.media.capture.ScreenCapture;
import com.ralrino.media.editor.ResolutionListener;
import com.ralrino.record.Recorder;
import com.ralrino.record.StreamProcessor;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.xuggle.xuggler.ICodec;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Packet.FrameType;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.AWTUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Writes the media file of a recording: the call audio as MP3 (16 kHz mono), or the captured
 * screen as MP4 (H.264) holding the same MP3 audio, which is also kept beside it as "<id>.mp3".
 * The separate author and participants tracks are written beside as "-author.mp3" and
 * "-participants.mp3". The writer sets closed once the files are complete.
 */
@Component
public class MediaProcessor {

    private static final Logger LOGGER = Logger.getLogger(MediaProcessor.class);

    private static final AudioFormat PCM = new AudioFormat(16000, 16, 1, true, false);

    /** Frames captured a second; the encoder keeps the newest when it is slower. */
    private static final int FRAME_RATE = 5;

    @Autowired
    private StreamProcessor streamProcessor;

    @Autowired
    private SettingService settingService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private CallDetectorResolver callDetectorResolver;

    @Lazy
    @Autowired
    private Recorder recorder;

    @Autowired
    private WindowFinder windowFinder;

    private volatile boolean closed = true;

    private long startTime;

    private double ratio;

    private ResolutionListener resolutionListener;

    /**
     * The whole default screen.
     */
    public static Rectangle getFullScreen() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Frame shown while the conversation window cannot be captured; null when there is none.
     */
    public static BufferedImage getBackgroundImage() {
        return null;
    }

    public static BufferedImage convertToType(BufferedImage image, int type) {
        if (image.getType() == type) {
            return image;
        }
        BufferedImage converted = new BufferedImage(image.getWidth(), image.getHeight(), type);
        converted.getGraphics().drawImage(image, 0, 0, null);
        return converted;
    }

    /**
     * An MP4 video beside the given MP3 (16 kHz mono, as recorded): a blank picture with that audio.
     */
    public static File getVideoFromAudio(File audio) throws IOException {
        File video = new File(audio.getParentFile(), FilenameUtils.getBaseName(audio.getName()) + ".mp4");
        Mp4Writer mp4 = new Mp4Writer(video);
        mp4.addFrame(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR), 0);
        mp4.finish(Metadata.getDuration(audio, 1000, null), audio);
        return video;
    }

    /**
     * Captures the screen into the MP4 at the path, with the audio files beside it, until the
     * stream processor stops. Each frame lasts until the next one, so a slow encoder gives fewer
     * frames but the right length.
     */
    public void writeVideo(String path, ICodec.ID codec) throws IOException {
        Queue<VideoPacket> packets = new ConcurrentLinkedQueue<>();
        Mp4Writer mp4 = new Mp4Writer(new File(path));
        String audioPath = FilenameUtils.removeExtension(path) + ".mp3";
        write(audioPath, new VideoWriter() {
            @Override
            public void start() {
                ScreenCapture capture = new ScreenCapture(MediaProcessor.this, packets);
                capture.setInterval(1000 / FRAME_RATE);
                capture.start();
            }

            @Override
            public void write() throws IOException {
                VideoPacket newest = null;
                for (VideoPacket packet = packets.poll(); packet != null; packet = packets.poll()) {
                    newest = packet;
                }
                if (newest != null) {
                    mp4.addFrame(newest.image, TimeUnit.NANOSECONDS.toMillis(newest.timestamp));
                }
            }

            @Override
            public void finish(long end) throws IOException {
                mp4.finish(end, new File(audioPath));
            }
        });
    }

    /**
     * Writes the call audio as MP3 at the path, with the audio files beside it, until the stream
     * processor stops.
     */
    public void writeAudio(String path) throws IOException {
        write(path, null);
    }

    private interface VideoWriter {
        void start();

        void write() throws IOException;

        /** Ends the video at the time, in milliseconds, the audio ended. */
        void finish(long end) throws IOException;
    }

    private void write(String audioPath, VideoWriter video) throws IOException {
        String base = FilenameUtils.removeExtension(audioPath);
        closed = false;
        long endTime = 0;
        startTime = System.nanoTime();
        ratio = 0;
        try {
            try (Mp3Writer mix = new Mp3Writer(audioPath); Mp3Writer author = new Mp3Writer(base + "-author.mp3");
                    Mp3Writer participants = new Mp3Writer(base + "-participants.mp3")) {
                if (video != null) {
                    video.start();
                }
                boolean end = false;
                while (!end) {
                    end = !streamProcessor.isStarted();
                    endTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - getStartTime() - getPauseTime());
                    byte[][] data = streamProcessor.take(end);
                    if (!isPaused()) {
                        author.write(data[StreamProcessor.AUTHOR]);
                        participants.write(data[StreamProcessor.PARTICIPANTS]);
                        mix.write(mix(data[StreamProcessor.AUTHOR], data[StreamProcessor.PARTICIPANTS]));
                    }
                    if (video != null) {
                        video.write();
                    }
                    Thread.sleep(50);
                }
            }
            if (video != null) {
                video.finish(endTime);
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            closed = true;
            LOGGER.info("Media written: " + audioPath);
        }
    }

    private static byte[] mix(byte[] first, byte[] second) {
        byte[] mixed = new byte[first.length];
        for (int i = 0; i < mixed.length; i += 2) {
            int sample = (short) ((first[i] & 0xff) | first[i + 1] << 8) + (short) ((second[i] & 0xff) | second[i + 1] << 8);
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            mixed[i] = (byte) sample;
            mixed[i + 1] = (byte) (sample >> 8);
        }
        return mixed;
    }

    /**
     * An H.264 MP4 file written with jcodec; times in milliseconds.
     */
    public static class Mp4Writer {
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private final SeekableByteChannel channel;
        private final MP4Muxer muxer;
        private MuxerTrack track;
        private Size size;
        private ByteBuffer frame;
        private boolean key;
        private long time;
        private int frames;
        private final NavigableMap<Long, Long> delays = new TreeMap<>();

        public Mp4Writer(File file) throws IOException {
            channel = NIOUtils.writableChannel(file);
            muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        }

        /**
         * Encodes the image, drawn scaled to the first frame's size; the frame before it lasts until
         * its time.
         */
        public void addFrame(BufferedImage image, long at) throws IOException {
            if (size != null && (image.getWidth() != size.getWidth() || image.getHeight() != size.getHeight())) {
                BufferedImage scaled = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                scaled.getGraphics().drawImage(image, 0, 0, size.getWidth(), size.getHeight(), null);
                image = scaled;
            }
            Picture picture = AWTUtil.fromBufferedImage(image, encoder.getSupportedColorSpaces()[0]);
            if (track == null) {
                size = new Size(image.getWidth(), image.getHeight());
                track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, picture.getColor()));
            }
            addPrevious(at);
            EncodedFrame encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
            frame = NIOUtils.clone(encoded.getData());
            key = encoded.isKeyFrame();
        }

        private void addPrevious(long until) throws IOException {
            if (frame != null) {
                track.addFrame(Packet.createPacket(frame, time, 1000, Math.max(1, until - time), frames++,
                        key ? FrameType.KEY : FrameType.INTER, null));
                time = Math.max(time + 1, until);
            }
        }

        /** Delays the MP3 from its time on by the delay in all, after silence. */
        public void delayAudio(long at, long delay) {
            delays.put(at, delay);
        }

        /**
         * Ends the last frame at the end time and adds the MP3 frames as the audio track.
         */
        public void finish(long end, File mp3) throws IOException {
            addPrevious(end);
            MuxerTrack audio = muxer.addCompressedAudioTrack(Codec.MP3, org.jcodec.common.AudioFormat.MONO_S16_LE(16000));
            try (SeekableByteChannel in = NIOUtils.readableChannel(mp3)) {
                MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(in);
                long samples = 0;
                long written = 0;
                for (Packet packet = demuxer.nextFrame(); packet != null; packet = demuxer.nextFrame(), samples += 576, written += 576) {
                    Map.Entry<Long, Long> delay = delays.floorEntry(samples * 1000 / 16000);
                    for (; delay != null && written < samples + delay.getValue() * 16000 / 1000; written += 576) {
                        // the frame's header with zero side information and data decodes as silence
                        ByteBuffer silence = ByteBuffer.allocate(packet.getData().remaining()).put(packet.getData().duplicate().limit(4));
                        audio.addFrame(Packet.createPacket(silence.clear(), written, 16000, 576, written / 576, FrameType.KEY, null));
                    }
                    audio.addFrame(Packet.createPacket(packet.getData(), written, 16000, 576, written / 576, FrameType.KEY, null));
                }
            }
            muxer.finish();
            channel.close();
        }
    }

    /**
     * An MP3 file written from 16 kHz mono PCM with jump3r.
     */
    private static class Mp3Writer implements AutoCloseable {
        private final LameEncoder encoder = new LameEncoder(PCM, 64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        private final byte[] buffer = new byte[encoder.getMP3BufferSize()];
        private final OutputStream out;

        Mp3Writer(String path) throws IOException {
            out = new FileOutputStream(path);
        }

        void write(byte[] pcm) throws IOException {
            for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
                int length = Math.min(encoder.getPCMBufferSize(), pcm.length - offset);
                out.write(buffer, 0, encoder.encodeBuffer(pcm, offset, length, buffer));
            }
        }

        @Override
        public void close() throws IOException {
            out.write(buffer, 0, encoder.encodeFinish(buffer));
            encoder.close();
            out.close();
        }
    }

    /**
     * The captured screen area: the conversation window's; null when it is not found.
     */
    public Rectangle getScreenArea() {
        return windowFinder.getArea(getConversationType());
    }

    /**
     * The image at most as high as the video resolution setting allows, with even sides, as the
     * video encoder needs. A change of
     * its side ratio during the recording is told to the resolution listener.
     */
    public BufferedImage getScaledImage(BufferedImage image) {
        double scale = Math.min(1, (double) settingService.getVideoHeightSecured(licenseService.isPro()) / image.getHeight());
        int width = (int) (image.getWidth() * scale) & ~1;
        int height = (int) (image.getHeight() * scale) & ~1;
        double imageRatio = (double) image.getWidth() / image.getHeight();
        if (ratio != 0 && Math.abs(ratio - imageRatio) > 0.01 && resolutionListener != null) {
            resolutionListener.ratioChanged();
        }
        ratio = imageRatio;
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setIsClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isStarted() {
        return !closed;
    }

    public boolean isPaused() {
        return recorder.isPaused();
    }

    public boolean hasConversation() {
        return callDetectorResolver.hasConversation(getConversationType());
    }

    public ConversationType getConversationType() {
        return recorder.getType();
    }

    /**
     * Start of the recording on the System.nanoTime() scale.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Paused time of the recording so far in nanoseconds.
     */
    public long getPauseTime() {
        return TimeUnit.MILLISECONDS.toNanos(recorder.getPauseTime());
    }

    public void setResolutionListener(ResolutionListener resolutionListener) {
        this.resolutionListener = resolutionListener;
    }
}
