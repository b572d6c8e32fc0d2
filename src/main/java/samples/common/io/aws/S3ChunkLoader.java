/*
 * Loads byte ranges of one S3 object on demand: each loadChunk sends a ranged request for [aStart,
 * aStart + destination length), copies the body into the destination and returns the byte count.
 * When the total length is unknown at construction, it is filled in from the Content-Range of the
 * first response that carries one.
 */
package samples.common.io.aws;

import com.luciad.io.a;
import com.luciad.io.k;
import com.luciad.util.logging.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.OptionalLong;

import software.amazon.awssdk.services.s3.S3Client;

final class S3ChunkLoader implements a {
  private static final com.luciad.util.logging.a LOGGER = c.getLogger(S3ChunkLoader.class);

  /**
   * Stays in fDataLength, and is returned by getDataLength, until a read supplies the real length.
   */
  static final int UNKNOWN_DATA_LENGTH = -1;

  private final S3Client fClient;
  private final S3Source fSource;

  private long fDataLength;

  public S3ChunkLoader(S3Client aClient, S3Source aSource, long aDataLength) {
    fClient = aClient;
    fSource = aSource;
    fDataLength = aDataLength;
  }

  @Override
  public long getDataLength() {
    return fDataLength;
  }

  @Override
  public int loadChunk(long aStart, byte[] aDestination) throws IOException {
    // Negative offsets fail before any request is sent.
    if (aStart < 0) {
      throw new IOException(String.format("Cannot load byte range [%d,%d) from %s with length %d",
                                          aStart, aStart + aDestination.length, fSource, fDataLength));
    }
    // Exclusive end; the request turns it into an inclusive HTTP range, so start 0 with 1024 bytes
    // asks for bytes=0-1023.
    long end = aStart + aDestination.length;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Loading chunk for " + fSource + " " + aStart + "-" + end);
    }
    // The stream is closed even when reading fails.
    try (InputStream inputStream = S3InputStreamSupport.createInputStream(fClient, fSource, aStart, end)) {
      if (fDataLength == UNKNOWN_DATA_LENGTH) {
        //don't fetch the content length again, this is already provided by the read request
        fDataLength = S3InputStreamSupport.getCompleteLength(inputStream).orElse(UNKNOWN_DATA_LENGTH);
      }
      return readAll(inputStream, aDestination);
    }
  }

  private static int readAll(InputStream aInputStream, byte[] aDestination) throws IOException {
    OptionalLong contentLength = S3InputStreamSupport.getContentLength(aInputStream);
    // Uses the response's content length when it fits an int, so a 300-byte last chunk reads
    // exactly 300 bytes; otherwise it reads until the destination is full or the stream ends.
    if (contentLength.isPresent() && 0 <= contentLength.getAsLong() && contentLength.getAsLong() <= Integer.MAX_VALUE) {
      int read = (int) contentLength.getAsLong();
      k.b(aInputStream, aDestination, 0, read);
      return read;
    } else {
      //fall back to the loop
      int read = 0;
      while (read < aDestination.length) {
        int justRead = aInputStream.read(aDestination, read, aDestination.length - read);
        if (justRead == -1) {
          //end of read
          return read;
        }
        read += justRead;
      }
      return read;
    }
  }

  @Override
  public S3ChunkLoader clone() {
    // Each call opens its own stream, so one instance serves all clones.
    return this;
  }

  /**
   * Nothing to release, since loadChunk closes every stream it opens.
   */
  @Override
  public void dispose() {
  }

}
