// Stands in for the maker's server: the licence check (always refused), the version probe, the
// update information and the registration of recordings. Data comes from maker-server.json.
package stubs.server;

import com.ralrino.tools.CryptUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MakerServer {

    private static final Logger LOGGER = Logger.getLogger(MakerServer.class);
    private static final String DATA = "maker-server.json";
    private static final String DATA_FILE = "stubs/src/main/resources/stubs/server/" + DATA;
    private static final String CHECK = "/check-with-email-only";

    private final JSONObject data;
    private final HttpServer server;
    private final List<JSONObject> registrations = new CopyOnWriteArrayList<>();

    private MakerServer(int port) throws IOException {
        data = new JSONObject(readData());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        TranscribeStandIn.register(server);
        stubs.onedrive.OneDriveServer.registerBroker(server);
        stubs.evernote.EvernoteServer.registerBroker(server);
        stubs.facebook.FacebookServer.registerBroker(server);
        server.start();
        LOGGER.info("Maker server stand-in on http://127.0.0.1:" + getPort());
    }

    /**
     * Starts the server on the loopback port (0 picks a free one).
     */
    public static MakerServer start(int port) throws IOException {
        return new MakerServer(port);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("maker.server.port", 18080));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The recordings registered so far, as their JSON bodies.
     */
    public List<JSONObject> getRegistrations() {
        return registrations;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            if (path.endsWith("/version")) {
                answer = data.getString("buildVersion");
            } else if (path.endsWith(CHECK)) {
                answer = CryptUtil.encrypt(check(new JSONObject(CryptUtil.decrypt(body)),
                        "http://" + exchange.getRequestHeaders().getFirst("Host")
                                + path.substring(0, path.length() - CHECK.length())).toString());
            } else if (path.endsWith("/records/register")) {
                registrations.add(new JSONObject(body));
                LOGGER.info("Registered recording " + body);
                answer = CryptUtil.encrypt(new JSONObject().put("registered", true).toString());
            } else {
                // Any other path gets a small fixed page that names the path, not the maker's real
                // page.
                answer = "<html><body><h1>" + path + "</h1><p>Page of the maker's site.</p></body></html>";
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        Exchanges.send(exchange, status, answer);
    }

    /**
     * Answers a licence check: never valid, with the record settings and the latest build.
     */
    private JSONObject check(JSONObject request, String appUrl) {
        LOGGER.info("Licence check for " + request.optString("email") + ", refused");
        String version = data.getString("buildVersion");
        return new JSONObject().put("time", request.getLong("time")).put("valid", false)
                .put("recordNames", data.getJSONArray("recordNames")).put("buildVersion", version)
                .put("build", appUrl + "/download/call-recorder-" + version + ".zip");
    }

    private static String readData() throws IOException {
        InputStream resource = MakerServer.class.getResourceAsStream(DATA);
        try (InputStream in = resource != null ? resource : new FileInputStream(DATA_FILE)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
