// Stand-in for the host library's stream utility (the host library is not to be had).
package com.luciad.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class k {
  private k() {
  }

  /**
   * Reads exactly {@code aLength} bytes into {@code aDestination} from {@code aOffset} on.
   *
   * @throws EOFException if the stream ends first
   */
  public static void b(InputStream aInputStream, byte[] aDestination, int aOffset, int aLength) throws IOException {
    int read = aInputStream.readNBytes(aDestination, aOffset, aLength);
    if (read < aLength) {
      throw new EOFException("Stream ended after " + read + " of " + aLength + " bytes");
    }
  }
}
