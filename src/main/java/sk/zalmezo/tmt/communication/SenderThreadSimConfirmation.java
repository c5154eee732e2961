package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;

/**
 * Sends the SIM number and the SIM CCID under command 24. Each has a one-byte length prefix.
 */
public class SenderThreadSimConfirmation extends Thread {
  private static boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadSimConfirmation started...");

    // Without a usable socket nothing is sent and no reconnect is tried.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      Logger.log("Do not have socket...");
    else
      sendCompanies();

    Logger.log("SenderThreadSimConfirmation finished...");

    running = false;
  }

  public static boolean isRunning() {
    return running;
  }

  private void sendCompanies() {
    if (Communicator.getSocket() == null)
      return;
    Logger.log("Sending sim confirmation");

    SettingsApplication settings = ApplicationTMT.getSettings();

    // Two length bytes plus the two field bodies.
    int size = settings.simNumber.getValue().getBytes().length + 1 + 1 + settings.simCcid.getValue().getBytes().length;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(null);

    ByteBuffer length1 = ByteBuffer.allocate(1);
    length1.order(null);
    // The length is cast to a byte, so the SIM number must stay under 256 encoded bytes. The CCID
    // has the same limit.
    length1.put((byte) settings.simNumber.getValue().getBytes().length);
    ByteBuffer name1 = ByteBuffer.allocate(settings.simNumber.getValue().getBytes().length);
    name1.order(null);
    name1.put(settings.simNumber.getValue().getBytes());
    buffer.put(length1.array());
    buffer.put(name1.array());

    ByteBuffer length2 = ByteBuffer.allocate(1);
    length2.order(null);
    length2.put((byte) settings.simCcid.getValue().getBytes().length);
    ByteBuffer name2 = ByteBuffer.allocate(settings.simCcid.getValue().getBytes().length);
    name2.order(null);
    name2.put(settings.simCcid.getValue().getBytes());
    buffer.put(length2.array());
    buffer.put(name2.array());

    // header: type, payload size, tracker id, command, crc8 of the preceding header bytes
    ByteBuffer header = ByteBuffer.allocate(10);
    header.order(null);

    ByteBuffer typeBytes = ByteBuffer.allocate(2);
    typeBytes.order(null);
    // With order(null), putShort and putInt write the low byte first.
    typeBytes.putShort(SenderThread.MARK);
    // The CRC is chained over the header fields only, starting from 0.
    int crc = Crc8.updateBlockCrc(typeBytes.array(), 0);

    ByteBuffer size1 = ByteBuffer.allocate(2);
    size1.order(null);
    // Payload size only; the 10 header bytes are not counted.
    size1.putShort((short) buffer.array().length);
    crc = Crc8.updateBlockCrc(size1.array(), crc);

    ByteBuffer trackerBytes = ByteBuffer.allocate(4);
    trackerBytes.order(null);
    trackerBytes.putInt(ApplicationTMT.getSettings().trackerId.getValue());
    crc = Crc8.updateBlockCrc(trackerBytes.array(), crc);

    ByteBuffer command = ByteBuffer.allocate(1);
    command.order(null);
    command.put(SenderThread.TYPE_SIM_CONFIRMATION);
    crc = Crc8.updateBlockCrc(command.array(), crc);

    ByteBuffer crcAddition = ByteBuffer.allocate(1);
    crcAddition.order(null);
    crcAddition.put((byte) crc);

    header.put(typeBytes.array());
    header.put(size1.array());
    header.put(trackerBytes.array());
    header.put(command.array());
    header.put(crcAddition.array());

    Logger.log("Writing to socket... " + header.array());

    // Only the writes are inside the try. A write failure closes the socket.
    try {
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending registration to server : " + e.getMessage());
      Communicator.closeSocket();
    }
  }
}
