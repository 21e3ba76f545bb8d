package ca.raltenix.worksheets.util;

public class ByteUtils
{

  /**
   * Lookup tables from a byte value 0 to 255 to its two hex digits; for example 0xA7 maps to 'A'
   * and '7'.
   */
  static final byte[] highDigits;
  static final byte[] lowDigits;

  static
  {
    final byte[] digits =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    byte[] high = new byte[256];
    byte[] low = new byte[256];
    for (int i = 0; i < 256; i++)
    {
      high[i] = digits[i >>> 4];
      low[i] = digits[i & 0x0F];
    }
    highDigits = high;
    lowDigits = low;
  }

  public enum WordOrder
  {
    LSW, MSW
  };

  public static boolean bytesEqual(byte[] buffer, int offset, byte[] test)
  {
    boolean retValue = false;
    if (buffer == null)
    {
      throw new IllegalArgumentException("'buffer' is required.");
    }
    if (test == null)
    {
      throw new IllegalArgumentException("'test' is required.");
    }
    if (offset < 0)
    {
      throw new IllegalArgumentException("index '" + offset + "' is invalid. Cannot be less than zero");
    }

    // A test array that would run past the end of the buffer returns false instead of throwing. An
    // empty test at a valid offset matches.
    if (offset < buffer.length && test.length <= buffer.length - offset)
    {
      retValue = true;
      for (int i = 0; i < test.length; i++)
      {
        if (buffer[offset + i] != test[i])
        {
          retValue = false;
          break;
        }
      }
    }

    return retValue;
  }

  public static byte[] intsToBytes(int[] intArray)
  {
    byte[] retValue;
    if (null == intArray || 0 == intArray.length)
    {
      retValue = new byte[0];
    }
    else
    {
      retValue = new byte[intArray.length];
      for (int i = 0; i < intArray.length; ++i)
      {
        // Each int keeps only its low 8 bits, so 256 becomes 0 and 255 becomes -1.
        retValue[i] = (byte) intArray[i];
      }
    }
    return retValue;
  }

  public static int[] unsignedBytesToInts(byte[] bytesArray)
  {
    int[] retValue;
    if (null == bytesArray || 0 == bytesArray.length)
    {
      retValue = new int[0];
    }
    else
    {
      retValue = new int[bytesArray.length];
      for (int i = 0; i < bytesArray.length; ++i)
      {
        retValue[i] = (0xFF & bytesArray[i]);
      }
    }
    return retValue;
  }

  public static String hexDump(byte[] array)
  {
    return hexDump(array, null);
  }

  public static String hexDump(byte[] array, Character separator)
  {
    String retValue = "";
    if (array != null)
    {
      retValue = hexDump(array, 0, array.length, separator);
    }

    return retValue;
  }

  public static String hexDump(byte[] array, int offset, int length, Character separator)
  {
    StringBuilder buffer = new StringBuilder();
    if (array != null)
    {
      for (int i = offset; i < offset + length; i++)
      {
        if (i != offset && null != separator)
        {
          buffer.append(separator);
        }
        int char0 = (0xFF & array[i]);
        buffer.append((char) highDigits[char0]);
        buffer.append((char) lowDigits[char0]);
      }
    }

    return buffer.toString();
  }

  public static String hexDumpFromInt(int value)
  {
    // Only the low byte is printed, so 0x1A3 gives "A3" and a negative value gives its low two hex
    // digits.
    int char0 = (0xFF & value);
    return "" + (char) highDigits[char0] + (char) lowDigits[char0];
  }

  /**
   * Expects byte array to be in LSB first
   */
  public static int littleEndianUnsignedBytesToInt(byte[] bytes, int offset, int len)
  {
    int retValue = 0;
    int b = 0;
    int shift = 0;
    // For len up to 4 the bytes fill from bit 0 upward; bytes {0x34, 0x12} give 0x1234. With len 4
    // and a high top byte the int result goes negative.
    for (int i = offset; i < offset + len; ++i)
    {
      b = (0xFF & bytes[i]);
      retValue |= (b << shift);
      shift += 8;
    }

    return retValue;
  }

  /**
   * Expects byte array to be in MSB first
   */
  public static int bigEndianUnsignedBytesToInt(byte[] bytes, int offset, int len)
  {
    int retValue = 0;
    int b = 0;
    int shift = 0;
    // Walks from the last byte backward, so the last byte is least significant; {0x12, 0x34} gives
    // 0x1234.
    for (int i = offset + len - 1; i >= offset; --i)
    {
      b = (0xFF & bytes[i]);
      retValue |= (b << shift);
      shift += 8;
    }

    return retValue;
  }

  /**
   * Expects byte array to be in LSB first
   */
  public static long littleEndianUnsignedBytesToLong(byte[] bytes, int offset, int len)
  {
    long retValue = 0;
    long b = 0;
    int shift = 0;
    for (int i = offset; i < offset + len; ++i)
    {
      // The mask runs as int, then widens to long, so bytes above 0x7F do not sign-extend.
      b = (0xFF & bytes[i]);
      retValue |= (b << shift);
      shift += 8;
    }

    return retValue;
  }

  /**
   * Expects byte array to be in MSW first
   */
  public static long bigEndianUnsignedBytesToLong(byte[] bytes)
  {
    return bigEndianUnsignedBytesToLong(bytes, 0, bytes.length);
  }

  /**
   * Expects byte array to be in MSW first
   */
  public static long bigEndianUnsignedBytesToLong(byte[] bytes, int offset, int len)
  {
    long retValue = 0;
    long b = 0;
    int shift = 0;
    for (int i = offset + len - 1; i >= offset; --i)
    {
      b = (0xFF & bytes[i]);
      retValue |= (b << shift);
      shift += 8;
    }

    return retValue;
  }

  /**
   * Expects value to be sent in MSB. This method will put value into an array
   * of bytes of the given length, which is has to be at most
   * Long.SIZE/Byte.SIZE, in bytes
   */
  public static byte[] longToBigEndianBytes(long value, int length)
  {
    if (1 > length || 8 < length)
    {
      throw new IllegalArgumentException("length must be between 1 and 8 inclusive.");
    }
    byte[] bytes = new byte[length];
    // Fills from the end, so the low byte lands last; 0x1234 with length 2 gives {0x12, 0x34}.
    // Higher bytes beyond length are dropped.
    for (int i = bytes.length - 1; i >= 0; --i)
    {
      bytes[i] = (byte) (value);
      value >>= 8;
    }
    return bytes;
  }

  /**
   * Expects value to be sent in LSB. This method will put value into an array
   * of bytes of the given length, which is has to be at most
   * Long.SIZE/Byte.SIZE, in bytes
   */
  public static byte[] longToLittleEndianBytes(long value, int length)
  {
    if (1 > length || 8 < length)
    {
      throw new IllegalArgumentException("length must be between 1 and 8 inclusive.");
    }
    byte[] bytes = new byte[length];
    // The low byte goes first; 0x1234 with length 2 gives {0x34, 0x12}.
    for (int i = 0; i <= bytes.length - 1; ++i)
    {
      bytes[i] = (byte) (value);
      value >>= 8;
    }
    return bytes;
  }

  /**
   * Expects value to be sent in MSB. This method will put value into an array
   * of bytes of the given length, which is has to be at most shorts, in bytes
   */
  public static byte[] intToBigEndianBytes(int value, int length)
  {
    if (1 > length || 4 < length)
    {
      throw new IllegalArgumentException("length must be between 1 and 4 inclusive.");
    }
    byte[] bytes = new byte[length];
    for (int i = bytes.length - 1; i >= 0; --i)
    {
      bytes[i] = (byte) (value);
      value >>= 8;
    }
    return bytes;
  }

  /**
   * Expects value to be sent in LSB. This method will put value into an array
   * of bytes of the given length, which is has to be at most shorts, in bytes
   */
  public static byte[] intToLittleEndianBytes(int value, int length)
  {
    if (1 > length || 4 < length)
    {
      throw new IllegalArgumentException("length must be between 1 and 4 inclusive.");
    }
    byte[] bytes = new byte[length];
    for (int i = 0; i <= bytes.length - 1; ++i)
    {
      bytes[i] = (byte) (value);
      value >>= 8;
    }
    return bytes;
  }

  /**
   * Expects byte array to be in MSB first
   */
  public static long bigEndianUnsignedBytesToLong(byte[] bytes, int offset, int len, int wordLength, WordOrder order)
  {
    long retValue = 0;
    long b = 0;
    int shift = 0;
    if (WordOrder.LSW == order)
    {
      // In LSW order, words are taken least significant first and bytes inside each word are big
      // endian. With wordLength 2, bytes {0x56,0x78,0x12,0x34} give 0x12345678. len should be a
      // multiple of wordLength.
      for (int i = offset; i < offset + len; i += wordLength)
      {
        for (int j = i + wordLength - 1; j >= i; --j)
        {
          b = (0xFF & bytes[j]);
          retValue += (b << shift);
          shift += 8;
        }
      }
    }
    else
    // MSW
    {
      retValue = bigEndianUnsignedBytesToLong(bytes, offset, len);
    }

    return retValue;
  }

  /**
   * Translates an unsigned byte to an int
   */
  public static int unsignedByteToInt(byte val)
  {
    return (0xFF & val);
  }

  /**
   * Returns the index of the on bit of the given byte
   * 
   * @param b
   * @param failOnMultiples
   * @return the index of the on bit (0-7). If there is no on bit, return -1.
   */
  public static int getSingleOnBitIndex(byte b, boolean failOnMultiples)
  {
    int retVal = -1;
    int val = unsignedByteToInt(b);

    for (int i = 0; i < 8; ++i)
    {
      if (1 == (val & 0x01))
      {
        // Only bits above the first on bit are checked, since lower bits were already shifted out
        // as zeros; 0x06 throws when failOnMultiples is set.
        if (failOnMultiples && (0 < (val & 0xFE)))
        {
          throw new IllegalArgumentException("Byte has more than one on bit.");
        }
        retVal = i;
        break;
      }
      else
      {
        val = val >> 1;
      }
    }

    return retVal;
  }

  public static int[] getOnBits(byte b)
  {
    // A byte has at most 8 on bits. The result is trimmed to the real count and listed in
    // ascending order; 0x05 gives {0, 2}.
    int[] onBits = new int[8];
    int retValueLength = 0;
    int val = unsignedByteToInt(b);

    for (int i = 0; i < 8; ++i)
    {
      if (1 == (val & 0x01))
      {
        onBits[retValueLength++] = i;
      }
      val = val >> 1;
    }

    int[] retValue = new int[retValueLength];
    System.arraycopy(onBits, 0, retValue, 0, retValueLength);

    return retValue;
  }

  public static byte onBitsToByte(int[] onBits)
  {
    int retValue = 0;
    if (null != onBits)
    {
      for (int i : onBits)
      {
        // Indexes outside 0 to 7 are skipped silently, and a null array gives 0.
        if (i < 0 || i > 7)
        {
          continue;
        }
        retValue |= (1 << i);
      }
    }
    return (byte) retValue;
  }

}
