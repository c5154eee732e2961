package sk.zalmezo.tmt.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.Host;
import sk.zalmezo.tmt.HostTest;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.locator.Position;
import sk.zalmezo.tmt.locator.Status;

/** The data packets SenderThread writes, their CRCs, and what a read timeout does to unconfirmed ones. */
public class DataPacketTest extends HostTest {

    /** CRC-8 (polynomial 7, from 0) chained over blocks equals it over the blocks joined. */
    @Test
    public void crc8Chaining() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xF4, Crc8.updateBlockCrc(check, 0));
        int chained = Crc8.updateBlockCrc(Arrays.copyOfRange(check, 0, 2), 0);
        chained = Crc8.updateBlockCrc(Arrays.copyOfRange(check, 2, 6), chained);
        assertEquals(0xF4, Crc8.updateBlockCrc(Arrays.copyOfRange(check, 6, 9), chained));
        assertEquals(0, Crc8.updateBlockCrc(new byte[0], 0));
    }

    /**
     * Positions go first, then states, each batch as one data packet with a new packet id; the
     * rows are then assigned to their packet and the packet waits for its confirmation.
     */
    @Test
    public void packetLayoutAndCrcs() throws IOException {
        ApplicationTMT.getSettings().trackerId.setValue(1234);
        ApplicationTMT.getSettings().packetId.setValue(41);
        new Position(1_700_000_000_500L, 48.148163, -17.107748, 152.7, 10, 90, 5).insert();
        new Status(1_700_000_001, false, true).insert();
        new Status(1_700_000_002, true, false).insert();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Communicator.setSocket(new Socket(server.getInetAddress(), server.getLocalPort()));
            try (Socket peer = server.accept()) {
                new SenderThread().run();
                DataInputStream in = new DataInputStream(peer.getInputStream());
                ByteBuffer gps = packet(in, 1234, 42, 0xC8, 15);
                assertEquals(1_700_000_000, gps.getInt());
                // degrees * 1e5 cut toward zero, altitude in whole metres, m/s to knots
                assertEquals(4814816, gps.getInt());
                assertEquals(-1710774, gps.getInt());
                assertEquals(152, gps.getShort());
                assertEquals(19, gps.get());
                ByteBuffer states = packet(in, 1234, 43, 0xC9, 20);
                assertEquals(1_700_000_001, states.getInt());
                assertEquals(0x400003, states.getInt());
                assertEquals(100, states.getShort());
                assertEquals(1_700_000_002, states.getInt());
                assertEquals(0x2, states.getInt());
                assertEquals(100, states.getShort());
            }
        }
        assertEquals(43, ApplicationTMT.getSettings().packetId.getValue());
        assertEquals(Set.of(42, 43), Communicator.sentPackets.keySet());
        assertTrue(Position.getPositions().isEmpty() && Status.getStates().isEmpty());
    }

    /**
     * Reads one data message: header (mark, size, tracker id, type 6, CRC of those 9 bytes) and
     * body head (CRC of the rest of the body, packet id, record type, records length). Returns
     * the records.
     */
    private static ByteBuffer packet(DataInputStream in, int trackerId, int packetId, int recordType, int recordsLength) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1790, h.getShort());
        assertEquals(8 + recordsLength, h.getShort());
        assertEquals(trackerId, h.getInt());
        assertEquals(6, h.get());
        assertEquals(Crc8.updateBlockCrc(Arrays.copyOf(header, 9), 0), h.get() & 0xFF);
        byte[] body = new byte[8 + recordsLength];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(Crc8.updateBlockCrc(Arrays.copyOfRange(body, 1, body.length), 0), b.get() & 0xFF);
        assertEquals(packetId, b.getInt());
        assertEquals(recordType, b.get() & 0xFF);
        assertEquals(recordsLength, b.getShort());
        return b;
    }

    /**
     * A read timeout puts the rows of packets unconfirmed for 15 s back in the queue and forgets
     * those packets; later ones keep waiting. A one-off connection ends with it.
     */
    @Test
    public void readTimeoutRequeuesUnconfirmedPackets() {
        Host.server();
        new Position(1000L, 48.1, 17.1, 150, 10, 0, 5).insert();
        new Position(2000L, 48.2, 17.2, 150, 10, 0, 5).insert();
        new Status(1, true, false).insert();
        Position.update(1000L, 7);
        Status.update(1, 7);
        Position.update(2000L, 8);
        long now = System.currentTimeMillis();
        Communicator.sentPackets.put(7, now - 15 * 1000);
        Communicator.sentPackets.put(8, now - 13 * 1000);
        Communicator.connectionType = Communicator.CONNECTION_TYPE_CONNECT_ONCE;

        Message timeout = new Message();
        timeout.type = Message.TYPE_TIMEOUT;
        Communicator.wishToNotifyReceivingFinished(timeout);
        Host.pump();

        assertEquals(Set.of(8), Communicator.sentPackets.keySet());
        assertEquals(1000L, Position.getPositions().get(0).getTime());
        assertEquals(1, Position.getPositions().size());
        assertEquals(1, Status.getStates().size());
        assertEquals(Communicator.CONNECTION_TYPE_DONT_CONNECT, Communicator.connectionType);
        assertNull(Host.running(Communicator.class));
    }
}
