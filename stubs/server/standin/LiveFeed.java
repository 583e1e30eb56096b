/*
 * Stand-in for the fleet server's live vehicle feed, on this machine: it accepts the app's socket,
 * reads the requests that CommsConnector writes (GET /arvento?sid=..&pkt=..) and streams PLOG lines
 * for the vehicles that each connection listens to.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class LiveFeed implements Closeable {
    private static final int PLOG_FIELDS = 37;
    private final ServerSocket server;
    private final Predicate<String> sessions;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final Map<String, String> lastLines = new HashMap<>();

    /**
     * sessions tells the open sessions of the stand-in's state apart from unknown ones.
     */
    public LiveFeed(int port, Predicate<String> sessions) throws IOException {
        this.sessions = sessions;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "live-feed");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Sends one package of a vehicle (a position with DRV+ / DRVP / DRVR / DRV- or any other
     * packet code) to every connection that listens to it.
     */
    public void send(String nodeId, String packet, Date date, double latitude, double longitude,
                     double speed, double course, double odometer, String address) {
        String[] fields = new String[PLOG_FIELDS];
        Arrays.fill(fields, "");
        fields[0] = "PLOG";
        fields[1] = nodeId;
        fields[2] = packet;
        fields[3] = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
        fields[4] = String.valueOf(longitude);
        fields[5] = String.valueOf(latitude);
        fields[6] = String.valueOf(speed);
        fields[7] = String.valueOf(course);
        fields[8] = String.valueOf(odometer);
        fields[13] = speed > 0 ? "1" : "0";
        fields[36] = address == null ? "" : address.replace("\\", "\\b").replace(",", "\\v").replace("\r\n", "\\r");
        String line = String.join(",", fields);
        synchronized (lastLines) {
            lastLines.put(nodeId, line);
        }
        for (Connection connection : connections) {
            if (connection.listens(nodeId)) {
                connection.write(line);
            }
        }
    }

    /** Whether a connection listens to the vehicle. */
    public boolean isListened(String nodeId) {
        for (Connection connection : connections) {
            if (connection.listens(nodeId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                Thread reader = new Thread(connection::read, "live-feed-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static Map<String, String> query(String requestLine) throws IOException {
        Map<String, String> values = new HashMap<>();
        String path = requestLine.split(" ")[1];
        int start = path.indexOf('?');
        if (start < 0) {
            return values;
        }
        for (String pair : path.substring(start + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name()));
            }
        }
        return values;
    }

    private class Connection {
        private final Socket socket;
        private final Writer writer;
        private String session;
        /** The listened node ids; null listens to all. Empty until the connection listens. */
        private volatile Set<String> nodes = new HashSet<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        boolean listens(String nodeId) {
            Set<String> listened = nodes;
            return listened == null || listened.contains(nodeId);
        }

        synchronized void write(String line) {
            try {
                writer.write(line + "\r\n");
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void read() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("GET ")) {
                        handle(query(line));
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        private void handle(Map<String, String> request) {
            String packet = request.getOrDefault("pkt", "");
            if (!sessions.test(request.get("sid"))) {
                write("LOGN,NOK");
                close();
                return;
            }
            session = request.get("sid");
            if (packet.startsWith("ONLN")) {
                for (Connection older : connections) {
                    if (session.equals(older.session)) {
                        older.write("ONLN,NOK,,DBL," + request.get("lid"));
                        older.close();
                    }
                }
                // "ONLN" alone listens to all vehicles, "ONLN,0,node,node.." to those nodes.
                List<String> parts = Arrays.asList(packet.split(","));
                nodes = parts.size() == 1 ? null : new HashSet<>(parts.subList(Math.min(2, parts.size()), parts.size()));
                connections.add(this);
            } else if (packet.startsWith("U624")) {
                synchronized (lastLines) {
                    for (Map.Entry<String, String> last : lastLines.entrySet()) {
                        if (listens(last.getKey())) {
                            write(last.getValue());
                        }
                    }
                }
            }
        }
    }
}
