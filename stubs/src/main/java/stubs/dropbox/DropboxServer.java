// Stands in for Dropbox API v1 (its api, content and web hosts): request and access tokens, the
// authorize page (it approves at once), account info, files_put and shares. dropbox-client fixes
// https://host:443/1, so this serves TLS on loopback port 443 (root needed) with the self-signed
// certificate of stubs/dropbox.jks; the program trusts it through
// -Djavax.net.ssl.trustStore=stubs/dropbox.jks. Uploads are kept in CloudServer.storage("dropbox").
package stubs.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import stubs.server.CloudServer;
import stubs.server.Exchanges;

/**
 * Serves the Dropbox calls over HTTPS from one handler. Request tokens are issued freely, and a
 * token named in the authorize query is approved. An approved token can be exchanged once for an
 * access token, and every other call is answered by answer only for a token beginning "access-".
 */
public class DropboxServer {

    private static final Logger LOGGER = Logger.getLogger(DropboxServer.class);
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
    private static final String ACCESS = "access-";

    /** Request tokens approved on the authorize page and not yet exchanged. */
    private final Set<String> approved = ConcurrentHashMap.newKeySet();

    private DropboxServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/dropbox.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/1/", this::handle);
        server.start();
        LOGGER.info("Dropbox stand-in on https://127.0.0.1:443/1");
    }

    public static DropboxServer start() throws Exception {
        return new DropboxServer();
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/1".length());
        Matcher header = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String token = header.find() ? header.group(1) : "";
        int status = 200;
        String answer;
        if (path.equals("/oauth/request_token")) {
            answer = "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID();
        } else if (path.equals("/oauth/authorize")) {
            approved.add(String.valueOf(exchange.getRequestURI().getQuery()).replaceAll(".*oauth_token=([^&]*).*", "$1"));
            answer = "<html><body><h1>Dropbox</h1><p>The program may use your Dropbox. Return to the program.</p></body></html>";
        } else if (path.equals("/oauth/access_token") && approved.remove(token)) {
            answer = "oauth_token=" + ACCESS + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID() + "&uid=1";
        } else if (!token.startsWith(ACCESS)) {
            status = 401;
            answer = new JSONObject().put("error", "Unauthorized").toString();
        } else {
            JSONObject json = answer(path, exchange);
            status = json.has("error") ? 404 : 200;
            answer = json.toString();
        }
        Exchanges.send(exchange, status, answer);
    }

    private static JSONObject answer(String path, HttpExchange exchange) throws IOException {
        File storage = CloudServer.storage("dropbox");
        JSONObject json = new JSONObject();
        if (path.equals("/account/info")) {
            // The quota, uid, name and country are fixed values rather than a real account's;
            // "normal" is only the size of what was uploaded here.
            json.put("display_name", "Dropbox User").put("uid", 1).put("country", "US").put("referral_link", "https://127.0.0.1/referrals")
                    .put("quota_info", new JSONObject().put("quota", 2147483648L).put("normal", FileUtils.sizeOfDirectory(storage)).put("shared", 0));
        } else if (path.startsWith("/files_put/sandbox/")) {
            String name = path.substring("/files_put/sandbox".length());
            File file = new File(storage, name);
            FileUtils.copyInputStreamToFile(exchange.getRequestBody(), file);
            LOGGER.info("Dropbox received " + name);
            json.put("path", name).put("bytes", file.length()).put("size", file.length() + " bytes").put("is_dir", false)
                    .put("rev", Long.toHexString(file.lastModified())).put("root", "app_folder").put("thumb_exists", false)
                    .put("icon", "page_white").put("mime_type", "application/octet-stream");
        } else if (path.startsWith("/shares/sandbox/")) {
            json.put("url", "https://127.0.0.1/s" + path.substring("/shares/sandbox".length())).put("expires", "Tue, 01 Jan 2030 00:00:00 +0000");
        } else {
            json.put("error", "Not found");
        }
        return json;
    }
}
