// Stand-in for skype-java-api's Linux connector (com.skype.connector.linux.LinuxConnector), which
// reaches the Skype desktop client through a native bridge. This one sends the same Skype API text
// lines over loopback TCP to the stand-in Skype client stubs.skype.SkypeClient, on the port of the
// system property "skype.port" (default 2727). With nothing listening there, Skype is not running.
package com.skype.connector.linux;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LinuxConnector extends Connector {

    private static LinuxConnector instance;

    private Socket socket;

    private PrintWriter out;

    public static synchronized Connector getInstance() {
        if (instance == null) {
            instance = new LinuxConnector();
        }
        return instance;
    }

    private LinuxConnector() {
    }

    private static int getPort() {
        return Integer.getInteger("skype.port", 2727);
    }

    @Override
    public boolean isRunning() {
        try (Socket probe = new Socket("127.0.0.1", getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void initializeImpl() {
    }

    /**
     * Sends the handshake "NAME <application>"; the client answers OK, ERROR 68 (refused) or
     * CONNSTATUS OFFLINE. Later lines are passed to the library as received messages.
     */
    @Override
    protected synchronized Status connect(int timeout) throws ConnectorException {
        disposeImpl();
        try {
            socket = new Socket("127.0.0.1", getPort());
            socket.setSoTimeout(timeout);
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out.println("NAME " + getApplicationName());
            String answer = in.readLine();
            socket.setSoTimeout(0);
            Status status = "OK".equals(answer) ? Status.ATTACHED
                    : "ERROR 68".equals(answer) ? Status.REFUSED : Status.NOT_AVAILABLE;
            setStatus(status);
            if (status == Status.ATTACHED) {
                Socket current = socket;
                Thread reader = new Thread(() -> read(current, in), "skype-connector-reader");
                reader.setDaemon(true);
                reader.start();
            }
            return status;
        } catch (IOException e) {
            setStatus(Status.NOT_RUNNING);
            return Status.NOT_RUNNING;
        }
    }

    private void read(Socket current, BufferedReader in) {
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                fireMessageReceived(line);
            }
        } catch (IOException e) {
            // closed
        }
        if (current == socket) {
            setStatus(Status.NOT_RUNNING);
        }
    }

    @Override
    protected void sendCommand(String command) {
        if (out != null) {
            out.println(command);
        }
    }

    @Override
    protected synchronized void disposeImpl() {
        if (socket != null) {
            Socket old = socket;
            socket = null;
            out = null;
            try {
                old.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
