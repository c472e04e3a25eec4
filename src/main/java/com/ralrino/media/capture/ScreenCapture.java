/*
 * Runs as a capture thread that grabs a screen region with an AWT Robot, scales it, converts it to
 * 3-byte BGR and pushes timestamped VideoPackets onto a queue shared with a consumer. run() builds
 * the Robot first, then loops while the media processor reports started, capturing only while a
 * conversation exists and is not paused. Each pass sleeps for the configured interval minus the
 * time the pass took, plus the optional counter's interval. The isCapturing flag is true while
 * run() is active, and the counter is marked not running once the loop exits.
 */
package com.ralrino.media.capture;

import com.ralrino.conversation.ConversationType;
import com.ralrino.media.MediaProcessor;
import com.ralrino.media.VideoPacket;
import com.ralrino.tools.Statistics;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Queue;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

public class ScreenCapture extends Thread {

    private MediaProcessor mediaProcessor;

    private boolean isCapturing;

    private Robot robot;

    private Queue<VideoPacket> packets;

    /**
     * Optional: when set, its interval is added to the sleep of every pass, and it is marked not
     * running after the capture loop ends.
     */
    private PerformanceCounter counter;

    //interval in miliseconds
    private long interval;

    private static final Logger LOGGER = Logger.getLogger(ScreenCapture.class);

    public MediaProcessor getMediaProcessor() {
        return mediaProcessor;
    }

    public void setMediaProcessor(MediaProcessor mediaProcessor) {
        this.mediaProcessor = mediaProcessor;
    }

    public boolean isCapturing() {
        return isCapturing;
    }

    public void setCapturing(boolean isCapturing) {
        this.isCapturing = isCapturing;
    }

    public Queue<VideoPacket> getPackets() {
        return packets;
    }

    public void setPackets(Queue<VideoPacket> packets) {
        this.packets = packets;
    }

    public PerformanceCounter getCounter() {
        return counter;
    }

    public void setCounter(PerformanceCounter counter) {
        this.counter = counter;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * The Robot is not created here but in init() at the start of run(). The interval stays 0
     * until setInterval is called.
     */
    public ScreenCapture(MediaProcessor mediaProcessor, Queue<VideoPacket> packets) {
        this.setMediaProcessor(mediaProcessor);
        this.setPackets(packets);
    }

    /**
     * Times the Robot grab and records the elapsed milliseconds in Statistics.getMake(). Needs
     * init() to have succeeded first, because robot is otherwise null.
     */
    protected BufferedImage capture(Rectangle area) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        BufferedImage image = this.robot.createScreenCapture(area);
        Statistics.getMake().add(stopWatch.getTime());
        return image;
    }

    /**
     * Returns false when the Robot cannot be built. In that case run() skips the loop, but
     * isCapturing still goes true and then false.
     */
    protected boolean init() {
        try {
            this.robot = new Robot();
            return true;
        } catch (AWTException e) {
            LOGGER.error(e);
        }
        return false;
    }

    @Override
    public void run() {
        boolean isInit = init();
        setCapturing(true);
        LOGGER.info("Started video capturing");
        // Each outer pass opens a one-second window. The inner loop leaves after 1000 ms, so the
        // outer condition is checked again.
        while (getMediaProcessor().isStarted() && isInit) {
            long currentTime = System.currentTimeMillis();
            //we need to check current time because it's possible one capture will finish too long and play thread will be finished
            while ((System.currentTimeMillis() - currentTime) < 1000 && getMediaProcessor().isStarted()) {
                //this code should measure image capturing and image converting time
                long sleepTime = getInterval();
                try {
                    if (getMediaProcessor().hasConversation() && !getMediaProcessor().isPaused()) {
                        //drop current frame if queue size is more than 5
                        if (getPackets().size() >= 5) {
                            // With five or more packets queued, the frame is dropped: the thread
                            // waits 5 ms and starts a new pass without the sleep at the end.
                            sleepTime = sleepTime - 5;
                            Thread.sleep(5);
                            continue;
                        }
                        StopWatch time = new StopWatch();
                        time.start();

                        BufferedImage screen = null;
                        Rectangle area = getMediaProcessor().getScreenArea();
                        //fall back to the full screen when no area is set, except for GoToMeeting
                        if (area == null && getMediaProcessor().getConversationType() != ConversationType.GOTOMEETING) {
                            area = MediaProcessor.getFullScreen();
                        }

                        if (area != null) {
                            screen = capture(area);
                        } else {
                            //Here area will be null only for GoToMeeting screen sharing
                            screen = MediaProcessor.getBackgroundImage();
                        }

                        //skip the frame when no image is available
                        if (screen == null) {
                            // Returns to the loop test without the end-of-pass sleep.
                            continue;
                        }
                        // Nanoseconds since the processor started, with paused time removed so
                        // pauses leave no gap. Example: start 1,000,000,000, now 4,000,000,000,
                        // paused 500,000,000 gives 2,500,000,000.
                        long timestamp = System.nanoTime() - getMediaProcessor().getStartTime() - getMediaProcessor().getPauseTime();
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        // Conversion time is recorded separately in Statistics.getConvert().
                        BufferedImage converted = MediaProcessor.convertToType(mediaProcessor.getScaledImage(screen), BufferedImage.TYPE_3BYTE_BGR);
                        Statistics.getConvert().add(stopWatch.getTime());
                        //add packet if queue is free
                        if (getPackets().size() <= 5) {
                            getPackets().add(new VideoPacket(timestamp, converted));
                        }
                        // Subtracts the whole pass time. Example: interval 100 ms and a 30 ms pass
                        // leave a 70 ms sleep.
                        sleepTime = sleepTime - time.getTime();
                    }
                } catch (Throwable e) {
                    // Any error is logged and the thread keeps looping.
                    LOGGER.error("Capture error", e);
                }

                // A pass longer than the interval gives a negative value, which is clamped here.
                if (sleepTime < 0) {
                    sleepTime = 0;
                }

                if (getCounter() != null) {
                    // Added after the clamp, so even an overrunning pass waits the counter's
                    // interval.
                    sleepTime = sleepTime + getCounter().getInterval();
                }

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // The interrupt is only logged; the loop stops only when the media
                        // processor is no longer started.
                        LOGGER.error(e);
                    }
                }
            }
        }
        setCapturing(false);

        //set performance counter to the finished state
        if (getCounter() != null) {
            getCounter().setRunning(false);
        }
    }
}
