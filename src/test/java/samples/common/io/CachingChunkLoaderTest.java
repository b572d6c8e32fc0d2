/*
 * Checks CachingChunkLoader against an in-memory delegate over six bytes with four-byte chunks, so
 * chunk 0 is full, chunk 4 holds two bytes and chunk 8 lies past the end. The tests count delegate
 * loads to tell cache hits from misses. They expect a short last chunk and the end marker to be
 * cached and a failure not to be. They also expect loaders built on one map, and their clones, to
 * read each other's chunks.
 */
package samples.common.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.luciad.io.a;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CachingChunkLoaderTest {
  private static final int CHUNK_SIZE = 4;
  private static final byte[] DATA = {1, 2, 3, 4, 5, 6};

  /**
   * Chunk loader over {@link #DATA} that counts its loads, learns the length on its first load,
   * and throws a given failure once.
   */
  private static final class ArrayChunkLoader implements a {
    /**
     * Every call counts, failing ones included, so a test can tell exactly which reads reached the
     * delegate.
     */
    int fLoads;
    /**
     * Stays -1 until the first load that gets past the failure check, like a source whose length
     * is learnt only by reading.
     */
    long fDataLength = -1;
    IOException fFailure;

    @Override
    public long getDataLength() {
      return fDataLength;
    }

    @Override
    public int loadChunk(long aStart, byte[] aDestination) throws IOException {
      fLoads++;
      if (fFailure != null) {
        // The failure is cleared before it is thrown, so exactly one load fails and the next one
        // succeeds.
        IOException failure = fFailure;
        fFailure = null;
        throw failure;
      }
      fDataLength = DATA.length;
      if (aStart >= DATA.length) {
        return -1;
      }
      // For start 4 and a four-byte destination this is min(4, 6 - 4) = 2 bytes.
      int length = (int) Math.min(aDestination.length, DATA.length - aStart);
      System.arraycopy(DATA, (int) aStart, aDestination, 0, length);
      return length;
    }

    @Override
    public ArrayChunkLoader clone() {
      // Returns a new loader with no loads and no pending failure rather than a copy, so the
      // original's counter never includes the clone's loads.
      return new ArrayChunkLoader();
    }

    @Override
    public void dispose() {
    }
  }

  /**
   * All loaders here share the source name "source" and chunk size 4, so only the map and delegate
   * differ between them.
   */
  private static CachingChunkLoader createLoader(ArrayChunkLoader aDelegate, Map<Object, byte[]> aCache) {
    return new CachingChunkLoader(aDelegate, aCache, "source", CHUNK_SIZE);
  }

  @Test
  void onlyAlignedWholeChunks() {
    CachingChunkLoader loader = createLoader(new ArrayChunkLoader(), new HashMap<>());
    // Start 1 is not a multiple of 4, and a three-byte buffer is not a whole chunk; both must be
    // rejected.
    assertThrows(IllegalArgumentException.class, () -> loader.loadChunk(1, new byte[CHUNK_SIZE]));
    assertThrows(IllegalArgumentException.class, () -> loader.loadChunk(0, new byte[CHUNK_SIZE - 1]));
  }

  @Test
  void shortChunkThenEndOfDataWhichStaysCached() throws IOException {
    ArrayChunkLoader delegate = new ArrayChunkLoader();
    CachingChunkLoader loader = createLoader(delegate, new HashMap<>());
    assertEquals(-1, loader.getDataLength());

    byte[] chunk = new byte[CHUNK_SIZE];
    // Chunk 4 holds only the last two bytes, 5 and 6, and this first load makes the length 6
    // known.
    assertEquals(2, loader.loadChunk(4, chunk));
    assertEquals(5, chunk[0]);
    assertEquals(6, chunk[1]);
    assertEquals(DATA.length, loader.getDataLength());

    // Start 8 is past the six bytes. The first call reaches the delegate, which returns -1, and
    // the second must come from the cache, so only two delegate loads occur in all.
    assertEquals(-1, loader.loadChunk(8, chunk));
    assertEquals(-1, loader.loadChunk(8, chunk));
    assertEquals(2, delegate.fLoads);
  }

  @Test
  void failedLoadIsPassedOnAndRetried() throws IOException {
    ArrayChunkLoader delegate = new ArrayChunkLoader();
    CachingChunkLoader loader = createLoader(delegate, new HashMap<>());
    IOException failure = new IOException("unreachable");
    delegate.fFailure = failure;

    // The delegate's own exception object must come through, not a wrapper.
    assertSame(failure, assertThrows(IOException.class, () -> loader.loadChunk(0, new byte[CHUNK_SIZE])));
    // The failure was not cached, so the retry loads the chunk again, giving two delegate loads.
    assertEquals(CHUNK_SIZE, loader.loadChunk(0, new byte[CHUNK_SIZE]));
    assertEquals(2, delegate.fLoads);
  }

  @Test
  void loadersAndClonesOnOneMapShareChunks() throws IOException {
    Map<Object, byte[]> cache = new HashMap<>();
    createLoader(new ArrayChunkLoader(), cache).loadChunk(0, new byte[CHUNK_SIZE]);

    ArrayChunkLoader other = new ArrayChunkLoader();
    byte[] chunk = new byte[CHUNK_SIZE];
    // The clone of a second loader, whose delegate never loads, must find chunk 0 that the first
    // loader put in the shared map.
    assertEquals(CHUNK_SIZE, createLoader(other, cache).clone().loadChunk(0, chunk));
    assertArrayEquals(new byte[]{1, 2, 3, 4}, chunk);
    assertEquals(0, other.fLoads);
  }
}
