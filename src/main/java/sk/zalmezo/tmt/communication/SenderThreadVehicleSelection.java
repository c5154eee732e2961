package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;

/**
 * Sends the vehicle registration number, trailer registration number and VIN under command 26,
 * each with a one-byte length prefix. Unlike the other senders, it reconnects first when needed.
 */
public class SenderThreadVehicleSelection extends Thread {
  private static volatile boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadVehicleSelection started...");

    // Reconnects through ConnectorThread when the socket is unusable. The check below still
    // decides whether anything is sent.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      ConnectorThread.connect();

    if (Communicator.getSocket() != null && Communicator.getSocket().isConnected() && !Communicator.getSocket().isClosed() && !Communicator.getSocket().isOutputShutdown())
      sendVehicle();

    // Runs whether or not the vehicle selection was sent.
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

    // Three length bytes plus the three bodies. The sum ignores order, but on the wire the trailer
    // comes before the VIN.
    int size = settings.vehicleRn.getValue().getBytes().length + 1 + 1 + settings.vehicleVin.getValue().getBytes().length + 1 + settings.trailerRn.getValue().getBytes().length;
    ByteBuffer buffer = ByteBuffer.allocate(size);
    buffer.order(null);

    ByteBuffer length1 = ByteBuffer.allocate(1);
    length1.order(null);
    length1.put((byte) settings.vehicleRn.getValue().getBytes().length);
    ByteBuffer name1 = ByteBuffer.allocate(settings.vehicleRn.getValue().getBytes().length);
    name1.order(null);
    name1.put(settings.vehicleRn.getValue().getBytes());
    buffer.put(length1.array());
    buffer.put(name1.array());

    ByteBuffer length2 = ByteBuffer.allocate(1);
    length2.order(null);
    // The trailer always gets its length byte, so an empty trailer is sent as a lone 0.
    length2.put((byte)settings.trailerRn.getValue().getBytes().length);
    buffer.put(length2.array());

    if (settings.trailerRn.getValue().getBytes().length != 0) {
      ByteBuffer name2 = ByteBuffer.allocate(settings.trailerRn.getValue().getBytes().length);
      name2.order(null);
      name2.put(settings.trailerRn.getValue().getBytes());
      buffer.put(name2.array());
    }

    ByteBuffer length3 = ByteBuffer.allocate(1);
    length3.order(null);
    // Each length is cast to a byte, so every field must stay under 256 encoded bytes.
    length3.put((byte)settings.vehicleVin.getValue().getBytes().length);
    ByteBuffer name3 = ByteBuffer.allocate(settings.vehicleVin.getValue().getBytes().length);
    name3.order(null);
    name3.put(settings.vehicleVin.getValue().getBytes());
    buffer.put(length3.array());
    buffer.put(name3.array());

    // header: type, payload size, tracker id, command, crc8 of the preceding header bytes
    ByteBuffer header = ByteBuffer.allocate(10);
    header.order(null);

    ByteBuffer typeBytes = ByteBuffer.allocate(2);
    typeBytes.order(null);
    // With order(null), putShort and putInt write the low byte first.
    typeBytes.putShort(SenderThread.MARK);
    int crc = Crc8.updateBlockCrc(typeBytes.array(), 0);

    ByteBuffer size1 = ByteBuffer.allocate(2);
    size1.order(null);
    // Payload size only, not counting the 10 header bytes.
    size1.putShort((short) buffer.array().length);
    crc = Crc8.updateBlockCrc(size1.array(), crc);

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
    crcAddition.put((byte) crc);

    header.put(typeBytes.array());
    header.put(size1.array());
    header.put(trackerBytes.array());
    header.put(command.array());
    header.put(crcAddition.array());

    Logger.log("Writing to socket... " + header.array());

    // A write failure closes the socket, so the next run reconnects before sending.
    try {
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending registration to server : " + e.getMessage());
      Communicator.closeSocket();
    }
  }
}
