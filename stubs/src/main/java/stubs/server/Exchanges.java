// What the stand-ins do alike with an HTTP exchange: read the query or a form, read a
// multipart/form-data body, approve a sign-in with a redirect, write the answer, and name a path
// on the maker's server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class Exchanges {

    private Exchanges() {
    }

    /**
     * The path under the maker's server's application: /{server.app.name}{path}.
     */
    public static String appPath(String path) {
        return "/" + System.getProperty("server.app.name", "recorder") + path;
    }

    /**
     * The request's query, decoded.
     */
    public static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    /**
     * Reads "key=value&..." with encoded values; none for null or empty.
     */
    public static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /**
     * The parts of a multipart/form-data body by name; the file names go into names.
     */
    public static Map<String, byte[]> multipart(HttpExchange exchange, Map<String, String> names) throws IOException {
        String boundary = StringUtils.substringAfter(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary=");
        // ISO-8859-1 keeps one character per byte, so the binary parts survive the split.
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start > 0) {
                String name = StringUtils.substringBetween(part, "name=\"", "\"");
                names.put(name, StringUtils.substringBetween(part.substring(0, start), "filename=\"", "\""));
                parts.put(name, part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /**
     * Approves a sign-in at once: keeps a new code in codes and sets the Location to the query's
     * redirect_uri with that code and the state. The caller sends the 302.
     */
    public static void redirectWithCode(HttpExchange exchange, Set<String> codes) {
        Map<String, String> query = query(exchange);
        String code = UUID.randomUUID().toString();
        codes.add(code);
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code + "&state="
                + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
    }

    /**
     * Sends the answer as UTF-8; an empty one as no body.
     */
    public static void send(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
