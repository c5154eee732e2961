package sk.zalmezo.tmt.helpers;

/**
 * CRC-8 (polynomial 0x07, MSB first) over blocks of bytes. The result of one call is the start
 * value of the next, so the header fields can be checked one after another.
 */
public class Crc8 {

    private static final int POLYNOMIAL = 0x07;

    public static int updateBlockCrc(byte[] block, int crc) {
        for (byte b : block) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
            crc &= 0xFF;
        }
        return crc;
    }
}
