/*
 * Opens one loopback server socket per StreamProcessor channel in init, each with a daemon thread
 * that accepts connections; every connection gets its own daemon reader that forwards what it
 * reads to the stream processor under that channel's index. The port getters read the sockets made
 * in init, so init must run first.
 */
package com.ralrino.record;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Local server sockets that receive the call audio and hand it to the stream processor: one for
 * the author's microphone and one for the participants' voices. The conversation program is told
 * their ports.
 */
@Component
public class ServerSocketsManager {

    private static final Logger LOGGER = Logger.getLogger(ServerSocketsManager.class);

    private StreamProcessor streamProcessor;

    /**
     * Indexed by StreamProcessor.AUTHOR and PARTICIPANTS, which are 0 and 1.
     */
    private final ServerSocket[] servers = new ServerSocket[2];

    public void init(StreamProcessor streamProcessor) {
        this.streamProcessor = streamProcessor;
        try {
            for (int channel = 0; channel < servers.length; channel++) {
                // Port 0 lets the system pick a free port, binding to the loopback address keeps
                // it local, and 10 is the backlog.
                servers[channel] = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
                // Copied into an effectively final local so the lambda can capture it.
                int current = channel;
                startThread(() -> accept(current), "audio-server-" + channel);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            streamProcessor.onError(e.getMessage());
        }
    }

    public int getMicPort() {
        return servers[StreamProcessor.AUTHOR].getLocalPort();
    }

    public int getOutputPort() {
        return servers[StreamProcessor.PARTICIPANTS].getLocalPort();
    }

    private void accept(int channel) {
        while (true) {
            try {
                Socket socket = servers[channel].accept();
                startThread(() -> read(channel, socket), "audio-reader-" + channel);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                // Accept failures, such as a closed socket, end this channel's accept loop for
                // good.
                return;
            }
        }
    }

    private void read(int channel, Socket socket) {
        streamProcessor.setConnected(channel, true);
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int length = in.read(buffer); length >= 0; length = in.read(buffer)) {
                streamProcessor.receive(channel, buffer, length);
            }
        } catch (IOException e) {
            LOGGER.info("Audio stream closed: " + e.getMessage());
        }
        // Runs after a normal end of stream and after a read error alike, so the connection count
        // always goes back down.
        streamProcessor.setConnected(channel, false);
    }

    private static void startThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
