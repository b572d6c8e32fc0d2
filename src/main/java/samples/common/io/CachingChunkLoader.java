package samples.common.io;

import com.luciad.io.a;
import com.luciad.util.logging.c;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link a} that caches its data in a {@link Map}.
 * <p>
 * When the same data should be read multiple times, the reads can be served from previously
 * loaded chunks of data in the cache. This way, remote data only needs to be loaded once.
 * </p>
 */
public final class CachingChunkLoader implements a {
  private static final com.luciad.util.logging.a LOGGER = c.getLogger(CachingChunkLoader.class);
  private static final long LENGTH_UNKNOWN = -1;

  private final Map<Object, byte[]> fCache;
  private final String fSourceID;
  private final int fChunkSize;

  private a fDelegate;
  private long fDataLength;

  /**
   * Creates a new caching chunk loader.
   * <p>
   * Instances created with the same cache share the chunks stored in it.
   * </p>
   *
   * @param aDelegate  the retriever that creates the actual data, assumed to be thread-safe
   * @param aCache     the cache, assumed to be thread-safe
   * @param aSourceID  the name of the data that should be loaded (e.g., pathname)
   * @param aChunkSize the size of the chunks that will be loaded from its delegate
   */
  public CachingChunkLoader(a aDelegate, Map<Object, byte[]> aCache, String aSourceID, int aChunkSize) {
    // Chunks are keyed by source ID and offset, so every loader built on the same map and source
    // ID reads and fills the same entries.
    fCache = Objects.requireNonNull(aCache);
    fSourceID = Objects.requireNonNull(aSourceID);
    // The chunk size must be positive: zero makes the alignment check throw ArithmeticException
    // from the modulo.
    fChunkSize = aChunkSize;

    fDelegate = Objects.requireNonNull(aDelegate);
    fDataLength = LENGTH_UNKNOWN;
  }

  @Override
  public long getDataLength() throws IOException {
    // A delegate that answers -1 leaves the length unknown, so the delegate is asked again on the
    // next call.
    if (fDataLength == LENGTH_UNKNOWN) {
      fDataLength = fDelegate.getDataLength();
    }
    return fDataLength;
  }

  @Override
  public int loadChunk(long aStart, byte[] aDestination) throws IOException {
    // Each offset has to map to exactly one whole chunk. With 1048576-byte chunks, start 2097152
    // is chunk #2 and start 100 is rejected.
    verifyNonOverlappingChunk(aStart, aDestination);

    try {
      CacheKey cacheKey = createCacheKey(aStart, fChunkSize);
      LOGGER.e(() -> "Loading " + fSourceID + " chunk #" + aStart / fChunkSize + (fCache.containsKey(cacheKey) ? " (hit)" : " (miss)"));
      // If the load throws, computeIfAbsent stores nothing, so a failed chunk is retried on the
      // next read. On a synchronized map the load runs while the map's lock is held.
      byte[] chunk = fCache.computeIfAbsent(cacheKey, key -> loadChunkRuntimeException(aStart));

      // An empty chunk stays cached, so later reads at this offset return -1 without calling the
      // delegate.
      if (chunk.length == 0) {
        //end of stream reached
        return -1;
      }
      System.arraycopy(chunk, 0, aDestination, 0, chunk.length);
      return chunk.length;
    } catch (RuntimeException e) {
      // Only IOException causes are turned back into checked exceptions; any other runtime
      // exception passes through unchanged.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  private byte[] loadChunkRuntimeException(long aStart) {
    try {
      byte[] buffer = new byte[fChunkSize];
      int read = fDelegate.loadChunk(aStart, buffer);
      // A negative count is treated as zero bytes, so the end of the stream is stored as an empty
      // chunk.
      read = Math.max(0, read);
      if (read < buffer.length) {
        // Short reads are trimmed so that the chunk length equals the number of bytes actually
        // present.
        buffer = Arrays.copyOf(buffer, read);
      }
      return buffer;
    } catch (IOException e) {
      //mapping functions cannot throw checked exceptions; loadChunk unwraps this again
      throw new RuntimeException(e);
    }
  }

  private void verifyNonOverlappingChunk(long aStart, byte[] aDestination) {
    if (aDestination.length != fChunkSize || aStart % fChunkSize != 0) {
      throw new IllegalArgumentException("Only aligned chunks of " + fChunkSize + " bytes are supported");
    }
  }

  @Override
  public CachingChunkLoader clone() {
    try {
      // The clone shares the cache and source ID and copies the cached length; only the delegate
      // is cloned.
      CachingChunkLoader clone = (CachingChunkLoader) super.clone();
      clone.fDelegate = fDelegate.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void dispose() {
    fDelegate.dispose();
  }

  private CacheKey createCacheKey(long aStart, long aLength) {
    return new CacheKey(fSourceID, aStart);
  }
}
