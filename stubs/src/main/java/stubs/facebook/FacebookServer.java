// Stands in for Facebook, registered on CloudServer: the sign-in page (/facebook/dialog/oauth,
// approves at once and redirects with a code) and the Graph API under /graph (code exchange, the
// user, videos and photos). Posted files are kept in CloudServer.storage("facebook"), under videos
// and photos.
// registerBroker adds the maker's server part: its sign-in redirect exchanges the code for the
// token and keeps it under the user's e-mail (the state) until the program fetches it.
package stubs.facebook;

import static stubs.server.Exchanges.appPath;
import static stubs.server.Exchanges.multipart;
import static stubs.server.Exchanges.query;
import static stubs.server.Exchanges.redirectWithCode;
import static stubs.server.Exchanges.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import stubs.server.CloudServer;

public class FacebookServer {

    private static final Logger LOGGER = Logger.getLogger(FacebookServer.class);
    private static final String TOKEN = "fb-token-";

    private static final Set<String> CODES = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> SIGNED_IN = new ConcurrentHashMap<>();

    private FacebookServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/facebook/dialog/oauth", exchange -> {
            redirectWithCode(exchange, CODES);
            send(exchange, 302, "");
        });
        server.createContext("/graph/oauth/access_token", exchange -> send(exchange, 200,
                CODES.remove(query(exchange).get("code"))
                        ? new JSONObject().put("access_token", TOKEN + UUID.randomUUID()).put("token_type", "bearer").toString()
                        : error("Invalid verification code format.")));
        server.createContext("/graph/me", FacebookServer::graph);
    }

    /**
     * The maker's server part, under /{server.app.name}/facebook/token/: "add" is the sign-in
     * redirect, "get/{e-mail}" answers {"token"} once.
     */
    public static void registerBroker(HttpServer server) {
        server.createContext(appPath("/facebook/token/"), exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/add")) {
                Map<String, String> query = query(exchange);
                JSONObject answer = new JSONObject(IOUtils.toString(new URL(System.getProperty("facebook.graph.url",
                        "http://127.0.0.1:18081/graph") + "/oauth/access_token?code=" + query.get("code")), StandardCharsets.UTF_8));
                SIGNED_IN.put(query.get("state"), answer.getString("access_token"));
                send(exchange, 200, "<html><body><h1>Facebook</h1><p>You are signed in. Return to the program.</p></body></html>");
            } else {
                String token = SIGNED_IN.remove(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
                send(exchange, 200, token == null ? "{}" : new JSONObject().put("token", token).toString());
            }
        });
    }

    /**
     * GET /graph/me answers the user; POST /graph/me/videos and /graph/me/photos keep the
     * multipart "source" file.
     */
    private static void graph(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            send(exchange, 200, StringUtils.startsWith(query(exchange).get("access_token"), TOKEN)
                    ? new JSONObject().put("id", "1").put("name", "Facebook User").toString()
                    : error("(#190) Invalid OAuth access token."));
            return;
        }
        Map<String, String> names = new HashMap<>();
        Map<String, byte[]> parts = multipart(exchange, names);
        String id = UUID.randomUUID().toString();
        if (!StringUtils.startsWith(new String(parts.get("access_token"), StandardCharsets.UTF_8), TOKEN)) {
            send(exchange, 200, error("(#190) Invalid OAuth access token."));
            return;
        }
        File file = new File(new File(CloudServer.storage("facebook"), path.substring(path.lastIndexOf('/') + 1)),
                id + "-" + names.get("source"));
        FileUtils.writeByteArrayToFile(file, parts.get("source"));
        LOGGER.info("Facebook post kept in " + file + (parts.containsKey("title")
                ? ", title " + new String(parts.get("title"), StandardCharsets.UTF_8) : ""));
        send(exchange, 200, new JSONObject().put("id", id).toString());
    }

    private static String error(String message) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException")).toString();
    }
}
