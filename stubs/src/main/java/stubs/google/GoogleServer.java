// Stands in for Google: the sign-in page (approves at once and redirects to the program's local
// receiver with a code), the OAuth token endpoint, Drive v2 (about, files list and insert, the
// resumable upload), YouTube v3 (channels list, videos insert as the client's multipart upload)
// and Gmail (profile, send). Registered on stubs.server.CloudServer. What it receives is kept
// under CloudServer.storage("google"): the Drive tree in "drive", videos in "youtube", mails in
// "gmail". Drive ids are the file's path in that tree, so the tree alone is the Drive's state.
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.CloudServer;
import stubs.server.Exchanges;

/**
 * Imitates Google sign-in, the OAuth token endpoint, Drive v2, YouTube v3 and Gmail on the shared
 * loopback server. What it receives is kept in local folders. One instance holds the codes, tokens
 * and open uploads, so all of its routes share that state.
 */
public class GoogleServer {

    private static final Logger LOGGER = Logger.getLogger(GoogleServer.class);
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private final File drive = new File(CloudServer.storage("google"), "drive");
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Resumable uploads begun: upload id to the file's metadata. */
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        GoogleServer google = new GoogleServer();
        server.createContext("/o/oauth2/auth", google::signIn);
        server.createContext("/token", google::token);
        server.createContext("/google/", google::api);
        server.createContext("/gmail/", google::api);
        // The client library sends uploads to the host's root, whatever the root URL's path.
        server.createContext("/upload/drive/", google::api);
        server.createContext("/upload/youtube/", google::api);
    }

    /**
     * Approves at once with no consent page, and the redirect carries only the code, dropping the
     * state that Google's endpoint passes back.
     */
    private void signIn(HttpExchange exchange) throws IOException {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        exchange.getResponseHeaders().set("Location",
                Exchanges.query(exchange).get("redirect_uri") + "?code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Unlike Google's endpoint, client_id and client_secret are never checked. Access and refresh
     * tokens share one set, so either kind is accepted in either role, where Google keeps them
     * apart.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Exchanges.parse(new String(read(exchange), StandardCharsets.UTF_8));
        boolean byCode = "authorization_code".equals(form.get("grant_type"));
        if (byCode ? !codes.remove(form.get("code")) : !tokens.contains(form.get("refresh_token"))) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        JSONObject reply = new JSONObject().put("access_token", issue("access")).put("token_type", "Bearer")
                .put("expires_in", 3600);
        send(exchange, 200, byCode ? reply.put("refresh_token", issue("refresh")) : reply);
    }

    private String issue(String kind) {
        String token = kind + "-" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    private void api(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials")));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path.replaceFirst("^/(google|gmail)/", "/");
        Map<String, String> query = Exchanges.query(exchange);
        try {
            switch (route) {
                case "GET /drive/v2/about":
                    send(exchange, 200, new JSONObject().put("kind", "drive#about").put("name", "Drive User"));
                    break;
                case "GET /drive/v2/files":
                    send(exchange, 200, list(query.get("q")));
                    break;
                case "POST /drive/v2/files":
                    send(exchange, 200, insert(new JSONObject(new String(read(exchange), StandardCharsets.UTF_8)), null));
                    break;
                case "POST /upload/drive/v2/files":
                    String id = UUID.randomUUID().toString();
                    uploads.put(id, new JSONObject(new String(read(exchange), StandardCharsets.UTF_8)));
                    exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                            + path + "?uploadType=resumable&upload_id=" + id);
                    send(exchange, 200, new JSONObject());
                    break;
                case "PUT /upload/drive/v2/files":
                    upload(exchange, query.get("upload_id"));
                    break;
                case "GET /youtube/v3/channels":
                    send(exchange, 200, new JSONObject().put("kind", "youtube#channelListResponse").put("items", new JSONArray()
                            .put(new JSONObject().put("kind", "youtube#channel").put("id", "channel-1")
                                    .put("snippet", new JSONObject().put("title", "YouTube User")))));
                    break;
                case "POST /upload/youtube/v3/videos":
                    video(exchange);
                    break;
                case "GET /v1/users/me/profile":
                    // Every account gets this one fixed address, unlike Gmail, which answers with
                    // the signed-in user's own.
                    send(exchange, 200, new JSONObject().put("emailAddress", "user@gmail.test"));
                    break;
                case "POST /v1/users/me/messages/send":
                    String raw = new JSONObject(new String(read(exchange), StandardCharsets.UTF_8)).getString("raw");
                    String mailId = UUID.randomUUID().toString();
                    FileUtils.writeByteArrayToFile(new File(CloudServer.storage("google"), "gmail/" + mailId + ".eml"),
                            Base64.getUrlDecoder().decode(raw));
                    send(exchange, 200, new JSONObject().put("id", mailId).put("threadId", mailId).put("labelIds", new JSONArray().put("SENT")));
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", route)));
            }
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            send(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", String.valueOf(e.getMessage()))));
        }
    }

    /**
     * Answers the program's folder search: title, folder type and parent, as DriveService asks.
     */
    private JSONObject list(String q) {
        // Only the title, folder-type and parent terms of q are read; any other term, such as
        // trashed = false, is ignored, whereas Drive applies the whole query.
        Matcher title = Pattern.compile("title = '((?:\\\\.|[^'\\\\])*)'").matcher(q);
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        String name = title.find() ? title.group(1).replaceAll("\\\\(.)", "$1") : null;
        File[] children = file(parent.find() ? parent.group(1) : "root").listFiles();
        JSONArray items = new JSONArray();
        for (File child : children == null ? new File[0] : children) {
            if ((name == null || child.getName().equals(name.replace('/', '_')))
                    && (!q.contains("mimeType = '" + FOLDER + "'") || child.isDirectory())) {
                items.put(describe(child));
            }
        }
        return new JSONObject().put("kind", "drive#fileList").put("items", items);
    }

    /**
     * Creates the folder or file the metadata names, with the content given (none for a folder).
     */
    private JSONObject insert(JSONObject metadata, File content) throws IOException {
        JSONArray parents = metadata.optJSONArray("parents");
        File file = new File(file(parents == null ? "root" : parents.getJSONObject(0).getString("id")),
                metadata.getString("title").replace('/', '_'));
        if (FOLDER.equals(metadata.optString("mimeType"))) {
            file.mkdirs();
        } else if (content == null) {
            FileUtils.touch(file);
        } else {
            // An existing file of the same title and parent is replaced here, while Drive would
            // keep both as separate files with their own ids.
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(content, file);
        }
        return describe(file);
    }

    /**
     * Takes a chunk of a resumable upload (Content-Range "bytes first-last/total"); the last one
     * completes the file.
     */
    private void upload(HttpExchange exchange, String id) throws IOException {
        File part = new File(CloudServer.storage("google"), "upload-" + id);
        try (OutputStream out = new FileOutputStream(part, true)) {
            out.write(read(exchange));
        }
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (range.find() && Long.parseLong(range.group(2)) + 1 < Long.parseLong(range.group(3))) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + range.group(2));
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, insert(uploads.remove(id), part));
    }

    /**
     * Keeps a multipart/related insert: the JSON metadata and the video beside it.
     */
    private void video(HttpExchange exchange) throws IOException {
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] parts = new String(read(exchange), StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary));
        String first = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4, parts[1].length() - 2);
        String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4, parts[2].length() - 2);
        JSONObject video = new JSONObject(new String(first.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        video.put("kind", "youtube#video").put("id", UUID.randomUUID().toString());
        File folder = new File(CloudServer.storage("google"), "youtube");
        FileUtils.writeStringToFile(new File(folder, video.getString("id") + ".json"), video.toString(), StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(folder, video.getString("id") + ".mp4"), media.getBytes(StandardCharsets.ISO_8859_1));
        send(exchange, 200, video);
    }

    private File file(String id) {
        return "root".equals(id) ? drive : new File(drive, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    /**
     * Ids are the Base64url of the path relative to the drive folder rather than Drive's opaque
     * ids. Every non-folder is reported as application/octet-stream, whatever mimeType was sent.
     */
    private JSONObject describe(File file) {
        String path = drive.toPath().relativize(file.toPath()).toString();
        String parent = file.getParentFile().equals(drive) ? "root" : id(drive.toPath().relativize(file.getParentFile().toPath()).toString());
        return new JSONObject().put("kind", "drive#file").put("id", id(path)).put("title", file.getName())
                .put("mimeType", file.isDirectory() ? FOLDER : "application/octet-stream")
                .put("parents", new JSONArray().put(new JSONObject().put("id", parent)));
    }

    private static String id(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return IOUtils.toByteArray("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        Exchanges.send(exchange, status, json.toString());
    }
}
