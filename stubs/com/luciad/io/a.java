// Stand-in for the host library's chunk loader type (the host library is not to be had).
package com.luciad.io;

import java.io.IOException;

/**
 * Loads a source in chunks at given offsets.
 */
public interface a extends Cloneable {
  /**
   * @return the length of the data, or -1 while it is unknown
   */
  long getDataLength() throws IOException;

  /**
   * Loads the chunk that starts at {@code aStart} into {@code aDestination}.
   *
   * @return the number of bytes loaded, or -1 at the end of the data
   */
  int loadChunk(long aStart, byte[] aDestination) throws IOException;

  a clone();

  void dispose();
}
