package ca.raltenix.worksheets.util;

import android.util.Log;

import ca.raltenix.worksheets.exception.AssertException;

public class BluethermPacketUtils
{
  private static final String LOG = "BluethermPacketUtils";

  /**
   * Fixed 128-byte request, shared and returned by reference, so callers must not modify it.
   */
  private static byte[] REQUEST_PACKET = new byte[128];
  static
  {
    REQUEST_PACKET[0] = 0x01;
    REQUEST_PACKET[1] = 0x01;
    REQUEST_PACKET[2] = (byte) 0xFF;
    REQUEST_PACKET[3] = (byte) 0xFF;
    for (int i = 4; i <= 125; i++)
      REQUEST_PACKET[i] = 0x00;
    // The last two bytes hold the checksum of bytes 0 to 125, stored low byte first like received
    // packets.
    REQUEST_PACKET[126] = (byte) 0xA5;
    REQUEST_PACKET[127] = (byte) 0x88;
  }

  /**
   * This packet will send with every request for data, and has a fixed value
   */
  public static byte[] getRequestPacket()
  {
    return REQUEST_PACKET;
  }

  /**
   * Runs the CRC16 calculation across the required contents of the packet (byte
   * 0 to 125)
   * 
   * @param packet
   *          - the 128 byte packet
   * @return the CRC value, two bytes
   */
  public static int calculateChecksum(byte[] packet)
  {
    // Only full 128-byte packets are accepted; any other length throws rather than returning a
    // value.
    if (packet.length != 128)
      throw new AssertException("Invalid Bluetherm Packet. Must be 128 bytes long.");

    int ncrc = 0;
    for (int i = 0; i < 126; i++)
      ncrc = calculateCRC(packet[i], ncrc);
    // The running CRC starts at zero and is inverted at the end, then masked to 16 bits.
    ncrc = ~ncrc;

    return ncrc & 0xFFFF;
  }

  /**
   * Validates the checksum stored in the last two bytes of the packet against
   * the checksum calculated over the first 126 bytes
   * 
   * @param packet
   * @return true if the CRC matches the packet
   */
  public static boolean validatePacket(byte[] packet)
  {
    if (packet.length != 128)
    {
      Log.e(LOG, "Invalid packet received.  Expected 128 bytes, received " + packet.length);
      return false;
    }

    // the received CRC is stored little endian in bytes 126 and 127
    int crcval = ByteUtils.littleEndianUnsignedBytesToInt(packet, 126, 2);

    int nval = calculateChecksum(packet);

    if (crcval != nval)
    {
      Log.e(LOG, "Invalid packet received.  Calculated CRC [" + Integer.toHexString(nval) + "], but actually received " + Integer.toHexString(crcval));
      return false;
    }

    return true;
  }

  /**
   * Run the crc algorithm across a given byte
   */
  private static int calculateCRC(byte input, int crc)
  {
    int tempCRC = crc;
    int crcin;
    int value = ByteUtils.unsignedByteToInt(input);
    for (int i = 0; i < 8; i++)
    {
      // The reflected polynomial 0xa001 is applied whenever the low bit of the CRC and the low bit
      // of the input differ; this is bit-serial CRC-16 processing, least significant bit first.
      crcin = (((tempCRC) ^ (value)) & 0x01) << 15;
      value = value >> 1;
      tempCRC = tempCRC >> 1;
      if (crcin != 0)
        tempCRC = tempCRC ^ 0xa001;
    }

    return tempCRC;

  }
}
