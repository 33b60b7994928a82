/*
 * Copies a float array into a direct buffer in native byte order and rewinds it to position zero,
 * the form that OpenGL pointer calls read from.
 */
package com.tencent.street;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferUtil
{
  public static FloatBuffer toFloatBuffer(float[] floatArray)
  {
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * floatArray.length);
    byteBuffer.order(ByteOrder.nativeOrder());
   
    FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
    floatBuffer.put(floatArray);
    floatBuffer.rewind();
    return floatBuffer;
  }
}
