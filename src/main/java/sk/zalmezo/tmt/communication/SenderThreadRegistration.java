package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.helpers.Utils;

/**
 * Sends the registration message each time the thread runs: a 10-byte header, then the company and
 * driver fields from settings, then the IMEI.
 */
public class SenderThreadRegistration extends Thread {
  /**
   * Set only while run() executes, so callers can check isRunning() before starting another
   * instance.
   */
  private static boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadRegistration started...");

    // Nothing is sent and no reconnect is tried when the socket is missing, unconnected, closed or
    // has its output shut down.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      Logger.log("Do not have socket...");
    else
      sendCompanies();

    Logger.log("SenderThreadRegistration finished...");

    running = false;
  }

  public static boolean isRunning() {
    return running;
  }
/**
 * 1:string firm
 * 1:string ico
 * 1:string icDPH
 * 1:string firstName
 * 1:string lastName
 * 8:string dateOfBirth
 * xx:string imei
 *
 */

  private void sendCompanies() {
    if (Communicator.getSocket() == null)
      return;
    try {
      Logger.log("Sending registration");

      SettingsApplication settings = ApplicationTMT.getSettings();
      String imei = Utils.getImei();
      int imeiLength = imei.length();

      // Five one-byte length prefixes, eight date bytes and the IMEI, which has no prefix. The
      // IMEI's character count stands in for its byte count, so each of its characters must encode
      // to one byte.
      int size = settings.company.getValue().getBytes().length + 1 + 1 + settings.ico.getValue().getBytes().length + 1 + settings.icDph.getValue().getBytes().length + 1 + settings.firstName.getValue().getBytes().length + 1 + settings.lastName.getValue().getBytes().length + 8 + imeiLength;
      ByteBuffer buffer = ByteBuffer.allocate(size);
      buffer.order(null);

      ByteBuffer length1 = ByteBuffer.allocate(1);
      length1.order(null);
      // The length is cast to a byte, so each prefixed field must stay under 256 encoded bytes for
      // the receiver to read it back.
      length1.put((byte) settings.company.getValue().getBytes().length);
      ByteBuffer name1 = ByteBuffer.allocate(settings.company.getValue().getBytes().length);
      name1.order(null);
      name1.put(settings.company.getValue().getBytes());
      buffer.put(length1.array());
      buffer.put(name1.array());

      ByteBuffer length2 = ByteBuffer.allocate(1);
      length2.order(null);
      length2.put((byte) settings.ico.getValue().getBytes().length);
      ByteBuffer name2 = ByteBuffer.allocate(settings.ico.getValue().getBytes().length);
      name2.order(null);
      name2.put(settings.ico.getValue().getBytes());
      buffer.put(length2.array());
      buffer.put(name2.array());

      ByteBuffer length3 = ByteBuffer.allocate(1);
      length3.order(null);
      length3.put((byte) settings.icDph.getValue().getBytes().length);
      ByteBuffer name3 = ByteBuffer.allocate(settings.icDph.getValue().getBytes().length);
      name3.order(null);
      name3.put(settings.icDph.getValue().getBytes());
      buffer.put(length3.array());
      buffer.put(name3.array());

      ByteBuffer length4 = ByteBuffer.allocate(1);
      length4.order(null);
      length4.put((byte) settings.firstName.getValue().getBytes().length);
      ByteBuffer name4 = ByteBuffer.allocate(settings.firstName.getValue().getBytes().length);
      name4.order(null);
      name4.put(settings.firstName.getValue().getBytes());
      buffer.put(length4.array());
      buffer.put(name4.array());

      ByteBuffer length5 = ByteBuffer.allocate(1);
      length5.order(null);
      length5.put((byte) settings.lastName.getValue().getBytes().length);
      ByteBuffer name5 = ByteBuffer.allocate(settings.lastName.getValue().getBytes().length);
      name5.order(null);
      name5.put(settings.lastName.getValue().getBytes());
      buffer.put(length5.array());
      buffer.put(name5.array());

      // Expects "d.m.yyyy". Day and month are padded to two digits, so "5.3.1980" becomes
      // "05031980". Fewer than three parts, or more than eight resulting characters, throws; the
      // catch below then closes the socket. A shorter result leaves trailing zero bytes.
      String[] arr = settings.dateOfBirth.getValue().split("\\.");
      ByteBuffer name6 = ByteBuffer.allocate(8);
      name6.order(null);
      String day = arr[0].length() < 2 ? "0" + arr[0] : arr[0];
      String month = arr[1].length() < 2 ? "0" + arr[1] : arr[1];
      String year = arr[2];
      name6.put((day + month + year).getBytes());
      buffer.put(name6.array());

      ByteBuffer name7 = ByteBuffer.allocate(imeiLength);
      name7.order(null);
      name7.put(imei.getBytes());
      buffer.put(name7.array());

      // header: type, payload size, tracker id, command, crc8 of the preceding header bytes
      ByteBuffer header = ByteBuffer.allocate(10);
      header.order(null);

      ByteBuffer typeBytes = ByteBuffer.allocate(2);
      typeBytes.order(null);
      // With order(null), putShort and putInt write the low byte first.
      typeBytes.putShort(SenderThread.MARK);
      // The CRC is chained over type, size, tracker id and command, starting from 0. The payload
      // is not covered.
      int crc = Crc8.updateBlockCrc(typeBytes.array(), 0);

      ByteBuffer size1 = ByteBuffer.allocate(2);
      size1.order(null);
      // This is the size of the payload alone, without the 10 header bytes.
      size1.putShort((short) buffer.array().length);
      crc = Crc8.updateBlockCrc(size1.array(), crc);

      ByteBuffer trackerBytes = ByteBuffer.allocate(4);
      trackerBytes.order(null);
      trackerBytes.putInt(ApplicationTMT.getSettings().trackerId.getValue());
      crc = Crc8.updateBlockCrc(trackerBytes.array(), crc);

      ByteBuffer command = ByteBuffer.allocate(1);
      command.order(null);
      command.put(SenderThread.TYPE_REGISTRATION);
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

      // The header goes out before the payload, in two writes on the same stream.
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending registration to server : " + e.getMessage());
      // Any failure closes the socket, including one while building the payload.
      Communicator.closeSocket();
    }
  }
}
