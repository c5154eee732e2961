/*
 * Opens the TCP connection to the tracking server and sends the opening frames on it. connect
 * resolves host and port, stores the resulting socket (null if connecting failed) in Communicator,
 * then writes a hello frame and, when a push token exists and a tracker id is set, a token frame.
 * Both frames share one layout: a 10-byte header of mark, payload size, tracker id, type and a
 * CRC, followed by the payload. A failed write closes the shared socket. run performs connect once
 * on a background thread and then notifies Communicator that connecting has ended.
 */
package sk.zalmezo.tmt.communication;

import java.net.Socket;
import java.nio.ByteBuffer;

import sk.zalmezo.framework.fcm.Fcm;
import sk.zalmezo.tmt.ActivityTMT;
import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.R;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.Utils;

public class ConnectorThread extends Thread {

    public static final String SERVER_IP_DEBUG = "203.0.113.1";
    public static final int SERVER_PORT_DEBUG = 10001;

    public static final String SERVER_IP_PRODUCTION = "203.0.113.2";
    public static final int SERVER_PORT_PRODUCTION = 10255;

    public static int RECONNECT_TIMEOUT_IN_SECONDS = 10;
    public static int RECONNECT_TIMEOUT = 10 * 1000;
    /**
     * Applied as the socket read timeout, so a read that blocks longer raises
     * SocketTimeoutException, which ReaderThread turns into a timeout message.
     */
    public static int READ_TIMEOUT = 15000; // 15 seconds

    @Override
    public void run() {
        Logger.log("ConnectorThread started...");
        connect();
        // Called even when no socket was obtained, so listeners learn the attempt has ended either
        // way.
        Communicator.wishToNotifyConnectingFinished();
        Logger.log("ConnectorThread finished...");
    }

    public static void connect() {
        Socket s = getActiveSocket();
        Communicator.setSocket(s);
        sendHello();
        // The token frame needs both a non-empty push registration id and a non-zero tracker id;
        // with either missing, only hello is sent.
        if (!Fcm.getRegistrationId(ApplicationTMT.getApplication()).equals("") && ApplicationTMT.getSettings().trackerId.getValue() != 0) {
            sendFcm();
        }
    }

    private static Socket getActiveSocket() {
        Socket s;
        // The system properties tmt.server.host and tmt.server.port override the production
        // address; the debug constants are not read here.
        String host = System.getProperty("tmt.server.host", SERVER_IP_PRODUCTION);
        int port = Integer.getInteger("tmt.server.port", SERVER_PORT_PRODUCTION);
        Logger.log("Connecting to server " + host + ":" + port);
        try {
            s = new Socket(host, port);
            s.setSoTimeout(READ_TIMEOUT);
            Logger.log("Connected to server");
            // Counts the fresh connection as the latest confirmation, so the shared timestamp
            // starts from connect time.
            ReaderThread.lastConfirmation = System.currentTimeMillis();
            ActivityTMT.wishToEnableGsm(ApplicationTMT.getApplication());
        } catch (Exception ex) {
            Logger.log("Error when connecting to server " + ex.getMessage());
            // Any failure, such as an unknown host or a refused connection, yields null; sendHello
            // and sendFcm check for null instead of catching.
            s = null;
        }
        return s;
    }

    private static void sendHello() {
        if (Communicator.getSocket() == null) {
            return;
        }
        Logger.log("Sending Hello");
        short mark = SenderThread.MARK;
        byte type = SenderThread.TYPE_HELLO;
        String version = ApplicationTMT.getApplication().getString(R.string.versionName);
        String imei = Utils.getImei();
        // The payload is a one-byte version length, the version bytes, then the imei; for example,
        // version "1.2" and a 15-character imei give 1 + 3 + 15 = 19 bytes.
        int dataLength = 1 + version.getBytes().length /*version size plus 1 byte*/ + imei.length() /*imei*/;
        ByteBuffer data = ByteBuffer.allocate(dataLength);
        // Passing null to order selects little-endian in the standard ByteBuffer, so every
        // multi-byte field below is written low byte first.
        data.order(null);
        ByteBuffer imeiB = ByteBuffer.allocate(imei.length());
        imeiB.order(null);
        imeiB.put(imei.getBytes());

        data.put((byte)version.getBytes().length);
        data.put(version.getBytes());
        data.put(imeiB.array());

        // The header is 2 mark + 2 size + 4 tracker id + 1 type + 1 CRC = 10 bytes.
        ByteBuffer header = ByteBuffer.allocate(10);
        header.order(null);
        ByteBuffer markByte = ByteBuffer.allocate(2);
        markByte.order(null);
        markByte.putShort(mark);
        int crc = 0;
        // The CRC starts at 0 and is chained through each header field in wire order; it covers
        // the first nine header bytes, not the payload.
        crc = Crc8.updateBlockCrc(markByte.array(), crc);
        ByteBuffer size = ByteBuffer.allocate(2/*short*/);
        size.order(null);
        // The size field counts only the payload, not the header; it is 19 in the example above.
        size.putShort((short) data.array().length);
        crc = Crc8.updateBlockCrc(size.array(), crc);
        ByteBuffer objectId = ByteBuffer.allocate(4/*int*/);
        objectId.order(null);
        objectId.putInt(ApplicationTMT.getSettings().trackerId.getValue());
        crc = Crc8.updateBlockCrc(objectId.array(), crc);
        ByteBuffer typeByte = ByteBuffer.allocate(1);
        typeByte.order(null);
        typeByte.put(type);
        crc = Crc8.updateBlockCrc(typeByte.array(), crc);
        ByteBuffer crcByte = ByteBuffer.allocate(1);
        crcByte.order(null);
        crcByte.put((byte)crc);
        header.put(markByte.array());
        header.put(size.array());
        header.put(objectId.array());
        header.put(typeByte.array());
        header.put(crcByte.array());
        Logger.log("Writing to socket... " + header.array());
        try {
            // Header and payload go out as two writes on the same stream, so the server reads them
            // back to back as one frame.
            Communicator.getSocket().getOutputStream().write(header.array());
            Communicator.getSocket().getOutputStream().write(data.array());
        }catch (Exception ex) {
            Logger.log("Error when sending hello to server : " + ex.getMessage());
            // After this close, connect still goes on to call sendFcm, which returns early only
            // when the socket is null.
            Communicator.closeSocket();
        }
    }

    public static void sendFcm() {
        if (Communicator.getSocket() == null) {
            return;
        }
        Logger.log("Sending GCM");
        short mark = SenderThread.MARK;
        byte type = SenderThread.TYPE_GCM;
        String token = Fcm.getRegistrationId(ApplicationTMT.getApplication());
        // The payload is a one-byte token length followed by the token bytes; a 100-byte token
        // gives 101 bytes.
        int dataLength = 1 + token.getBytes().length /*token + 1 byte for size*/;
        ByteBuffer data = ByteBuffer.allocate(dataLength);
        data.order(null);
        ByteBuffer size = ByteBuffer.allocate(1);
        size.order(null);
        size.put((byte) token.getBytes().length);
        ByteBuffer tokenB = ByteBuffer.allocate(token.getBytes().length);
        tokenB.order(null);
        tokenB.put(token.getBytes());

        data.put(size.array());
        data.put(tokenB.array());

        // The header is built exactly as in sendHello; only the type byte and the payload size
        // differ.
        ByteBuffer header = ByteBuffer.allocate(10);
        header.order(null);
        ByteBuffer markByte = ByteBuffer.allocate(2);
        markByte.order(null);
        markByte.putShort(mark);
        int crc = 0;
        crc = Crc8.updateBlockCrc(markByte.array(), crc);
        ByteBuffer size2 = ByteBuffer.allocate(2/*short*/);
        size2.order(null);
        size2.putShort((short) data.array().length);
        crc = Crc8.updateBlockCrc(size2.array(), crc);
        ByteBuffer objectId = ByteBuffer.allocate(4/*int*/);
        objectId.order(null);
        objectId.putInt(ApplicationTMT.getSettings().trackerId.getValue());
        crc = Crc8.updateBlockCrc(objectId.array(), crc);
        ByteBuffer typeByte = ByteBuffer.allocate(1);
        typeByte.order(null);
        typeByte.put(type);
        crc = Crc8.updateBlockCrc(typeByte.array(), crc);
        ByteBuffer crcByte = ByteBuffer.allocate(1);
        crcByte.order(null);
        crcByte.put((byte)crc);
        header.put(markByte.array());
        header.put(size2.array());
        header.put(objectId.array());
        header.put(typeByte.array());
        header.put(crcByte.array());
        Logger.log("Writing to socket... " + header.array());
        try {
            Communicator.getSocket().getOutputStream().write(header.array());
            Communicator.getSocket().getOutputStream().write(data.array());
        }catch (Exception ex) {
            Logger.log("Error when sending gcm to server : " + ex.getMessage());
            Communicator.closeSocket();
        }
    }
}
