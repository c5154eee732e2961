/*
 * Sends the SIM number together with a six-character confirmation code on a background thread. run
 * checks the shared socket, then sendSimConfirmationCode builds the payload: a length-prefixed SIM
 * number, then the first six characters of the stored code with no prefix. It writes the common
 * ten-byte header and then the payload. Write failures are logged and close the socket.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;

public class SenderThreadSimConfirmationCode extends Thread {
  /**
   * Static flag shared by all instances, set for the duration of run.
   */
  private static boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadSimConfirmationCode started...");

    // Sending happens only with an existing, connected, open socket whose output is not shut down.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      Logger.log("Do not have socket...");
    else
      sendSimConfirmationCode();

    Logger.log("SenderThreadSimConfirmationCode finished...");

    running = false;
  }

  public static boolean isRunning() {
    return running;
  }

  private void sendSimConfirmationCode() {
    if (Communicator.getSocket() == null)
      return;
    Logger.log("Sending sim confirmation code");

    SettingsApplication settings = ApplicationTMT.getSettings();

    // The code has a fixed width of six characters and no length byte, so a 10-byte number gives
    // 1+10+6 = 17 bytes. substring(0, 6) throws if the stored code is shorter than six characters,
    // and that happens before the try below.
    int size = settings.simNumber.getValue().getBytes().length + 1 + settings.simConfirmationCode.getValue().substring(0, 6).getBytes().length;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(null);

    ByteBuffer simNumberLength = ByteBuffer.allocate(1);
    simNumberLength.order(null);
    simNumberLength.put((byte) settings.simNumber.getValue().getBytes().length);
    ByteBuffer simNumberBytes = ByteBuffer.allocate(settings.simNumber.getValue().getBytes().length);
    simNumberBytes.order(null);
    simNumberBytes.put(settings.simNumber.getValue().getBytes());
    buffer.put(simNumberLength.array());
    buffer.put(simNumberBytes.array());

    // Characters past the sixth are dropped.
    ByteBuffer code = ByteBuffer.allocate(settings.simConfirmationCode.getValue().substring(0, 6).getBytes().length);
    code.order(null);
    code.put(settings.simConfirmationCode.getValue().substring(0, 6).getBytes());
    buffer.put(code.array());

    // header: mark, payload size, tracker id, command, crc8 of the preceding header bytes
    ByteBuffer header = ByteBuffer.allocate(10);
    header.order(null);

    ByteBuffer markBytes = ByteBuffer.allocate(2);
    markBytes.order(null);
    markBytes.putShort(SenderThread.MARK);
    // The CRC is chained over mark, size, tracker id and command from 0; the payload is not
    // covered.
    int crc = Crc8.updateBlockCrc(markBytes.array(), 0);

    ByteBuffer payloadSize = ByteBuffer.allocate(2);
    payloadSize.order(null);
    // The payload size comes from the allocated buffer, cast to a short.
    payloadSize.putShort((short) buffer.array().length);
    crc = Crc8.updateBlockCrc(payloadSize.array(), crc);

    ByteBuffer trackerBytes = ByteBuffer.allocate(4);
    trackerBytes.order(null);
    trackerBytes.putInt(ApplicationTMT.getSettings().trackerId.getValue());
    crc = Crc8.updateBlockCrc(trackerBytes.array(), crc);

    ByteBuffer command = ByteBuffer.allocate(1);
    command.order(null);
    command.put(SenderThread.TYPE_SIM_CONFIRMATION_CODE);
    crc = Crc8.updateBlockCrc(command.array(), crc);

    ByteBuffer crcAddition = ByteBuffer.allocate(1);
    crcAddition.order(null);
    // The low 8 bits of the chained CRC close the header.
    crcAddition.put((byte) crc);

    header.put(markBytes.array());
    header.put(payloadSize.array());
    header.put(trackerBytes.array());
    header.put(command.array());
    header.put(crcAddition.array());

    Logger.log("Writing to socket... " + header.array());

    // A failed write logs the error and closes the socket.
    try {
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending sim confirmation code to server : " + e.getMessage());
      Communicator.closeSocket();
    }
  }
}
