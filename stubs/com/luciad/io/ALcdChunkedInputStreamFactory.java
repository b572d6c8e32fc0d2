// Stand-in for the host library's chunked input stream factory (the host library is not to be had).
package com.luciad.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream factory that reads a source linearly for its first bytes and, if more data
 * follows, goes on in aligned chunks from one chunk loader.
 */
public abstract class ALcdChunkedInputStreamFactory implements ILcdInputStreamFactory {
  private final int fSwitchLimit;
  private final int fChunkSize;

  /**
   * @param aSwitchLimit the number of bytes read linearly before switching to chunks
   * @param aChunkSize   the number of bytes in a chunk
   */
  protected ALcdChunkedInputStreamFactory(int aSwitchLimit, int aChunkSize) {
    fSwitchLimit = aSwitchLimit;
    fChunkSize = aChunkSize;
  }

  protected abstract InputStream createLinearInputStream(String aSource) throws IOException;

  protected abstract a createChunkLoader(String aSource) throws IOException;

  @Override
  public InputStream createInputStream(String aSource) throws IOException {
    return new ChunkedInputStream(aSource, createLinearInputStream(aSource));
  }

  private final class ChunkedInputStream extends InputStream {
    private final String fSource;
    private InputStream fLinearInputStream;
    private a fChunkLoader;
    private byte[] fChunk;
    private long fChunkStart = -1;
    private int fChunkLength;
    private long fPosition;
    private boolean fEnd;

    ChunkedInputStream(String aSource, InputStream aLinearInputStream) {
      fSource = aSource;
      fLinearInputStream = aLinearInputStream;
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    @Override
    public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException {
      if (aLength == 0) {
        return 0;
      }
      if (fEnd) {
        return -1;
      }
      if (fChunkLoader == null) {
        if (fPosition < fSwitchLimit) {
          int read = fLinearInputStream.read(aBuffer, aOffset, (int) Math.min(aLength, fSwitchLimit - fPosition));
          return advance(read);
        }
        // switch only if more data follows the linear part
        if (fLinearInputStream.read() == -1) {
          return advance(-1);
        }
        fLinearInputStream.close();
        fLinearInputStream = null;
        fChunkLoader = createChunkLoader(fSource);
        fChunk = new byte[fChunkSize];
      }
      long start = fPosition - fPosition % fChunkSize;
      if (start != fChunkStart) {
        long dataLength = fChunkLoader.getDataLength();
        if (dataLength >= 0 && fPosition >= dataLength) {
          return advance(-1);
        }
        fChunkLength = fChunkLoader.loadChunk(start, fChunk);
        fChunkStart = start;
      }
      int offset = (int) (fPosition - start);
      if (offset >= fChunkLength) {
        return advance(-1);
      }
      int read = Math.min(aLength, fChunkLength - offset);
      System.arraycopy(fChunk, offset, aBuffer, aOffset, read);
      return advance(read);
    }

    private int advance(int aRead) {
      if (aRead == -1) {
        fEnd = true;
      } else {
        fPosition += aRead;
      }
      return aRead;
    }

    @Override
    public void close() throws IOException {
      fEnd = true;
      if (fLinearInputStream != null) {
        fLinearInputStream.close();
        fLinearInputStream = null;
      }
      if (fChunkLoader != null) {
        fChunkLoader.dispose();
        fChunkLoader = null;
      }
    }
  }
}
