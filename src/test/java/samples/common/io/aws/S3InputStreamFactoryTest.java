/*
 * Checks that S3InputStreamFactory is registered for ServiceLoader and that it accepts only s3
 * sources that name an object key; orElseThrow fails the test when no provider of that class is
 * found.
 */
package samples.common.io.aws;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luciad.io.ILcdInputStreamFactory;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class S3InputStreamFactoryTest {
  @Test
  void foundAsServiceAndTakesOnlyS3Urls() {
    ILcdInputStreamFactory factory = ServiceLoader.load(ILcdInputStreamFactory.class).stream()
                                                  .map(ServiceLoader.Provider::get)
                                                  .filter(S3InputStreamFactory.class::isInstance)
                                                  .findFirst()
                                                  .orElseThrow();
    assertTrue(factory.canCreateInputStream("s3://bucket/key"));
    // A key written with backslashes as separators is accepted too.
    assertTrue(factory.canCreateInputStream("s3://bucket\\dir\\file"));
    assertFalse(factory.canCreateInputStream("https://bucket/key"));
    // Null, and a bucket with an empty key, must be refused with false rather than an exception.
    assertFalse(factory.canCreateInputStream(null));
    assertFalse(factory.canCreateInputStream("s3://bucket/"));
  }
}
