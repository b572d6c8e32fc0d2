package samples.common.io.aws;

import com.luciad.io.ALcdChunkedInputStreamFactory;
import com.luciad.io.ILcdInputStreamFactory;
import com.luciad.util.f.a;
import com.luciad.util.logging.c;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import samples.common.io.CachingChunkLoader;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.utils.Lazy;

/**
 * Factory to create input streams for sources in an Amazon S3 bucket.
 * <p>
 * To read a file from a bucket, use the {@code s3} scheme. Use a protocol like {@code s3://bucket_name/key_name},
 * e.g.
 * </p>
 * <pre>
 *   s3://my-demo-bucket/itm/elevation_100m_n31_w040.tif
 * </pre>
 * The virtual-hosted style URIs are not supported.
 * <p>
 * A {@link S3Client} instance is needed here to read from the bucket.
 * </p>
 */
@a(eGq = ILcdInputStreamFactory.class)
public class S3InputStreamFactory extends ALcdChunkedInputStreamFactory {
  private static final com.luciad.util.logging.a LOGGER = c.getLogger(S3InputStreamFactory.class);

  // Binary size multipliers
  private static final int KIBIBYTES = 1024;
  private static final int MEBIBYTES = KIBIBYTES * KIBIBYTES;

  /**
   * Data size limit at which the factory switches from linear to chunked reading.
   */
  private static final int SWITCH_LIMIT = 128 * KIBIBYTES;
  /**
   * Number of bytes per chunk, if the chunked reading mode is used.
   */
  private static final int CHUNK_SIZE = MEBIBYTES;

  /**
   * Maximum retained byte size of all chunks. Chunks read in excess of this limit will be thrown
   * away.
   */
  private static final int CHUNK_CACHE_SIZE = 16 * MEBIBYTES;

  /**
   * This map is static, so it is shared by all factories. It holds max(16 MiB / 1 MiB, 3) = 16
   * chunks, and access goes through the synchronized wrapper.
   */
  private static final Map<Object, byte[]> CHUNK_CACHE =
      Collections.synchronizedMap(new SimpleLRUCache<>(Math.max(CHUNK_CACHE_SIZE / CHUNK_SIZE, 3)));

  /**
   * Matches a backslash that has no backslash right before or after it, so "a\b" becomes "a/b"
   * while a doubled backslash is left untouched.
   */
  private static final String SINGLE_BACKWARD_SLASH_PATTERN = "(?<!\\\\)\\\\(?!\\\\)";
  private static final String FORWARD_SLASH = "/";

  private static Lazy<S3Client> sDefaultS3Client = new Lazy<>(S3InputStreamFactory::createDefaultS3Client);
  private S3Client fS3Client;

  /**
   * Creates a new AWS file input stream factory instance. The shared default {@link S3Client}
   * will be used.
   *
   * @see #S3InputStreamFactory(S3Client)
   */
  public S3InputStreamFactory() {
    // A null client means the shared default is resolved on first use.
    this(null);
  }

  /**
   * Creates a new AWS file input stream factory instance using the given S3 client.
   * <p>
   * If the given S3 client is {@code null} at the time of creating an input stream, the shared
   * default client is used.
   * </p>
   */
  public S3InputStreamFactory(S3Client aS3Client) {
    super(SWITCH_LIMIT, CHUNK_SIZE);
    setS3Client(aS3Client);
  }

  /**
   * Returns the S3 client used by this factory.
   *
   * @return the S3 client used by this factory
   */
  public synchronized S3Client getS3Client() {
    return ensureS3Client();
  }

  /**
   * Sets the S3 client used by this factory.
   *
   * @param aS3Client the S3 client
   */
  public synchronized void setS3Client(S3Client aS3Client) {
    fS3Client = aS3Client;
  }

  @Override
  public boolean canCreateInputStream(String aFile) {
    // The separator translation comes before parsing, so Windows-style paths get the same answer
    // here as in the create methods.
    return S3Source.tryParse(replaceWindowsSeparator(aFile)).isPresent();
  }

  @Override
  protected InputStream createLinearInputStream(String aFile) throws IOException {
    S3Source s3Source = S3Source.parse(replaceWindowsSeparator(aFile));
    LOGGER.a(() -> "Creating input stream for " + replaceWindowsSeparator(aFile));

    return S3InputStreamSupport.createInputStream(ensureS3Client(), s3Source);
  }

  @Override
  protected com.luciad.io.a createChunkLoader(String aFile) throws IOException {
    S3Source s3Source = S3Source.parse(replaceWindowsSeparator(aFile));

    // The unknown length is filled in from the Content-Range header of the first ranged read,
    // which saves a separate metadata request.
    S3ChunkLoader s3ChunkLoader = new S3ChunkLoader(ensureS3Client(), s3Source, S3ChunkLoader.UNKNOWN_DATA_LENGTH);
    // The normalized URL is used as the source ID, so different spellings of the same object share
    // cached chunks.
    return new CachingChunkLoader(s3ChunkLoader, CHUNK_CACHE, s3Source.toString(), CHUNK_SIZE);
  }

  // The AWS client expects forward slashes, so back slashes must be translated
  static String replaceWindowsSeparator(String aFile) {
    return aFile == null ? null : aFile.replaceAll(SINGLE_BACKWARD_SLASH_PATTERN, FORWARD_SLASH);
  }

  //region S3Client setup

  private synchronized S3Client ensureS3Client() {
    // Setting a null client later makes the next call fall back to the default again.
    if (fS3Client == null) {
      // The default client is created once, on first need, and shared by all factories that have
      // no client of their own.
      fS3Client = sDefaultS3Client.getValue();
    }
    return fS3Client;
  }

  private static S3Client createDefaultS3Client() {
    return S3Client.create();
  }

  //endregion
}
