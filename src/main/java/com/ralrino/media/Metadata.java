package com.ralrino.media;

import com.ralrino.config.LocaleMessageSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp3.MPEGAudioDemuxer;
import org.jcodec.containers.mp4.MP4Util;
import org.jcodec.containers.mp4.boxes.MovieBox;

/**
 * Reads facts of a written media file.
 */
public class Metadata {

    public static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Duration of an mp4 or mp3 file in TIME_UNIT, or the estimate when the file tells none.
     */
    public static long getDuration(File media, long estimate, LocaleMessageSource messageSource) throws IOException {
        double seconds = 0;
        if (media.getName().endsWith(".mp4")) {
            MovieBox movie = MP4Util.parseMovie(media);
            seconds = (double) movie.getDuration() / movie.getTimescale();
        } else {
            try (SeekableByteChannel channel = NIOUtils.readableChannel(media)) {
                MPEGAudioDemuxer demuxer = new MPEGAudioDemuxer(channel);
                for (Packet frame = demuxer.nextFrame(); frame != null; frame = demuxer.nextFrame()) {
                    // jcodec counts 1152 samples a frame; MPEG-2 layer III frames (below 32 kHz) hold 576
                    seconds += frame.getTimescale() < 32000 ? frame.getDurationD() / 2 : frame.getDurationD();
                }
            }
        }
        return seconds > 0 ? (long) (seconds * TIME_UNIT.convert(1, TimeUnit.SECONDS)) : estimate;
    }
}
