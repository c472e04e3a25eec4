package com.ralrino.record;

import org.springframework.stereotype.Component;

/**
 * Local server sockets that receive the call audio and hand it to the stream processor.
 */
@Component
public class ServerSocketsManager {

    private StreamProcessor streamProcessor;

    public void init(StreamProcessor streamProcessor) {
        this.streamProcessor = streamProcessor;
    }
}
