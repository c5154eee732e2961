/*
 * Reads exactly one frame from the shared socket per run and hands it to Communicator as a
 * Message. First a 6-byte header is read: two bytes of mark, two of payload size, one type byte,
 * and one byte that is not inspected. When the mark matches SenderThread.MARK, a payload of that
 * size is read next. Failures travel between methods as one-byte arrays holding a negative status
 * code, which run maps to the negative Message types.
 */
package sk.zalmezo.tmt.communication;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import sk.zalmezo.tmt.helpers.Logger;

public class ReaderThread extends Thread {

    /**
     * Each status code fits in a byte, so receiveBytes returns it as a single-element array and
     * run matches it against buffer[0].
     */
    public static final int SOCKET_CLOSED_BY_SERVER = -1;
    public static final int RECEIVER_TIMEOUT = -2;
    public static final int RECEIVER_ERROR = -3;

    /**
     * Declared volatile so that isRunning, called on another thread, sees the value written by
     * run.
     */
    private static volatile boolean running = false;
    public static long lastConfirmation = 0l;

    @Override
    public void run() {
        running = true;
        Logger.log("ReaderThread started...");

        // receive first 6 bytes
        byte[] buffer = receiveBytes(6);
        Logger.log("Received bytes : " + buffer.length);

        // A one-byte result can only be a status here, because a successful read returns all six
        // bytes.
        if (buffer.length == 1) {
            // something is wrong.... probably socket was closed remotely
            Message msg = new Message();
            switch (buffer[0]) {
                case RECEIVER_TIMEOUT: msg.type = Message.TYPE_TIMEOUT;
                    break;
                case RECEIVER_ERROR:
                    msg.type = Message.TYPE_ERROR;
                    Communicator.closeSocket();
                    break;
                case SOCKET_CLOSED_BY_SERVER:
                    msg.type = Message.TYPE_SOCKET_CLOSED;
                    break;
            }
            Communicator.wishToNotifyReceivingFinished(msg);
        }else {
            // Multi-byte fields are decoded little-endian by getBytesAsShort, matching how
            // ConnectorThread writes them.
            short mark = getBytesAsShort(new byte[]{buffer[0], buffer[1]});
            // Sizes above 32767 decode as negative, and receiveBytes rejects them with an error
            // status and closes the socket.
            short dataSize = getBytesAsShort(new byte[]{buffer[2], buffer[3]});
            byte type = buffer[4];
            Logger.log("Message type : " + type);

            // check message mark
            if (mark == SenderThread.MARK) {

                Logger.log("Data size = " + dataSize);
                // data has much more bytes than the first 6 arrived
                // receive now <dataSize> bytes
                buffer = receiveBytes(dataSize);
                Logger.log("Data length = " + buffer.length);

                // A one-byte payload whose byte equals -1, -2 or -3 is reported as that status;
                // any other single byte falls to default and is delivered as data.
                if (buffer.length == 1) {
                    // something is wrong.... probably socket was closed remotely
                    Message msg = new Message();
                    switch (buffer[0]) {
                        case RECEIVER_TIMEOUT: msg.type = Message.TYPE_TIMEOUT;
                            break;
                        case RECEIVER_ERROR: msg.type = Message.TYPE_ERROR;
                            break;
                        case SOCKET_CLOSED_BY_SERVER: msg.type = Message.TYPE_SOCKET_CLOSED;
                            break;
                        default:
                            msg.type = type;
                            msg.data = buffer;
                            break;
                    }
                    Communicator.wishToNotifyReceivingFinished(msg);
                }else {
                    // everything is ok.... data finnaly arrived
                    Message msg = new Message();
                    msg.type = type;
                    msg.data = buffer;

                    Communicator.wishToNotifyReceivingFinished(msg);
                }
            } else {
                // message mark is wrong
                Logger.log("Wrong mark");
                Message msg = new Message();
                msg.type = Message.TYPE_ERROR;
                // The socket is closed and an error message is delivered; no attempt is made to
                // resynchronise on the stream.
                Communicator.closeSocket();
                Communicator.wishToNotifyReceivingFinished(msg);
            }
        }
        Logger.log("ReaderThread finished...");
        running = false;
    }

    /**
     * Blocks until dataSize bytes have arrived, the peer ends the stream, the read times out, or
     * the socket is closed locally; a size of 0 returns an empty array at once.
     */
    public byte[] receiveBytes(int dataSize) {
        if (dataSize < 0) {
            Logger.log("Wrong data size : " + dataSize);
            Communicator.closeSocket();
            return new byte[] {RECEIVER_ERROR};
        }
        byte[] buffer = new byte[dataSize];
        int readTo = 0;
        int res = 0; // number of read bytes
        try {
            InputStream input = Communicator.getSocket().getInputStream();

            // read runs before the readTo check, so after the last chunk one more zero-length read
            // returns 0 at once and the loop exits; a local close stops the loop and returns the
            // partly filled array.
            while (((res = input.read(buffer, readTo, dataSize-readTo)) != -1) && !Communicator.getSocket().isClosed() && readTo<dataSize) {
                readTo+=res;
            }

            // End of stream, even after a partial payload, discards the bytes read so far and
            // reports closure by the server.
            if (res == -1) {
                buffer = new byte[] {SOCKET_CLOSED_BY_SERVER};
                Communicator.closeSocket();
            }
        } catch (SocketTimeoutException ste) {
            // Unlike the other failures, a timeout leaves the socket open.
            buffer = new byte[] {RECEIVER_TIMEOUT};
        } catch (Exception e) {
            e.printStackTrace();
            buffer = new byte[] {RECEIVER_ERROR};
            Communicator.closeSocket();
        }

        return buffer;
    }

    /**
     * Copies the array into an 8-byte little-endian buffer; shorter input leaves the high bytes
     * zero, and longer input overflows and yields -1, which is also a value a real input can
     * decode to.
     */
    public static long getBytesAsLong(byte[] bytesArray) {
        try {
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.order(null);
            buf.put(bytesArray);
            return buf.getLong(0);
        }catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    public static int getBytesAsInt(byte[] bytesArray) {
        try {
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(null);
            buf.put(bytesArray);
            return buf.getInt(0);
        }catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * For example, {0x10, 0x00} decodes to 16.
     */
    public static short getBytesAsShort(byte[] bytesArray) {
        try {
            ByteBuffer buf = ByteBuffer.allocate(2);
            buf.order(null);
            buf.put(bytesArray);
            return buf.getShort(0);
        }catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * True only between the start and the end of run; it does not show whether the socket is open.
     */
    public static boolean isRunning() {
        return running;
    }
}
