// Stands in for the cloud services the accounts upload to (sign-in pages, token endpoints and the
// services' APIs). Each service's stand-in registers its paths on this one loopback server and
// keeps what it receives in a folder of its own.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public class CloudServer {

    private static final Logger LOGGER = Logger.getLogger(CloudServer.class);

    private final HttpServer server;

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stubs.google.GoogleServer.register(server);
        stubs.onedrive.OneDriveServer.register(server);
        stubs.evernote.EvernoteServer.register(server);
        stubs.facebook.FacebookServer.register(server);
        server.start();
        LOGGER.info("Cloud services stand-in on http://127.0.0.1:" + getPort());
    }

    /**
     * Starts the server on the loopback port (0 picks a free one).
     */
    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("cloud.server.port", 18081));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The folder where a service keeps what it receives: under the `stubs.storage` property, else
     * the temporary folder.
     */
    public static File storage(String service) {
        File folder = new File(System.getProperty("stubs.storage",
                new File(System.getProperty("java.io.tmpdir"), "call-recorder-stubs").getPath()), service);
        folder.mkdirs();
        return folder;
    }
}
