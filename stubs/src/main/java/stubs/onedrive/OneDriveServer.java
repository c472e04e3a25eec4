// Stands in for Microsoft Live sign-in (the authorize page approves at once and redirects with a
// code; the token endpoint gives and refreshes tokens) and the OneDrive v5.0 API (me, quota,
// folders, file lists, multipart upload), registered on CloudServer. Files and folders are kept in
// CloudServer.storage("onedrive"); an id is "folder." or "file." and the hex of the relative path.
// registerBroker adds the maker's server part: it keeps the code of the sign-in redirect under the
// user's e-mail until the program fetches it.
package stubs.onedrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.CloudServer;
import stubs.server.Exchanges;

/**
 * Imitates Live sign-in and part of the OneDrive v5.0 API on the shared loopback server. The
 * authorize and token routes share one static set of codes, and the broker's sign-ins are held in
 * a static map.
 */
public class OneDriveServer {

    private static final Logger LOGGER = Logger.getLogger(OneDriveServer.class);
    private static final String ACCESS = "ms-access-";
    private static final String REFRESH = "ms-refresh-";
    private static final String ROOT = "me/skydrive";

    private static final Set<String> CODES = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> SIGNED_IN = new ConcurrentHashMap<>();

    private OneDriveServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/oauth20_authorize.srf", OneDriveServer::authorize);
        server.createContext("/oauth20_token.srf", OneDriveServer::token);
        server.createContext("/v5.0/", OneDriveServer::api);
    }

    /**
     * The maker's server part, under /{server.app.name}/onedrive/token/: "add" is the sign-in
     * redirect, "get/{e-mail}" answers {"code"} once.
     */
    public static void registerBroker(HttpServer server) {
        server.createContext(Exchanges.appPath("/onedrive/token/"), exchange -> {
            Map<String, String> query = Exchanges.query(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/add")) {
                SIGNED_IN.put(query.get("state"), query.get("code"));
                send(exchange, 200, "<html><body><h1>OneDrive</h1><p>You are signed in. Return to the program.</p></body></html>");
            } else {
                String code = SIGNED_IN.remove(path.substring(path.lastIndexOf('/') + 1));
                send(exchange, code == null ? 404 : 200, new JSONObject().put("code", code).toString());
            }
        });
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Exchanges.redirectWithCode(exchange, CODES);
        send(exchange, 302, "");
    }

    /**
     * No client credentials are checked, and any refresh token with the ms-refresh- prefix is
     * accepted, unlike the Live endpoint, which takes only tokens it issued.
     */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Exchanges.parse(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        if ("authorization_code".equals(grant) && CODES.remove(form.get("code"))
                || "refresh_token".equals(grant) && String.valueOf(form.get("refresh_token")).startsWith(REFRESH)) {
            send(exchange, 200, new JSONObject().put("token_type", "bearer").put("expires_in", 3600)
                    .put("access_token", ACCESS + UUID.randomUUID()).put("refresh_token", REFRESH + UUID.randomUUID()).toString());
        } else {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "The code or token is not valid.").toString());
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v5.0/".length());
        String token = String.valueOf(Exchanges.query(exchange).get("access_token"));
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        File root = CloudServer.storage("onedrive");
        JSONObject json = new JSONObject();
        // Only the token's prefix is checked, so any string starting with ms-access- passes.
        if (!token.startsWith(ACCESS) && !bearer.startsWith("Bearer " + ACCESS)) {
            json.put("error", error("request_token_missing", "The access token is missing or not valid."));
        } else if (path.equals("me")) {
            json.put("id", "1").put("name", "OneDrive User");
        } else if (path.equals(ROOT + "/quota")) {
            // The total is fixed at 5 GiB rather than the account's real quota, and available is
            // that total less the size of the files kept here.
            json.put("quota", 5368709120L).put("available", 5368709120L - FileUtils.sizeOfDirectory(root));
        } else if (path.endsWith("/files") && exchange.getRequestMethod().equals("GET")) {
            JSONArray data = new JSONArray();
            File[] files = file(root, path.substring(0, path.length() - "/files".length())).listFiles();
            Arrays.stream(files == null ? new File[0] : files).sorted().forEach(file -> data.put(item(root, file)));
            json.put("data", data);
        } else if (path.endsWith("/files")) {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            File file = upload(file(root, path.substring(0, path.length() - "/files".length())), body);
            LOGGER.info("OneDrive received " + file);
            json = item(root, file);
        } else {
            File folder = new File(file(root, path), new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getString("name"));
            json = folder.exists() ? json.put("error", error("resource_already_exists", "The folder already exists.")) : item(root, folder);
            folder.mkdirs();
        }
        send(exchange, json.has("error") ? 400 : 200, json.toString());
    }

    /**
     * Keeps the one part of a multipart/form-data body under its file name.
     */
    private static File upload(File folder, byte[] body) throws IOException {
        // Only the first part of the body is read, and the file is named from its filename
        // attribute.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = text.substring(0, text.indexOf("\r\n"));
        String name = text.replaceFirst("(?s).*?filename=\"([^\"]*)\".*", "$1");
        int start = text.indexOf("\r\n\r\n") + 4;
        File file = new File(folder, new File(name).getName());
        FileUtils.writeByteArrayToFile(file, Arrays.copyOfRange(body, start, text.lastIndexOf("\r\n" + boundary)));
        return file;
    }

    private static File file(File root, String id) {
        return id.equals(ROOT) ? root : new File(root, new String(decodeHex(id.substring(id.indexOf('.') + 1)), StandardCharsets.UTF_8));
    }

    private static JSONObject item(File root, File file) {
        String relative = root.toPath().relativize(file.toPath()).toString();
        String type = file.isFile() ? "file" : "folder";
        return new JSONObject().put("id", type + "." + Hex.encodeHexString(relative.getBytes(StandardCharsets.UTF_8)))
                .put("name", file.getName()).put("type", type).put("size", file.length());
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static byte[] decodeHex(String hex) {
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (Exception e) {
            throw new IllegalArgumentException(hex, e);
        }
    }

    private static void send(HttpExchange exchange, int status, String answer) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", status == 302 || answer.startsWith("<") ? "text/html" : "application/json");
        Exchanges.send(exchange, status, answer);
    }
}
