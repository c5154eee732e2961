/*
 * Sends the chosen vehicle on a background thread. Unlike the other senders, it first tries to
 * connect when the shared socket is unusable. The payload holds the vehicle registration number,
 * the trailer registration number and the VIN, each with a one-byte length, behind the common
 * ten-byte header. Whether or not anything was sent, run ends by calling
 * Communicator.wishToProcessCommunication.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;

public class SenderThreadVehicleSelection extends Thread {
  /**
   * Volatile static flag shared by every instance, true while run executes.
   */
  private static volatile boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadVehicleSelection started...");

    // Any unusable socket state triggers a connect attempt through ConnectorThread.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      ConnectorThread.connect();

    // The full check is repeated because the connect attempt may still leave no usable socket; in
    // that case the send is skipped.
    if (Communicator.getSocket() != null && Communicator.getSocket().isConnected() && !Communicator.getSocket().isClosed() && !Communicator.getSocket().isOutputShutdown())
      sendVehicle();

    // Reached on every path, whether the vehicle was sent or the send was skipped.
    Communicator.wishToProcessCommunication();

    Logger.log("SenderThreadVehicleSelection finished...");

    running = false;
  }

  public static boolean isRunning() {
    return running;
  }

  private void sendVehicle() {
    if (Communicator.getSocket() == null)
      return;
    Logger.log("Sending vehicle selection");

    SettingsApplication settings = ApplicationTMT.getSettings();

    // Three length bytes plus the three encoded strings, summed in a different order from how they
    // are written. A 7-byte plate, no trailer and a 17-byte VIN give 1+7+1+0+1+17 = 27.
    int size = settings.vehicleRn.getValue().getBytes().length + 1 + 1 + settings.vehicleVin.getValue().getBytes().length + 1 + settings.trailerRn.getValue().getBytes().length;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(null);

    ByteBuffer vehicleRnLength = ByteBuffer.allocate(1);
    vehicleRnLength.order(null);
    vehicleRnLength.put((byte) settings.vehicleRn.getValue().getBytes().length);
    ByteBuffer vehicleRnBytes = ByteBuffer.allocate(settings.vehicleRn.getValue().getBytes().length);
    vehicleRnBytes.order(null);
    vehicleRnBytes.put(settings.vehicleRn.getValue().getBytes());
    buffer.put(vehicleRnLength.array());
    buffer.put(vehicleRnBytes.array());

    ByteBuffer trailerRnLength = ByteBuffer.allocate(1);
    trailerRnLength.order(null);
    // The trailer comes second on the wire, before the VIN. An empty trailer is sent as a lone
    // zero length byte.
    trailerRnLength.put((byte)settings.trailerRn.getValue().getBytes().length);
    buffer.put(trailerRnLength.array());

    // The trailer's data bytes are written only when it is non-empty.
    if (settings.trailerRn.getValue().getBytes().length != 0) {
      ByteBuffer trailerRnBytes = ByteBuffer.allocate(settings.trailerRn.getValue().getBytes().length);
      trailerRnBytes.order(null);
      trailerRnBytes.put(settings.trailerRn.getValue().getBytes());
      buffer.put(trailerRnBytes.array());
    }

    ByteBuffer vehicleVinLength = ByteBuffer.allocate(1);
    vehicleVinLength.order(null);
    vehicleVinLength.put((byte)settings.vehicleVin.getValue().getBytes().length);
    ByteBuffer vehicleVinBytes = ByteBuffer.allocate(settings.vehicleVin.getValue().getBytes().length);
    vehicleVinBytes.order(null);
    vehicleVinBytes.put(settings.vehicleVin.getValue().getBytes());
    buffer.put(vehicleVinLength.array());
    buffer.put(vehicleVinBytes.array());

    // header: mark, payload size, tracker id, command, crc8 of the preceding header bytes
    ByteBuffer header = ByteBuffer.allocate(10);
    header.order(null);

    ByteBuffer markBytes = ByteBuffer.allocate(2);
    markBytes.order(null);
    markBytes.putShort(SenderThread.MARK);
    int crc = Crc8.updateBlockCrc(markBytes.array(), 0);

    ByteBuffer payloadSize = ByteBuffer.allocate(2);
    payloadSize.order(null);
    // The size of the allocated payload, cast to a short.
    payloadSize.putShort((short) buffer.array().length);
    crc = Crc8.updateBlockCrc(payloadSize.array(), crc);

    ByteBuffer trackerBytes = ByteBuffer.allocate(4);
    trackerBytes.order(null);
    trackerBytes.putInt(ApplicationTMT.getSettings().trackerId.getValue());
    crc = Crc8.updateBlockCrc(trackerBytes.array(), crc);

    ByteBuffer command = ByteBuffer.allocate(1);
    command.order(null);
    command.put(SenderThread.TYPE_VEHICLE_SELECTION);
    crc = Crc8.updateBlockCrc(command.array(), crc);

    ByteBuffer crcAddition = ByteBuffer.allocate(1);
    crcAddition.order(null);
    // Only the low 8 bits of the chained CRC are sent.
    crcAddition.put((byte) crc);

    header.put(markBytes.array());
    header.put(payloadSize.array());
    header.put(trackerBytes.array());
    header.put(command.array());
    header.put(crcAddition.array());

    Logger.log("Writing to socket... " + header.array());

    // A failed write logs and closes the socket; errors while building the payload are not caught
    // here.
    try {
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending vehicle selection to server : " + e.getMessage());
      Communicator.closeSocket();
    }
  }
}
