/*
 * Decodes a little-endian int from the first four bytes of an array, turning each signed byte into
 * 0..255 first.
 */
package com.tencent.street;

public final class ByteUtil
{
  //按小端字节序把前4个字节转为int
  public static int bytesToInt(byte[] bytes)
  {
    int i0,
        i1,
        i2,
        i3;

    if(bytes[0] >= 0)
    {
        i0 = bytes[0];
    }
    else
    {
        i0 = 256 + bytes[0];
    }

    if(bytes[1] >= 0)
    {
        i1 = bytes[1];
    }
    else
    {
        i1 = 256 + bytes[1];
    }

    if(bytes[2] >= 0)
    {
        i2 = bytes[2];
    }
    else
    {
        i2 = 256 + bytes[2];
    }

    if(bytes[3] >= 0)
    {
        i3 = bytes[3];
    }
    else
    {
        i3 = 256 + bytes[3];
    }

    // Example: bytes {1, 2, -1, 0} give i2 = 256 - 1 = 255, so the result is 1 + (2 << 8) + (255
    // << 16) = 16712193. Arrays shorter than four bytes throw.
    return (i3 << 24) + (i2 << 16) + (i1 << 8) + (i0 << 0);
  }
}
