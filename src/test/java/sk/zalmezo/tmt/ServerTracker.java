package sk.zalmezo.tmt;

import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sk.zalmezo.tmt.fcm.MyFirebaseMessagingService;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.SettingsApplication;

/**
 * Test support: a tracker registered (22) and given a vehicle (26) at the fleet server over a
 * socket of its own, as the registration screens would; pushes; and a Peer, a local server the
 * app connects to instead, which writes whatever bytes a test gives it.
 */
final class ServerTracker {

    static final String COMPANY = "Dunajska Preprava s.r.o.";
    static final String PLATE = "BA123XY";
    static final String VIN = "WDB9634031L123456";

    private static Integer fleetPort;

    private ServerTracker() {
    }

    /** Registers a new tracker (with its vehicle unless plate is null) and sets the install to it, at that step. */
    static int install(int screen, String plate) throws IOException {
        SettingsApplication settings = ApplicationTMT.getSettings();
        try (Socket socket = new Socket("127.0.0.1", fleetPort())) {
            byte[] answer = ask(socket, 0, 22, 5, concat(strings(COMPANY, "36512874", "SK2021845367", "Jan", "Tester"),
                    ("01021980tcom" + System.nanoTime()).getBytes(StandardCharsets.UTF_8)));
            settings.trackerId.setValue(ByteBuffer.wrap(answer, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            if (plate != null && ask(socket, settings.trackerId.getValue(), 26, 1, strings(plate, "", VIN))[6] != 0) {
                throw new IllegalStateException("vehicle " + plate + " refused");
            }
        }
        settings.currentScreen.setValue(screen);
        settings.company.setValue(COMPANY);
        settings.ico.setValue("36512874");
        settings.vehicleRn.setValue(plate == null ? "" : plate);
        settings.vehicleVin.setValue(plate == null ? "" : VIN);
        settings.save();
        return settings.trackerId.getValue();
    }

    /** The fleet server's port (the tmt.server.port it set), whatever a peer has set since. */
    static int fleetPort() {
        Host.server();
        if (fleetPort == null) {
            fleetPort = Integer.getInteger("tmt.server.port");
        }
        return fleetPort;
    }

    /** Sends one message (header with its CRC-8, payload) and reads the answer (6-byte header and dataSize bytes). */
    private static byte[] ask(Socket socket, int trackerId, int type, int dataSize, byte[] payload) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1790).putShort((short) payload.length).putInt(trackerId).put((byte) type);
        header.put((byte) Crc8.updateBlockCrc(Arrays.copyOf(header.array(), 9), 0));
        socket.getOutputStream().write(concat(header.array(), payload));
        byte[] answer = new byte[6 + dataSize];
        new DataInputStream(socket.getInputStream()).readFully(answer);
        return answer;
    }

    /** A server-to-app message: mark, data size, type, one unchecked byte, data. */
    static byte[] reply(int type, byte[] data) {
        return concat(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1790).putShort((short) data.length).put((byte) type).put((byte) 0).array(), data);
    }

    /** Each as a length byte and its UTF-8 bytes. */
    static byte[] strings(String... values) {
        byte[] all = new byte[0];
        for (String value : values) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            all = concat(all, new byte[]{(byte) bytes.length}, bytes);
        }
        return all;
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
        Arrays.stream(parts).forEach(all::put);
        return all.array();
    }

    static byte[] ints(int... values) {
        ByteBuffer all = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.stream(values).forEach(all::putInt);
        return all.array();
    }

    /** Delivers a push as the host would: to a service instance's onMessageReceived. */
    static void push(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        Host.pump();
    }

    /** The text of the message dialog shown last, or null. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    /** A local server the app connects to (through tmt.server.port) instead of the fleet server. */
    static final class Peer implements AutoCloseable {

        private final ServerSocket serverSocket;
        private Socket socket;

        Peer() throws IOException {
            fleetPort();
            this.serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            this.serverSocket.setSoTimeout(20000);
            System.setProperty("tmt.server.port", String.valueOf(this.serverSocket.getLocalPort()));
        }

        /** Waits for the app's next connection and reads its hello. */
        void accept() throws IOException {
            this.socket = this.serverSocket.accept();
            this.socket.setSoTimeout(20000);
            if (read() != 29) {
                throw new AssertionError("no hello");
            }
        }

        /** Reads one message of the app and returns its type, -1 once the app has closed the connection (also mid-message). */
        int read() throws IOException {
            byte[] header = new byte[10];
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            try {
                in.readFully(header);
                in.readFully(new byte[ByteBuffer.wrap(header, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort()]);
            } catch (EOFException e) {
                return -1;
            }
            return header[8];
        }

        /** Writes the parts a moment apart, so that each arrives on its own. */
        void write(byte[]... parts) throws IOException, InterruptedException {
            for (byte[] part : parts) {
                this.socket.getOutputStream().write(part);
                Thread.sleep(50);
            }
        }

        /** Ends the current connection from the server's side. */
        void drop() throws IOException {
            this.socket.close();
        }

        @Override
        public void close() throws IOException {
            System.setProperty("tmt.server.port", String.valueOf(fleetPort()));
            if (this.socket != null) {
                this.socket.close();
            }
            this.serverSocket.close();
        }
    }
}
