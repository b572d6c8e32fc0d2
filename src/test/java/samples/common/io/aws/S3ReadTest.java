/*
 * Exercises S3InputStreamFactory against an in-process s3proxy over a transient jclouds blob
 * store. Objects are written straight into the blob store and read back through the factory's S3
 * client. Setup and teardown run once per class, and every test shares the bucket, proxy and
 * client, so each test uses its own object key. The tests cover linear and chunked reads, chunks
 * shared across factories and key spellings, how failures map to exceptions, and the default
 * client taken from system properties.
 */
package samples.common.io.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.luciad.io.a;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Random;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Reads objects through the factory as the host calls it, from s3proxy in process in place of S3.
 */
class S3ReadTest {
  private static final String BUCKET = "bucket";
  /**
   * This length is both the chunk buffer the tests pass and the byte count they expect back from a
   * full chunk.
   */
  private static final int MEBIBYTES = 1024 * 1024;

  private static BlobStore sBlobStore;
  private static S3Proxy sS3Proxy;
  private static String sEndpoint;
  private static S3Client sClient;

  @BeforeAll
  static void startS3Proxy() throws Exception {
    // The transient provider keeps blobs in memory, so nothing survives the run.
    sBlobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
    sBlobStore.createContainerInLocation(null, BUCKET);
    // Port 0 lets the operating system choose a free port; the real one is read back after start.
    sS3Proxy = S3Proxy.builder().blobStore(sBlobStore).endpoint(URI.create("http://127.0.0.1:0")).build();
    sS3Proxy.start();
    sEndpoint = "http://127.0.0.1:" + sS3Proxy.getPort();
    // A fixed region and credentials keep the SDK from looking them up in the environment, and
    // WHEN_REQUIRED limits request checksums to operations that require them.
    sClient = S3Client.builder()
                      .endpointOverride(URI.create(sEndpoint))
                      .region(Region.US_EAST_1)
                      .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("access", "secret")))
                      .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                      .build();
  }

  @AfterAll
  static void stopS3Proxy() throws Exception {
    sClient.close();
    sS3Proxy.stop();
  }

  private static byte[] put(String aKey, int aLength) {
    byte[] data = new byte[aLength];
    // Seeding with the length makes each object's content repeatable from its size alone.
    new Random(aLength).nextBytes(data);
    // The data goes straight into the store behind the proxy, so the factory's client is used only
    // for reading.
    sBlobStore.putBlob(BUCKET, sBlobStore.blobBuilder(aKey).payload(data).build());
    return data;
  }

  private static byte[] read(S3InputStreamFactory aFactory, String aSource) throws IOException {
    try (InputStream inputStream = aFactory.createInputStream(aSource)) {
      return inputStream.readAllBytes();
    }
  }

  @Test
  void smallObjectReadsLinearly() throws IOException {
    // For this 100 KiB object only the bytes are compared, so the test holds whichever path reads
    // them.
    byte[] data = put("small", 100 * 1024);
    assertArrayEquals(data, read(new S3InputStreamFactory(sClient), "s3://bucket/small"));
  }

  @Test
  void largeObjectReadsInChunks() throws IOException {
    // At 3 MiB plus 12345 bytes, the object ends in a short fourth chunk.
    byte[] data = put("large", 3 * MEBIBYTES + 12345);
    S3InputStreamFactory factory = new S3InputStreamFactory(sClient);

    a chunkLoader = factory.createChunkLoader("s3://bucket/large");
    // A new chunk loader has no length yet; its first load must reveal the whole object's length,
    // not just that chunk's.
    assertEquals(-1, chunkLoader.getDataLength());
    byte[] chunk = new byte[MEBIBYTES];
    assertEquals(MEBIBYTES, chunkLoader.loadChunk(0, chunk));
    assertEquals(data.length, chunkLoader.getDataLength());
    assertArrayEquals(Arrays.copyOf(data, MEBIBYTES), chunk);

    // The full stream must equal the data however it moves from linear to chunked reading.
    assertArrayEquals(data, read(factory, "s3://bucket/large"));
  }

  @Test
  void chunksAreSharedByFactoriesAndSpellings() throws IOException {
    byte[] data = put("dir/cached", 2 * MEBIBYTES + 1);
    // The second chunk is loaded through one factory and the object is then deleted, so the later
    // read can succeed only from a cache shared across factory instances.
    new S3InputStreamFactory(sClient).createChunkLoader("s3://bucket/dir/cached").loadChunk(MEBIBYTES, new byte[MEBIBYTES]);
    sBlobStore.removeBlob(BUCKET, "dir/cached");

    byte[] chunk = new byte[MEBIBYTES];
    // A new factory and the backslash spelling of the same key must still get bytes 1 MiB to 2 MiB
    // from that cache.
    a chunkLoader = new S3InputStreamFactory(sClient).createChunkLoader("s3://bucket\\dir\\cached");
    assertEquals(MEBIBYTES, chunkLoader.loadChunk(MEBIBYTES, chunk));
    assertArrayEquals(Arrays.copyOfRange(data, MEBIBYTES, 2 * MEBIBYTES), chunk);
  }

  @Test
  void failuresBecomeIOExceptions() {
    S3InputStreamFactory factory = new S3InputStreamFactory(sClient);
    // A missing key must surface as FileNotFoundException with the source in its message.
    assertEquals("Cannot find object at s3://bucket/missing",
                 assertThrows(FileNotFoundException.class, () -> read(factory, "s3://bucket/missing")).getMessage());
    // When createInputStream is called directly, a non-S3 URL fails with an IOException instead of
    // being refused quietly.
    assertEquals("Not a valid S3 url: https://bucket/key",
                 assertThrows(IOException.class, () -> read(factory, "https://bucket/key")).getMessage());
    // A missing bucket gives an IOException that must not be reported as a missing file.
    assertFalse(assertThrows(IOException.class, () -> read(factory, "s3://no-bucket/key")) instanceof FileNotFoundException);
  }

  @Test
  void factoryWithoutClientUsesSharedDefault() throws IOException {
    // These JVM-wide SDK properties point a client built from defaults at the proxy, with the same
    // region, credentials and checksum setting as the explicit client.
    System.setProperty("aws.endpointUrl", sEndpoint);
    System.setProperty("aws.region", "us-east-1");
    System.setProperty("aws.accessKeyId", "access");
    System.setProperty("aws.secretAccessKey", "secret");
    System.setProperty("aws.requestChecksumCalculation", "when_required");
    byte[] data = put("default", 1000);

    // The no-argument factory must build a working client from those properties alone.
    S3InputStreamFactory factory = new S3InputStreamFactory();
    assertArrayEquals(data, read(factory, "s3://bucket/default"));
    S3InputStreamFactory other = new S3InputStreamFactory(sClient);
    // After null is set, the test expects this factory to hand out the very same default client
    // instance as the no-argument factory.
    other.setS3Client(null);
    assertSame(factory.getS3Client(), other.getS3Client());
  }
}
