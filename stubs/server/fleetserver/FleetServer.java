/*
 * Stand-in for the real fleet server, which can't be had here. It speaks the app's binary
 * protocol over TCP on 127.0.0.1 (one thread per connection), computes every answer from what it
 * receives and from a small data file (companies, their vehicles, destinations per plate), keeps
 * its state in memory and prints every line it receives and stores.
 *
 * Run from the project root: java stubs/server/fleetserver/FleetServer.java [port] [dataFile]
 * Standard input takes the dispatcher's commands: "track <trackerId> on|off", "unassign <trackerId>".
 */
package fleetserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FleetServer {

    public static final int DEFAULT_PORT = 10255;
    public static final String DEFAULT_DATA_FILE = "stubs/server/fleet-data.txt";

    /** Start mark of every header, both ways. */
    private static final short MARK = 1790;

    /** Every line the server prints, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    /** From the data file: company {name, ICO, IC DPH, country}, vehicle {ICO, plate, VIN}, destination {plate, id, lat, lng, sta, std, name, order number, type}. */
    private final List<String[]> companies = new ArrayList<>();
    private final List<String[]> vehicles = new ArrayList<>();
    private final List<String[]> destinations = new ArrayList<>();

    /** State kept in memory. */
    private final Map<Integer, Tracker> trackers = new HashMap<>();
    private final Map<String, Integer> trackerIdsByImei = new HashMap<>();
    private final Map<String, String> simCodes = new HashMap<>();
    private int nextTrackerId = 1001;
    private final Random random = new Random();
    private final long startSeconds = System.currentTimeMillis() / 1000;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    /** What the server knows of one tracker (one phone). */
    private static class Tracker {
        int id;
        String imei = "";
        String company = "";
        String ico = "";
        String plate = "";
        String token = "";
        boolean tracking;
        boolean unassigned;
    }

    public FleetServer(String dataFile) {
        try {
            for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(";", -1);
                String[] rest = Arrays.copyOfRange(f, 1, f.length);
                if (f[0].equals("company") && rest.length == 4) {
                    this.companies.add(rest);
                } else if (f[0].equals("vehicle") && rest.length == 3) {
                    this.vehicles.add(rest);
                } else if (f[0].equals("destination") && rest.length == 9) {
                    this.destinations.add(rest);
                } else {
                    throw new IllegalArgumentException("bad line in " + dataFile + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + dataFile, e);
        }
    }

    public static void main(String[] args) throws Exception {
        FleetServer server = new FleetServer(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            server.command(line);
        }
        server.acceptThread.join();
    }

    /** Listens on 127.0.0.1 (0 = a free port) and accepts in a daemon thread; returns the bound port. */
    public int start(int port) {
        try {
            this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        int bound = this.serverSocket.getLocalPort();
        print("listening on 127.0.0.1:" + bound + " (" + this.companies.size() + " companies, "
                + this.vehicles.size() + " vehicles, " + this.destinations.size() + " destinations)");
        this.acceptThread = new Thread(() -> {
            while (!this.serverSocket.isClosed()) {
                try {
                    Socket socket = this.serverSocket.accept();
                    this.sockets.add(socket);
                    Thread t = new Thread(() -> serve(socket), "fleet-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "fleet-accept");
        this.acceptThread.setDaemon(true);
        this.acceptThread.start();
        return bound;
    }

    public void stop() {
        try {
            this.serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket s : this.sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        print("stopped");
    }

    /** The dispatcher's commands: "track <trackerId> on|off" and "unassign <trackerId>". */
    public synchronized void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w.length == 3 && w[0].equals("track") && (w[2].equals("on") || w[2].equals("off"))) {
                tracker(Integer.parseInt(w[1])).tracking = w[2].equals("on");
                print("tracking tracker=" + w[1] + " " + w[2]);
                return;
            }
            if (w.length == 2 && w[0].equals("unassign")) {
                Tracker t = tracker(Integer.parseInt(w[1]));
                print("unassigned tracker=" + t.id + " plate=" + t.plate);
                t.plate = "";
                t.unassigned = true;
                return;
            }
        } catch (NumberFormatException e) {
            // falls through to the usage line
        }
        if (!line.trim().isEmpty()) {
            print("unknown command: " + line.trim() + " (track <trackerId> on|off, unassign <trackerId>)");
        }
    }

    private void print(String line) {
        this.log.add(line);
        System.out.println(line);
    }

    private Tracker tracker(int id) {
        Tracker t = this.trackers.get(id);
        if (t == null) {
            t = new Tracker();
            t.id = id;
            this.trackers.put(id, t);
        }
        return t;
    }

    private void serve(Socket socket) {
        String who = socket.getRemoteSocketAddress().toString();
        print("connection from " + who);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[10];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                short mark = h.getShort();
                int size = h.getShort() & 0xFFFF;
                int trackerId = h.getInt();
                int type = h.get() & 0xFF;
                int crc = h.get() & 0xFF;
                if (mark != MARK) {
                    print("bad mark " + mark + " from " + who + ", closing");
                    break;
                }
                byte[] payload = new byte[size];
                in.readFully(payload);
                if (crc8(header, 0, 9) != crc) {
                    print("header crc error type=" + type + " tracker=" + trackerId + ", ignored");
                    continue;
                }
                byte[] reply;
                try {
                    synchronized (this) {
                        reply = handle(type, trackerId, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
                    }
                } catch (RuntimeException e) {
                    print("bad payload type=" + type + " tracker=" + trackerId + ": " + e);
                    continue;
                }
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            this.sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            print("connection closed " + who);
        }
    }

    /** Handles one message and returns the whole answer (header and data), or null for none. */
    private byte[] handle(int type, int trackerId, ByteBuffer p) {
        switch (type) {
            case 29: {
                String version = string(p);
                String imei = rest(p);
                Tracker t = this.trackers.get(trackerId);
                int status = t != null && t.unassigned ? 2 : 0;
                int tracking = t != null && t.tracking ? 1 : 0;
                int now = (int) (System.currentTimeMillis() / 1000);
                print("hello tracker=" + trackerId + " version=" + version + " imei=" + imei
                        + " -> status=" + status + " tracking=" + tracking + " time=" + now);
                return answer(29, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) status).put((byte) tracking).putInt(now));
            }
            case 27: {
                String token = string(p);
                tracker(trackerId).token = token;
                print("token tracker=" + trackerId + " token=" + token);
                return null;
            }
            case 22: {
                String company = string(p);
                String ico = string(p);
                String icDph = string(p);
                String firstName = string(p);
                String lastName = string(p);
                byte[] date = new byte[8];
                p.get(date);
                String birth = new String(date, StandardCharsets.UTF_8);
                String imei = rest(p);
                boolean ok = !company.trim().isEmpty() && !firstName.trim().isEmpty()
                        && !lastName.trim().isEmpty() && validDate(birth);
                int id = 0;
                if (ok) {
                    Integer known = this.trackerIdsByImei.get(imei);
                    id = known != null ? known : this.nextTrackerId++;
                    this.trackerIdsByImei.put(imei, id);
                    Tracker t = tracker(id);
                    t.imei = imei;
                    t.company = company;
                    t.ico = ico;
                }
                print("registration imei=" + imei + " company=" + company + " ico=" + ico + " icdph=" + icDph
                        + " name=" + firstName + " " + lastName + " birth=" + birth
                        + " -> code=" + (ok ? 0 : 1) + " tracker=" + id);
                return answer(22, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) (ok ? 0 : 1)).putInt(id));
            }
            case 24: {
                String number = string(p);
                String ccid = string(p);
                boolean ok = !number.trim().isEmpty();
                print("sim tracker=" + trackerId + " number=" + number + " ccid=" + ccid + " -> code=" + (ok ? 0 : 1));
                if (ok) {
                    String code = String.format("%06d", this.random.nextInt(1000000));
                    this.simCodes.put(number, code);
                    print("SMS to " + number + ": code " + code);
                }
                return answer(24, ByteBuffer.allocate(1).put((byte) (ok ? 0 : 1)));
            }
            case 25: {
                String number = string(p);
                String code = rest(p);
                boolean ok = code.equals(this.simCodes.get(number));
                print("sim code tracker=" + trackerId + " number=" + number + " code=" + code + " -> code=" + (ok ? 0 : 1));
                return answer(25, ByteBuffer.allocate(1).put((byte) (ok ? 0 : 1)));
            }
            case 23: {
                String start = string(p);
                List<byte[]> found = new ArrayList<>();
                for (String[] c : this.companies) {
                    if (startsWith(c[0], start)) {
                        found.add(strings(c[0], c[1], c[2]));
                    }
                }
                print("companies start=" + start + " -> " + found.size());
                return answer(23, list(found));
            }
            case 32: {
                String start = string(p);
                String company = string(p);
                String[] c = company(company, "");
                List<byte[]> found = new ArrayList<>();
                for (String[] v : this.vehicles) {
                    if (c != null && v[0].equals(c[1]) && startsWith(v[1], start)) {
                        found.add(strings(v[1], v[2]));
                    }
                }
                print("plates start=" + start + " company=" + company + " -> " + found.size());
                return answer(32, list(found));
            }
            case 26: {
                String plate = string(p);
                String trailer = string(p);
                String vin = string(p);
                Tracker t = this.trackers.get(trackerId);
                String[] c = t == null ? null : company(t.company, t.ico);
                boolean ok = false;
                for (String[] v : this.vehicles) {
                    if (c != null && v[0].equals(c[1]) && v[1].equalsIgnoreCase(plate)) {
                        ok = true;
                    }
                }
                if (ok) {
                    t.plate = plate.toUpperCase(Locale.ROOT);
                    t.unassigned = false;
                }
                print("vehicle tracker=" + trackerId + " plate=" + plate + " trailer=" + trailer + " vin=" + vin
                        + " -> code=" + (ok ? 0 : 1));
                return answer(26, ByteBuffer.allocate(1).put((byte) (ok ? 0 : 1)));
            }
            case 30: {
                Tracker t = this.trackers.get(trackerId);
                String plate = t == null ? "" : t.plate;
                List<byte[]> found = new ArrayList<>();
                for (String[] d : this.destinations) {
                    if (!plate.isEmpty() && d[0].equalsIgnoreCase(plate)) {
                        byte[] name = d[6].getBytes(StandardCharsets.UTF_8);
                        found.add(ByteBuffer.allocate(7 * 4 + 1 + name.length + 4 + 1).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(Integer.parseInt(d[1]))
                                .putInt((int) Math.round(Double.parseDouble(d[2]) * 1e5))
                                .putInt((int) Math.round(Double.parseDouble(d[3]) * 1e5))
                                .putInt((int) (this.startSeconds + Long.parseLong(d[4]) * 60))
                                .putInt((int) (this.startSeconds + Long.parseLong(d[5]) * 60))
                                .putInt(0).putInt(0)
                                .put((byte) name.length).put(name)
                                .putInt(Integer.parseInt(d[7]))
                                .put(Byte.parseByte(d[8])).array());
                    }
                }
                print("destinations tracker=" + trackerId + " plate=" + plate
                        + " request=" + (p.hasRemaining() ? p.get() & 0xFF : -1) + " -> " + found.size());
                int length = 2;
                for (byte[] b : found) {
                    length += b.length;
                }
                ByteBuffer data = ByteBuffer.allocate(length).put((byte) 0).put((byte) found.size());
                for (byte[] b : found) {
                    data.put(b);
                }
                return answer(30, data);
            }
            case 6:
                return data(trackerId, p);
            default:
                print("unknown type=" + type + " tracker=" + trackerId + " size=" + p.remaining());
                return null;
        }
    }

    /** Type 6: CRC byte (over the rest), packet id, record type, records length, records. */
    private byte[] data(int trackerId, ByteBuffer p) {
        int crc = p.get() & 0xFF;
        int packetId = p.getInt();
        int recordType = p.get() & 0xFF;
        int length = p.getShort() & 0xFFFF;
        byte[] body = p.array();
        if (crc8(body, 1, body.length - 1) != crc) {
            print("data tracker=" + trackerId + " packet=" + packetId + " crc error, not confirmed");
            return null;
        }
        int recordSize = recordType == 0xC8 ? 15 : recordType == 0xC9 ? 10 : 0;
        if (recordSize == 0 || length != p.remaining() || length % recordSize != 0) {
            print("data tracker=" + trackerId + " packet=" + packetId + " record type=" + recordType
                    + " length=" + length + " not understood, not confirmed");
            return null;
        }
        print("data tracker=" + trackerId + " packet=" + packetId + " " + (recordType == 0xC8 ? "gps" : "state")
                + " records=" + length / recordSize);
        while (p.hasRemaining()) {
            if (recordType == 0xC8) {
                int time = p.getInt();
                double lat = p.getInt() / 1e5;
                double lng = p.getInt() / 1e5;
                short altitude = p.getShort();
                int knots = p.get() & 0xFF;
                print(String.format(Locale.ROOT, "gps tracker=%d packet=%d time=%d lat=%.5f lng=%.5f alt=%d speed=%d",
                        trackerId, packetId, time, lat, lng, altitude, knots));
            } else {
                int time = p.getInt();
                int flags = p.getInt();
                short battery = p.getShort();
                print("state tracker=" + trackerId + " packet=" + packetId + " time=" + time
                        + " flags=0x" + Integer.toHexString(flags) + " moving=" + ((flags & 1) != 0)
                        + " panic=" + ((flags & (1 << 22)) != 0) + " battery=" + battery);
            }
        }
        print("confirm tracker=" + trackerId + " packet=" + packetId);
        return answer(19, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(packetId));
    }

    /** The 6-byte header the app reads (mark, data size, type, one unchecked byte) followed by the data. */
    private static byte[] answer(int type, ByteBuffer data) {
        byte[] d = data.array();
        return ByteBuffer.allocate(6 + d.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(MARK).putShort((short) d.length).put((byte) type).put((byte) 0).put(d).array();
    }

    /** The list answer of 23 and 32: 0, count (int), the entries. */
    private static ByteBuffer list(List<byte[]> entries) {
        int length = 5;
        for (byte[] b : entries) {
            length += b.length;
        }
        ByteBuffer data = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(entries.size());
        for (byte[] b : entries) {
            data.put(b);
        }
        return data;
    }

    /** Strings each written as a length byte and its UTF-8 bytes. */
    private static byte[] strings(String... values) {
        ByteBuffer b = ByteBuffer.allocate(1024);
        for (String v : values) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            b.put((byte) bytes.length).put(bytes);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** A length byte and that many bytes. */
    private static String string(ByteBuffer p) {
        byte[] b = new byte[p.get() & 0xFF];
        p.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The rest of the payload. */
    private static String rest(ByteBuffer p) {
        byte[] b = new byte[p.remaining()];
        p.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The company of that name, or of that ICO. */
    private String[] company(String name, String ico) {
        for (String[] c : this.companies) {
            if (c[0].equalsIgnoreCase(name.trim()) || !ico.isEmpty() && c[1].equals(ico.trim())) {
                return c;
            }
        }
        return null;
    }

    private static boolean startsWith(String value, String start) {
        return value.toLowerCase(Locale.ROOT).startsWith(start.toLowerCase(Locale.ROOT));
    }

    private static boolean validDate(String ddMMyyyy) {
        try {
            LocalDate.parse(ddMMyyyy, DateTimeFormatter.ofPattern("ddMMuuuu").withResolverStyle(ResolverStyle.STRICT));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** CRC-8, polynomial 0x07, MSB first, from 0 (the same as the app's Crc8.updateBlockCrc chain). */
    private static int crc8(byte[] block, int from, int count) {
        int crc = 0;
        for (int n = from; n < from + count; n++) {
            crc ^= block[n] & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
            crc &= 0xFF;
        }
        return crc;
    }
}
