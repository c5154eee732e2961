/*
 * Builds and sends one registration message on a background thread. run checks that the shared
 * socket from Communicator is usable, then sendRegistration packs the payload: company, ico,
 * icDph, first name and last name as length-prefixed strings, then an eight-byte date of birth and
 * the raw IMEI. A ten-byte header goes out first, carrying a mark, the payload size, the tracker
 * id, the command and a CRC8, followed by the payload. Any exception while building or writing is
 * logged, and the socket is closed through Communicator.
 */
package sk.zalmezo.tmt.communication;

import java.nio.ByteBuffer;

import sk.zalmezo.tmt.ApplicationTMT;
import sk.zalmezo.tmt.helpers.Crc8;
import sk.zalmezo.tmt.helpers.Logger;
import sk.zalmezo.tmt.helpers.SettingsApplication;
import sk.zalmezo.tmt.helpers.Utils;

public class SenderThreadRegistration extends Thread {
  /**
   * Static, so one flag is shared by every instance. run sets it on entry and clears it on exit,
   * and isRunning exposes it to callers.
   */
  private static boolean running;

  @Override
  public void run() {
    running = true;
    Logger.log("SenderThreadRegistration started...");

    // The message is sent only when the socket exists, is connected, is not closed and its output
    // is not shut down. Otherwise the thread just logs and ends.
    if (Communicator.getSocket() == null || !Communicator.getSocket().isConnected() || Communicator.getSocket().isClosed() || Communicator.getSocket().isOutputShutdown())
      Logger.log("Do not have socket...");
    else
      sendRegistration();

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

  private void sendRegistration() {
    if (Communicator.getSocket() == null)
      return;
    try {
      Logger.log("Sending registration");

      SettingsApplication settings = ApplicationTMT.getSettings();
      String imei = Utils.getImei();
      int imeiLength = imei.length();

      // Each string costs one length byte plus its encoded bytes, the date a fixed 8 bytes, and
      // the IMEI its character count with no prefix. For example, company 4, ico 8, icDph 10,
      // first name 3 and last name 5 bytes with a 15-digit IMEI give 5+9+11+4+6+8+15 = 58 bytes.
      int size = settings.company.getValue().getBytes().length + 1 + 1 + settings.ico.getValue().getBytes().length + 1 + settings.icDph.getValue().getBytes().length + 1 + settings.firstName.getValue().getBytes().length + 1 + settings.lastName.getValue().getBytes().length + 8 + imeiLength;
      ByteBuffer buffer = ByteBuffer.allocate(size);
      // Passing null to order leaves the buffer little-endian. This matters only for the putShort
      // and putInt calls in the header, since the payload is filled with byte arrays.
      buffer.order(null);

      ByteBuffer companyLength = ByteBuffer.allocate(1);
      companyLength.order(null);
      // The length prefix is a single byte, so the cast keeps only the low 8 bits of the encoded
      // length. The same pattern repeats for every string field below.
      companyLength.put((byte) settings.company.getValue().getBytes().length);
      ByteBuffer companyBytes = ByteBuffer.allocate(settings.company.getValue().getBytes().length);
      companyBytes.order(null);
      companyBytes.put(settings.company.getValue().getBytes());
      buffer.put(companyLength.array());
      buffer.put(companyBytes.array());

      ByteBuffer icoLength = ByteBuffer.allocate(1);
      icoLength.order(null);
      icoLength.put((byte) settings.ico.getValue().getBytes().length);
      ByteBuffer icoBytes = ByteBuffer.allocate(settings.ico.getValue().getBytes().length);
      icoBytes.order(null);
      icoBytes.put(settings.ico.getValue().getBytes());
      buffer.put(icoLength.array());
      buffer.put(icoBytes.array());

      ByteBuffer icDphLength = ByteBuffer.allocate(1);
      icDphLength.order(null);
      icDphLength.put((byte) settings.icDph.getValue().getBytes().length);
      ByteBuffer icDphBytes = ByteBuffer.allocate(settings.icDph.getValue().getBytes().length);
      icDphBytes.order(null);
      icDphBytes.put(settings.icDph.getValue().getBytes());
      buffer.put(icDphLength.array());
      buffer.put(icDphBytes.array());

      ByteBuffer firstNameLength = ByteBuffer.allocate(1);
      firstNameLength.order(null);
      firstNameLength.put((byte) settings.firstName.getValue().getBytes().length);
      ByteBuffer firstNameBytes = ByteBuffer.allocate(settings.firstName.getValue().getBytes().length);
      firstNameBytes.order(null);
      firstNameBytes.put(settings.firstName.getValue().getBytes());
      buffer.put(firstNameLength.array());
      buffer.put(firstNameBytes.array());

      ByteBuffer lastNameLength = ByteBuffer.allocate(1);
      lastNameLength.order(null);
      lastNameLength.put((byte) settings.lastName.getValue().getBytes().length);
      ByteBuffer lastNameBytes = ByteBuffer.allocate(settings.lastName.getValue().getBytes().length);
      lastNameBytes.order(null);
      lastNameBytes.put(settings.lastName.getValue().getBytes());
      buffer.put(lastNameLength.array());
      buffer.put(lastNameBytes.array());

      // The date is expected as day.month.year, and day and month are zero-padded to two digits,
      // so 5.3.1980 becomes 05031980. Fewer than three parts or a result longer than 8 bytes
      // throws and ends in the catch below. A shorter result leaves trailing zero bytes.
      String[] dateParts = settings.dateOfBirth.getValue().split("\\.");
      ByteBuffer dateOfBirthBytes = ByteBuffer.allocate(8);
      dateOfBirthBytes.order(null);
      String day = dateParts[0].length() < 2 ? "0" + dateParts[0] : dateParts[0];
      String month = dateParts[1].length() < 2 ? "0" + dateParts[1] : dateParts[1];
      String year = dateParts[2];
      dateOfBirthBytes.put((day + month + year).getBytes());
      buffer.put(dateOfBirthBytes.array());

      // The IMEI has no length prefix and fills the rest of the payload, whose total size the
      // header carries.
      ByteBuffer imeiBytes = ByteBuffer.allocate(imeiLength);
      imeiBytes.order(null);
      imeiBytes.put(imei.getBytes());
      buffer.put(imeiBytes.array());

      // header: mark, payload size, tracker id, command, crc8 of the preceding header bytes
      ByteBuffer header = ByteBuffer.allocate(10);
      header.order(null);

      ByteBuffer markBytes = ByteBuffer.allocate(2);
      markBytes.order(null);
      markBytes.putShort(SenderThread.MARK);
      // The CRC is chained over mark, size, tracker id and command, starting from 0. The payload
      // is not covered.
      int crc = Crc8.updateBlockCrc(markBytes.array(), 0);

      ByteBuffer payloadSize = ByteBuffer.allocate(2);
      payloadSize.order(null);
      // The size comes from the payload's backing array, which equals the allocated size,
      // truncated to a short.
      payloadSize.putShort((short) buffer.array().length);
      crc = Crc8.updateBlockCrc(payloadSize.array(), crc);

      ByteBuffer trackerBytes = ByteBuffer.allocate(4);
      trackerBytes.order(null);
      // The tracker id takes four bytes in this buffer's little-endian order.
      trackerBytes.putInt(ApplicationTMT.getSettings().trackerId.getValue());
      crc = Crc8.updateBlockCrc(trackerBytes.array(), crc);

      ByteBuffer command = ByteBuffer.allocate(1);
      command.order(null);
      command.put(SenderThread.TYPE_REGISTRATION);
      crc = Crc8.updateBlockCrc(command.array(), crc);

      ByteBuffer crcAddition = ByteBuffer.allocate(1);
      crcAddition.order(null);
      // Only the low 8 bits of the chained CRC are sent, as the last header byte.
      crcAddition.put((byte) crc);

      header.put(markBytes.array());
      header.put(payloadSize.array());
      header.put(trackerBytes.array());
      header.put(command.array());
      header.put(crcAddition.array());

      Logger.log("Writing to socket... " + header.array());

      // Header and payload go out as two separate writes on the same output stream, header first.
      Communicator.getSocket().getOutputStream().write(header.array());
      Communicator.getSocket().getOutputStream().write(buffer.array());
    } catch (Exception e) {
      Logger.log("Error when sending registration to server : " + e.getMessage());
      // Every exception from building or writing ends here: the message is logged and the socket
      // is closed.
      Communicator.closeSocket();
    }
  }
}
