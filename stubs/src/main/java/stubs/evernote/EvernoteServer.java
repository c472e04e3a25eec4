// Stands in for Evernote, registered on CloudServer under /evernote: the OAuth temporary-token and
// token endpoints (/evernote/oauth), the sign-in page (/evernote/OAuth.action, approves at once and
// redirects to the callback), and the UserStore (/evernote) and NoteStore (/evernote/note) over
// Thrift binary on HTTP POST, with evernote-api's own types. Each note received is kept as a folder
// in CloudServer.storage("evernote"): its ENML content and its attachments.
// registerBroker adds the maker's server part: its sign-in callback exchanges the verifier for the
// token and keeps it under the user's e-mail until the program fetches it.
package stubs.evernote;

import static stubs.server.Exchanges.appPath;
import static stubs.server.Exchanges.parse;
import static stubs.server.Exchanges.query;
import static stubs.server.Exchanges.send;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Accounting;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.PrivilegeLevel;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocol;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import stubs.server.CloudServer;

/**
 * Answers Evernote's OAuth and Thrift calls from one HTTP context, with register sending each
 * request to the OAuth, sign-in or store handler. Each temporary token is kept in CALLBACKS until
 * its sign-in page uses it, and getPendingToken reads the newest one through lastTempToken. store
 * decodes each Thrift call by hand and answers from fixed data. save keeps notes on disk and adds
 * attachment sizes to UPLOADED, which getSyncState reports.
 */
public class EvernoteServer {

    private static final Logger LOGGER = Logger.getLogger(EvernoteServer.class);
    private static final long UPLOAD_LIMIT = 60L * 1024 * 1024;
    private static final List<Notebook> NOTEBOOKS = Arrays.asList(notebook("notebook-1", "First Notebook"),
            notebook("notebook-2", "Recordings"));

    /** Temporary token to the callback given with it. */
    private static final Map<String, String> CALLBACKS = new ConcurrentHashMap<>();
    /** The broker's finished tokens by e-mail. */
    private static final Map<String, JSONObject> SIGNED_IN = new ConcurrentHashMap<>();
    private static final AtomicLong UPLOADED = new AtomicLong();
    private static volatile String lastTempToken;

    private EvernoteServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/evernote", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/oauth")) {
                oauth(exchange);
            } else if (path.endsWith("/OAuth.action")) {
                String tempToken = query(exchange).get("oauth_token");
                // Unlike Evernote, no user is asked anything: the verifier is just "verifier-"
                // followed by the temporary token.
                exchange.getResponseHeaders().add("Location", CALLBACKS.remove(tempToken)
                        + "?oauth_token=" + tempToken + "&oauth_verifier=verifier-" + tempToken);
                send(exchange, 302, "");
            } else {
                store(exchange);
            }
        });
    }

    /**
     * The newest temporary token whose sign-in page was not opened yet, or null: what a browser
     * would be sent to as OAuth.action?oauth_token=...
     */
    public static String getPendingToken() {
        String tempToken = lastTempToken;
        return tempToken != null && CALLBACKS.containsKey(tempToken) ? tempToken : null;
    }

    /**
     * The maker's server part, under /{server.app.name}/evernote/token/: "add/{e-mail}" is the
     * sign-in callback, "get/{e-mail}" answers {"token", "storeUrl"} once.
     */
    public static void registerBroker(HttpServer server) {
        server.createContext(appPath("/evernote/token/"), exchange -> {
            String path = exchange.getRequestURI().getPath();
            String email = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
            if (path.contains("/add/")) {
                Map<String, String> query = query(exchange);
                Map<String, String> answer = parse(IOUtils.toString(new URL(System.getProperty("evernote.url",
                        "http://127.0.0.1:18081/evernote") + "/oauth?oauth_token=" + query.get("oauth_token")
                        + "&oauth_verifier=" + query.get("oauth_verifier")), StandardCharsets.UTF_8));
                SIGNED_IN.put(email, new JSONObject().put("token", answer.get("oauth_token"))
                        .put("storeUrl", answer.get("edam_noteStoreUrl")));
                send(exchange, 200, "<html><body><h1>Evernote</h1><p>You are signed in. Return to the program.</p></body></html>");
            } else {
                JSONObject token = SIGNED_IN.remove(email);
                send(exchange, 200, token == null ? "{}" : token.toString());
            }
        });
    }

    /**
     * Without a verifier, gives a temporary token for a PLAINTEXT-signed request (signature
     * "secret&"); with one, gives the access token and the NoteStore address.
     */
    private static void oauth(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/evernote";
        // Unlike Evernote, neither the verifier nor the temporary token is checked: any request
        // carrying oauth_verifier gets a fresh access token. The "S=" prefix of that token is all
        // that store later accepts.
        if (query.containsKey("oauth_verifier")) {
            send(exchange, 200, "oauth_token=" + URLEncoder.encode("S=s1:U=1:" + UUID.randomUUID(), "UTF-8")
                    + "&oauth_token_secret=&edam_shard=s1&edam_userId=1&edam_noteStoreUrl="
                    + URLEncoder.encode(base + "/note", "UTF-8"));
        } else if (!String.valueOf(query.get("oauth_signature")).endsWith("&")) {
            send(exchange, 401, "oauth_problem=signature_invalid");
        } else {
            String tempToken = "temp-" + UUID.randomUUID();
            CALLBACKS.put(tempToken, query.get("oauth_callback"));
            lastTempToken = tempToken;
            send(exchange, 200, "oauth_token=" + tempToken + "&oauth_token_secret=&oauth_callback_confirmed=true");
        }
    }

    /**
     * One Thrift call: reads the token (field 1) and a note (a struct field), answers the result
     * struct: field 0 on success, else the exception's field.
     */
    private static void store(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        TProtocol protocol = new TBinaryProtocol(new Stream(exchange.getRequestBody(), reply));
        try {
            TMessage message = protocol.readMessageBegin();
            String token = null;
            Note note = null;
            protocol.readStructBegin();
            for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
                if (field.id == 1 && field.type == TType.STRING) {
                    token = protocol.readString();
                } else if (field.type == TType.STRUCT) {
                    note = new Note();
                    note.read(protocol);
                } else {
                    TProtocolUtil.skip(protocol, field.type);
                }
            }
            protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
            protocol.writeStructBegin(new TStruct(message.name + "_result"));
            // Only the "S=" prefix is checked, not whether the token was issued here, whereas
            // Evernote rejects unknown tokens; checkVersion is answered without any token.
            if (!"checkVersion".equals(message.name) && (token == null || !token.startsWith("S="))) {
                write(protocol, 1, new EDAMUserException(EDAMErrorCode.INVALID_AUTH));
            } else if ("checkVersion".equals(message.name)) {
                // Answers true whatever client version was sent.
                protocol.writeFieldBegin(new TField("success", TType.BOOL, (short) 0));
                protocol.writeBool(true);
            } else if ("getUser".equals(message.name)) {
                write(protocol, 0, user());
            } else if ("getSyncState".equals(message.name)) {
                SyncState state = new SyncState(System.currentTimeMillis(), 0, 1);
                state.setUploaded(UPLOADED.get());
                write(protocol, 0, state);
            } else if ("listNotebooks".equals(message.name)) {
                protocol.writeFieldBegin(new TField("success", TType.LIST, (short) 0));
                protocol.writeListBegin(new TList(TType.STRUCT, NOTEBOOKS.size()));
                for (Notebook notebook : NOTEBOOKS) {
                    notebook.write(protocol);
                }
                protocol.writeListEnd();
            } else if (note != null && note.getNotebookGuid() != null && !isNotebook(note.getNotebookGuid())) {
                EDAMNotFoundException notFound = new EDAMNotFoundException();
                notFound.setIdentifier("Note.notebookGuid");
                write(protocol, 3, notFound);
            } else {
                write(protocol, 0, save(note));
            }
            protocol.writeFieldEnd();
            protocol.writeFieldStop();
            protocol.writeStructEnd();
            protocol.writeMessageEnd();
        } catch (TException e) {
            LOGGER.error(e.getMessage(), e);
            send(exchange, 400, String.valueOf(e.getMessage()));
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/x-thrift");
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream out = exchange.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    private static void write(TProtocol protocol, int id, TBase<?> value) throws TException {
        protocol.writeFieldBegin(new TField("value", TType.STRUCT, (short) id));
        value.write(protocol);
    }

    /**
     * Keeps the note as a folder named after its title: note.enml and each attachment.
     */
    private static Note save(Note note) throws TException {
        File folder = new File(CloudServer.storage("evernote"), note.getTitle().replaceAll("[^\\w .-]", "_"));
        try {
            FileUtils.writeStringToFile(new File(folder, "note.enml"), note.getContent(), StandardCharsets.UTF_8);
            for (Resource resource : note.getResources() == null ? Arrays.<Resource>asList() : note.getResources()) {
                FileUtils.writeByteArrayToFile(new File(folder, resource.getAttributes().getFileName()),
                        resource.getData().getBody());
                UPLOADED.addAndGet(resource.getData().getSize());
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        LOGGER.info("Evernote note kept in " + folder);
        note.setGuid(UUID.randomUUID().toString());
        return note;
    }

    private static boolean isNotebook(String guid) {
        return NOTEBOOKS.stream().anyMatch(notebook -> notebook.getGuid().equals(guid));
    }

    private static User user() {
        User user = new User();
        user.setId(1);
        user.setUsername("evernote-user");
        user.setPrivilege(PrivilegeLevel.NORMAL);
        Accounting accounting = new Accounting();
        accounting.setUploadLimit(UPLOAD_LIMIT);
        user.setAccounting(accounting);
        return user;
    }

    private static Notebook notebook(String guid, String name) {
        Notebook notebook = new Notebook();
        notebook.setGuid(guid);
        notebook.setName(name);
        return notebook;
    }

    /** Thrift transport over the request body and the reply buffer. */
    private static final class Stream extends TTransport {
        private final InputStream in;
        private final OutputStream out;

        Stream(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws TTransportException {
            try {
                int read = in.read(buffer, offset, length);
                if (read < 0) {
                    throw new TTransportException("End of the request");
                }
                return read;
            } catch (IOException e) {
                throw new TTransportException(e.getMessage());
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws TTransportException {
            try {
                out.write(buffer, offset, length);
            } catch (IOException e) {
                throw new TTransportException(e.getMessage());
            }
        }
    }
}
