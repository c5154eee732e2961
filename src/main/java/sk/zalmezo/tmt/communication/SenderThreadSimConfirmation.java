/*
 * Sends the SIM number and SIM CCID to the server on a background thread, using the same frame as
 * the registration sender. run checks the shared socket, then sendSimConfirmation packs both
 * values as strings with a one-byte length prefix. It writes a ten-byte header, then the payload.
 * Only a failure of the writes is caught, which logs the error and closes the socket.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;

public class SenderThreadSimConfirmation extends Thread {
  /**
   * Static, so shared by all instances; it is true only while run is executing.
   */
  private static boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadSimConfirmation started...");

    // Nothing is sent unless the socket exists, is connected and open, and has its output open.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      Logger.log("Do not have socket...");
    else
      sendSimConfirmation();

    Logger.log("SenderThreadSimConfirmation finished...");

    running = false;
  }

  public static boolean isRunning() {
    return running;
  }

  private void sendSimConfirmation() {
    if (Communicator.getSocket() == null)
      return;
    Logger.log("Sending sim confirmation");

    SettingsApplication settings = ApplicationTMT.getSettings();

    // Two length bytes plus both encoded strings. A 10-byte number and a 20-byte CCID give
    // 1+10+1+20 = 32.
    int size = settings.simNumber.getValue().getBytes().length + 1 + 1 + settings.simCcid.getValue().getBytes().length;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(null);

    ByteBuffer simNumberLength = ByteBuffer.allocate(1);
    simNumberLength.order(null);
    // The cast keeps only the low 8 bits of the length, as for the CCID below.
    simNumberLength.put((byte) settings.simNumber.getValue().getBytes().length);
    ByteBuffer simNumberBytes = ByteBuffer.allocate(settings.simNumber.getValue().getBytes().length);
    simNumberBytes.order(null);
    simNumberBytes.put(settings.simNumber.getValue().getBytes());
    buffer.put(simNumberLength.array());
    buffer.put(simNumberBytes.array());

    ByteBuffer simCcidLength = ByteBuffer.allocate(1);
    simCcidLength.order(null);
    simCcidLength.put((byte) settings.simCcid.getValue().getBytes().length);
    ByteBuffer simCcidBytes = ByteBuffer.allocate(settings.simCcid.getValue().getBytes().length);
    simCcidBytes.order(null);
    simCcidBytes.put(settings.simCcid.getValue().getBytes());
    buffer.put(simCcidLength.array());
    buffer.put(simCcidBytes.array());

    // header: mark, payload size, tracker id, command, crc8 of the preceding header bytes
    ByteBuffer header = ByteBuffer.allocate(10);
    header.order(null);

    ByteBuffer markBytes = ByteBuffer.allocate(2);
    markBytes.order(null);
    markBytes.putShort(SenderThread.MARK);
    // The CRC chain starts at 0 over mark, size, tracker id and command; the payload is not
    // covered.
    int crc = Crc8.updateBlockCrc(markBytes.array(), 0);

    ByteBuffer payloadSize = ByteBuffer.allocate(2);
    payloadSize.order(null);
    // The payload size is the allocated size, cast to a short.
    payloadSize.putShort((short) buffer.array().length);
    crc = Crc8.updateBlockCrc(payloadSize.array(), crc);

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
    // Only the low 8 bits of the CRC are sent.
    crcAddition.put((byte) crc);

    header.put(markBytes.array());
    header.put(payloadSize.array());
    header.put(trackerBytes.array());
    header.put(command.array());
    header.put(crcAddition.array());

    Logger.log("Writing to socket... " + header.array());

    // Only the writes are inside the try. An exception while building the payload propagates out
    // of this method instead of closing the socket.
    try {
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending sim confirmation to server : " + e.getMessage());
      Communicator.closeSocket();
    }
  }
}
