/*
 * Sends a fixed destinations request to the server over the shared Communicator socket. It writes
 * a 10-byte header of type TYPE_DESTINATIONS that announces a one-byte body, then writes that body
 * byte. run() sets a static flag, checks that the socket exists, is connected, is open and is
 * writable, sends and then clears the flag, which callers read through isRunning(). Any exception
 * is logged and the socket is closed.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;

public class SenderThreadDestinations extends Thread {

    /**
     * Static and shared. run() sets and clears it without a guard, so it only shows whether some
     * instance is inside run().
     */
    private static boolean isRunning = false;

    @Override
    public void run() {
        isRunning = true;

        Logger.log("SenderThreadDestinations started...");

        // Without a usable socket the request is skipped and only logged.
        if (Communicator.getSocket() == null
                || !Communicator.getSocket().isConnected()
                || Communicator.getSocket().isClosed()
                || Communicator.getSocket().isOutputShutdown()) {
            Logger.log("Do not have socket...");
        } else {
            sendDestinations();
        }
        Logger.log("SenderThreadDestinations finished...");

        isRunning = false;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private void sendDestinations() {
        if (Communicator.getSocket() == null) {
            return;
        }

        try {
            Logger.log("Sending companies autocomplete");

            // -----------HEADER PACKET-------------
            ByteBuffer headerPacket = ByteBuffer.allocate(4 + 2 + 2 + 1 + 1);
            headerPacket.order(null);

            // MARK 2 BYTES
            ByteBuffer mark = ByteBuffer.allocate(2);
            mark.order(null);
            mark.putShort(SenderThread.MARK);
            // The header CRC starts from 0 and chains mark, length, tracker id and type through
            // Crc8.updateBlockCrc.
            int crc = Crc8.updateBlockCrc(mark.array(), 0);
            // END MARK

            // LENGTH 2 BYTES
            int length = 1;
            // The body length is fixed at 1, so across requests the header varies only in the
            // tracker id and the CRC that depends on it.
            ByteBuffer dataLength = ByteBuffer.allocate(2);
            dataLength.order(null);
            dataLength.putShort(((short) length));
            crc = Crc8.updateBlockCrc(dataLength.array(), crc);
            // END LENGTH

            // TRACKER ID 4 BYTES
            ByteBuffer trackerId = ByteBuffer.allocate(4);
            trackerId.order(null);
            trackerId.putInt(ApplicationTMT.getSettings().trackerId.getValue());
            crc = Crc8.updateBlockCrc(trackerId.array(), crc);
            // END TRACKER ID

            // DATA TYPE 1 BYTE
            ByteBuffer dataType = ByteBuffer.allocate(1);
            dataType.order(null);
            dataType.put(SenderThread.TYPE_DESTINATIONS);
            crc = Crc8.updateBlockCrc(dataType.array(), crc);
            // END DATA TYPE

            // CRC 1 BYTE
            ByteBuffer crcResult = ByteBuffer.allocate(1);
            crcResult.order(null);
            crcResult.put(((byte) crc));
            //END CRC

            headerPacket.put(mark.array());
            headerPacket.put(dataLength.array());
            headerPacket.put(trackerId.array());
            headerPacket.put(dataType.array());
            headerPacket.put(crcResult.array());

            Logger.log("Writing to socket... " + headerPacket.array());
            // Header and body are written separately, and the body carries neither a CRC nor a
            // packet id.
            Communicator.getSocket().getOutputStream().write(headerPacket.array());

            // --------------END HEADER PACKET-----------------


            ByteBuffer packet1 = ByteBuffer.allocate(1);
            packet1.order(null);

            ByteBuffer packet1Code = ByteBuffer.allocate(1);
            packet1Code.order(null);
            packet1Code.put((byte) 0xFF);

            // The one body byte is the request code 0xFF.
            Communicator.getSocket().getOutputStream().write(packet1Code.array());

        } catch (Exception e) {
            Logger.log("Error when sending destinations to server : " + e.getMessage());
            Communicator.closeSocket();
        }
    }

}
