// Stand-in for the Skype desktop client and its API. The program's skype-java-api reaches it
// through the replaced com.skype.connector.linux.LinuxConnector over loopback TCP, one text line
// per Skype API command, response or notification. It answers the commands the library sends,
// sends call and chat notifications, and streams generated audio (16 kHz, 16 bit, mono PCM) to the
// ports set with ALTER CALL ... SET_OUTPUT / SET_CAPTURE_MIC while a call is in progress.
// Start: java -cp <classes> stubs.skype.SkypeClient [port] (default 2727, the program's
// "skype.port"), then type console commands:
//   call <user> [user...]      place a call (one call per participant, answered after a second)
//   incoming <user> [user...]  a ringing incoming call;  answer  takes it
//   chat <user> <text>         the user writes in the call's chat
//   hangup                     ends the calls;  quit  stops the client
package stubs.skype;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkypeClient {

    public static final String AUTHOR = "author";

    private static final Pattern GET = Pattern.compile("GET (CALL|CHAT|CHATMESSAGE|USER) (\\S+) (\\S+)");

    private static final Pattern PORT = Pattern.compile("ALTER CALL (\\d+) SET_(OUTPUT|CAPTURE_MIC) PORT=\"(\\d+)\"");

    private final ServerSocket server;

    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    private final Map<String, Map<String, String>> objects = new ConcurrentHashMap<>();

    private final List<String> calls = new CopyOnWriteArrayList<>();

    private final Set<Integer> streams = ConcurrentHashMap.newKeySet();

    private final List<String> sent = new CopyOnWriteArrayList<>();

    private final AtomicInteger ids = new AtomicInteger(100);

    public static void main(String[] args) throws IOException {
        SkypeClient client = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("skype.port", 2727));
        System.out.println("Skype stand-in on port " + client.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.equals("quit"); line = console.readLine()) {
            client.console(line);
        }
        client.close();
    }

    public static SkypeClient start(int port) throws IOException {
        SkypeClient client = new SkypeClient(new ServerSocket(port));
        Thread acceptor = new Thread(client::accept, "skype-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return client;
    }

    private SkypeClient(ServerSocket server) {
        this.server = server;
        user(AUTHOR, "Test Author");
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Chat messages the program sent, as "chat name: text". */
    public List<String> getSent() {
        return sent;
    }

    public void close() throws IOException {
        hangUp();
        server.close();
        for (PrintWriter client : clients) {
            client.close();
        }
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        List<String> args = Arrays.asList(words).subList(1, words.length);
        switch (words[0]) {
            case "call" -> placeCall(args, "OUTGOING_P2P", true);
            case "incoming" -> placeCall(args, "INCOMING_P2P", false);
            case "answer" -> calls.forEach(id -> setStatus(id, "INPROGRESS"));
            case "chat" -> chat(words[1], line.trim().split("\\s+", 3)[2]);
            case "hangup" -> hangUp();
            default -> System.out.println("Commands: call, incoming, answer, chat, hangup, quit");
        }
    }

    private void placeCall(List<String> users, String type, boolean answer) {
        String conference = users.size() > 1 ? String.valueOf(ids.incrementAndGet()) : "0";
        for (String user : users) {
            user(user, user.substring(0, 1).toUpperCase() + user.substring(1));
            String id = String.valueOf(ids.incrementAndGet());
            Map<String, String> call = object("CALL " + id);
            call.put("PARTNER_HANDLE", user);
            call.put("PARTNER_DISPNAME", objects.get("USER " + user).get("FULLNAME"));
            call.put("TYPE", type);
            call.put("CONF_ID", conference);
            call.put("CONF_PARTICIPANTS_COUNT", String.valueOf(users.size()));
            call.put("TIMESTAMP", String.valueOf(System.currentTimeMillis() / 1000));
            calls.add(id);
            setStatus(id, "RINGING");
        }
        if (answer) {
            List<String> placed = new ArrayList<>(calls);
            new Thread(() -> {
                sleep(1000);
                placed.stream().filter(calls::contains).forEach(id -> setStatus(id, "INPROGRESS"));
            }).start();
        }
    }

    private void hangUp() {
        for (String id : calls) {
            calls.remove(id);
            setStatus(id, "FINISHED");
        }
    }

    /** The user writes in the chat of the current call when he takes part in it, else in a chat with him. */
    private void chat(String user, String text) {
        List<String> members = new ArrayList<>();
        members.add(AUTHOR);
        calls.forEach(id -> members.add(objects.get("CALL " + id).get("PARTNER_HANDLE")));
        if (!members.contains(user)) {
            members.subList(1, members.size()).clear();
            members.add(user);
        }
        addMessage(chat(members), user, text, "RECEIVED");
    }

    private String chat(List<String> members) {
        String name = "#" + AUTHOR + "/$" + String.join("/$", members.subList(1, members.size())) + ";1";
        Map<String, String> chat = object("CHAT " + name);
        chat.put("MEMBERS", String.join(" ", members));
        chat.putIfAbsent("CHATMESSAGES", "");
        chat.put("STATUS", "DIALOG");
        return name;
    }

    private String addMessage(String chatName, String user, String text, String status) {
        String id = String.valueOf(ids.incrementAndGet());
        Map<String, String> message = object("CHATMESSAGE " + id);
        message.put("CHATNAME", chatName);
        message.put("FROM_HANDLE", user);
        message.put("FROM_DISPNAME", objects.get("USER " + user).get("FULLNAME"));
        message.put("BODY", text);
        message.put("TYPE", "SAID");
        message.put("STATUS", status);
        message.put("TIMESTAMP", String.valueOf(System.currentTimeMillis() / 1000));
        Map<String, String> chat = objects.get("CHAT " + chatName);
        chat.put("CHATMESSAGES", chat.get("CHATMESSAGES").isEmpty() ? id : chat.get("CHATMESSAGES") + ", " + id);
        notifyAll("CHATMESSAGE " + id + " STATUS " + status);
        return id;
    }

    private void user(String handle, String name) {
        Map<String, String> user = object("USER " + handle);
        user.put("FULLNAME", name);
        user.put("DISPLAYNAME", name);
        user.put("ONLINESTATUS", "ONLINE");
    }

    private Map<String, String> object(String key) {
        return objects.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    private void setStatus(String call, String status) {
        objects.get("CALL " + call).put("STATUS", status);
        notifyAll("CALL " + call + " STATUS " + status);
    }

    private void notifyAll(String line) {
        clients.forEach(client -> client.println(line));
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "skype-stand-in-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (socket) {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Each NAME handshake is accepted at once with OK, where Skype first asks the user
                // to allow the application.
                if (line.startsWith("NAME ")) {
                    out.println("OK");
                    clients.add(out);
                    continue;
                }
                String prefix = line.startsWith("#") ? line.substring(0, line.indexOf(' ') + 1) : "";
                out.println(prefix + answer(line.substring(prefix.length())));
            }
        } catch (IOException e) {
            // client gone
        }
        clients.remove(out);
    }

    /** The answer of the Skype API to one command. */
    String answer(String command) {
        Matcher get = GET.matcher(command);
        Matcher port = PORT.matcher(command);
        if (get.matches() && objects.containsKey(get.group(1) + " " + get.group(2))) {
            // A property the object lacks answers an empty value here, unlike Skype, which answers
            // an ERROR line for a property it does not know.
            return get.group(1) + " " + get.group(2) + " " + get.group(3) + " "
                    + objects.get(get.group(1) + " " + get.group(2)).getOrDefault(get.group(3), "");
        } else if (command.startsWith("GET PROFILE ")) {
            String property = command.substring("GET PROFILE ".length());
            // Only FULLNAME has a value here, the fixed "Test Author"; every other profile
            // property answers empty, where Skype gives the profile's own values.
            return "PROFILE " + property + " " + (property.equals("FULLNAME") ? "Test Author" : "");
        } else if (command.equals("GET CURRENTUSERHANDLE")) {
            return "CURRENTUSERHANDLE " + AUTHOR;
        } else if (command.startsWith("PROTOCOL")) {
            // Any PROTOCOL command answers 8 whatever version is asked, where Skype answers the
            // lower of the asked version and its own.
            return "PROTOCOL 8";
        } else if (command.equals("PING")) {
            return "PONG";
        } else if (command.equals("SEARCH ACTIVECALLS")) {
            return "CALLS " + String.join(", ", calls);
        } else if (command.startsWith("SEARCH MISSED")) {
            // Missed-message searches always answer an empty list in this stub, where Skype lists
            // the missed chat messages.
            return "CHATMESSAGES ";
        } else if (port.matches()) {
            stream(streams, Integer.parseInt(port.group(3)), port.group(2).equals("OUTPUT") ? 660 : 440,
                    () -> calls.stream().anyMatch(this::inProgress));
            return command;
        } else if (command.startsWith("CHAT CREATE ")) {
            List<String> members = new ArrayList<>(List.of(AUTHOR));
            members.addAll(Arrays.asList(command.substring("CHAT CREATE ".length()).split(",\\s*")));
            return "CHAT " + chat(members) + " STATUS DIALOG";
        } else if (command.startsWith("CHATMESSAGE ")) {
            String[] parts = command.split(" ", 3);
            sent.add(parts[1] + ": " + parts[2]);
            String id = addMessage(parts[1], AUTHOR, parts[2], "SENT");
            return "CHATMESSAGE " + id + " STATUS SENT";
        } else if (command.startsWith("ALTER ")) {
            // Other ALTER commands are only echoed: ALTER CALL ... HANGUP, for example, changes no
            // call status here, unlike Skype, which ends the call.
            return command;
        } else if (command.startsWith("SET ")) {
            // SET commands are echoed without the SET word but change no state, unlike Skype,
            // which applies the setting.
            return command.substring("SET ".length());
        }
        return "ERROR 2 Unknown command";
    }

    /**
     * Streams a tone to the port, paced in real time, while the condition holds (here: while a call
     * is in progress); streams holds the ports being streamed to.
     */
    public static void stream(Set<Integer> streams, int port, int frequency, BooleanSupplier during) {
        if (!streams.add(port)) {
            return;
        }
        new Thread(() -> {
            try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
                byte[] chunk = new byte[640];
                long start = System.nanoTime();
                for (long sample = 0; during.getAsBoolean(); ) {
                    for (int i = 0; i < chunk.length; i += 2, sample++) {
                        short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / 16000));
                        chunk[i] = (byte) value;
                        chunk[i + 1] = (byte) (value >> 8);
                    }
                    out.write(chunk);
                    sleep(sample / 16 - (System.nanoTime() - start) / 1000000);
                }
            } catch (IOException e) {
                System.out.println("Audio stream to port " + port + " ended: " + e.getMessage());
            }
            streams.remove(port);
        }, "skype-stand-in-audio").start();
    }

    private boolean inProgress(String call) {
        return "INPROGRESS".equals(objects.get("CALL " + call).get("STATUS"));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
