/*
 * Sends an autocomplete request built from the text given to the constructor and the company
 * stored in settings. The header has type TYPE_ECV_AUTOCOMPLETE and announces a body of two
 * length-prefixed strings, with the constructor text first and the company second. run() sets a
 * static flag, checks the shared Communicator socket, sends and then clears the flag, which
 * isRunning() exposes. Any exception is logged and the socket is closed.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;

public class SenderThreadEcv extends Thread {

    /**
     * Static and shared by every instance. run() sets it without checking, so it only shows
     * whether some instance is inside run().
     */
    private static boolean isRunning=false;

    /**
     * Text sent as the first string of the body; getBytes() encodes it in the platform default
     * charset.
     */
    private String ecvStart = "";

    public SenderThreadEcv(String ecvStart) {
        this.ecvStart = ecvStart;
    }

    @Override
    public void run() {
        isRunning=true;
        Logger.log("SenderThreadEcv started...");

        if (Communicator.getSocket() == null
                || !Communicator.getSocket().isConnected()
                || Communicator.getSocket().isClosed()
                || Communicator.getSocket().isOutputShutdown()) {
            Logger.log("Do not have socket...");
        } else {
            sendEcv();
        }
        Logger.log("SenderThreadEcv finished...");
        isRunning=false;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    private void sendEcv() {
        if (Communicator.getSocket() == null) {
            return;
        }

        try {
            Logger.log("Sending ecv autocomplete");

            // -----------HEADER PACKET-------------
            ByteBuffer headerPacket = ByteBuffer.allocate(4 + 2 + 2 + 1 + 1);
            headerPacket.order(null);

            // MARK 2 BYTES
            ByteBuffer mark = ByteBuffer.allocate(2);
            mark.order(null);
            mark.putShort(SenderThread.MARK);
            // The header CRC starts from 0 and chains mark, length, tracker id and type, and it
            // covers nothing from the body.
            int crc = Crc8.updateBlockCrc(mark.array(), 0);
            // END MARK

            // LENGTH 2 BYTES
            int length = (1 + ecvStart.getBytes().length+1+ApplicationTMT.getSettings().company.getValue().getBytes().length);
            // The length is 1 + text bytes + 1 + company bytes; for text "AB" and company "XYZ"
            // that gives 1 + 2 + 1 + 3 = 7.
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
            dataType.put(SenderThread.TYPE_ECV_AUTOCOMPLETE);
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
            Communicator.getSocket().getOutputStream().write(headerPacket.array());

            // --------------END HEADER PACKET-----------------

            // --------------PACKET ITSELF---------------------
            ByteBuffer bytesToSend = ByteBuffer.allocate(ecvStart.getBytes().length+1+1+ApplicationTMT.getSettings().company.getValue().getBytes().length);
            // The body is allocated from the same four terms in a different order, so its size
            // matches the header length.
            bytesToSend.order(null);

            ByteBuffer ecvStartLength = ByteBuffer.allocate(1);
            ecvStartLength.order(null);
            // Each length prefix is a single byte from a cast, so the count read back equals the
            // real length only up to 255 bytes.
            ecvStartLength.put((byte) ecvStart.getBytes().length);

            ByteBuffer ecvStartBuffer = ByteBuffer.allocate(ecvStart.getBytes().length);
            ecvStartBuffer.order(null);
            ecvStartBuffer.put(ecvStart.getBytes());

            bytesToSend.put(ecvStartLength.array());
            bytesToSend.put(ecvStartBuffer.array());

            ByteBuffer companyLength = ByteBuffer.allocate(1);
            companyLength.order(null);
            // The company follows the text and uses the same layout: one length byte, then its
            // encoded bytes.
            companyLength.put((byte)ApplicationTMT.getSettings().company.getValue().getBytes().length);

            ByteBuffer companyBuffer = ByteBuffer.allocate(ApplicationTMT.getSettings().company.getValue().getBytes().length);
            companyBuffer.order(null);
            companyBuffer.put((ApplicationTMT.getSettings().company.getValue().getBytes()));

            bytesToSend.put(companyLength.array());
            bytesToSend.put(companyBuffer.array());

            // The body goes out in one write after the header, with no CRC or packet id added.
            Communicator.getSocket().getOutputStream().write(bytesToSend.array());

        } catch (Exception e) {
            Logger.log("Error when sending ecv to server : " + e.getMessage());
            Communicator.closeSocket();
        }
    }
}
