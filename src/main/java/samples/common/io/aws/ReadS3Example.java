/*
 * Reads each command-line source to its end through the first service-loaded input stream factory
 * that accepts it, then prints the byte count and SHA-256 digest, or the reason it could not be
 * read. One ServiceLoader is built up front and streamed again for every source. Each source gets
 * its own digest and counter, and a failure on one source is printed without stopping the rest.
 */
package samples.common.io.aws;

import com.luciad.io.ILcdInputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * Plays the host's part: for each argument, finds an input stream factory through the service
 * loader, reads the stream to its end and prints the byte count and the SHA-256 of the bytes.
 */
public final class ReadS3Example {
  private ReadS3Example() {
  }

  public static void main(String[] aArguments) throws NoSuchAlgorithmException {
    ServiceLoader<ILcdInputStreamFactory> factories = ServiceLoader.load(ILcdInputStreamFactory.class);
    for (String source : aArguments) {
      // The stream is lazy, so providers are got and tested only until findFirst has a match; the
      // earliest accepting provider in service-loader order wins.
      Optional<ILcdInputStreamFactory> factory = factories.stream()
                                                          .map(ServiceLoader.Provider::get)
                                                          .filter(aFactory -> aFactory.canCreateInputStream(source))
                                                          .findFirst();
      if (factory.isEmpty()) {
        System.out.println(source + ": no input stream factory takes this source");
        continue;
      }
      // A fresh digest per source keeps sums from mixing; every Java platform must provide
      // SHA-256, so the declared exception does not arise in practice.
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long count = 0;
      try (InputStream inputStream = factory.get().createInputStream(source)) {
        byte[] buffer = new byte[8192];
        // count grows only after the body has run, so the final -1 is never added; for example,
        // reads of 8192 and 1808 bytes give 10000.
        for (int read; (read = inputStream.read(buffer)) != -1; count += read) {
          digest.update(buffer, 0, read);
        }
        System.out.println(source + ": " + count + " bytes, SHA-256 " + HexFormat.of().formatHex(digest.digest()));
      } catch (IOException e) {
        // Failures from opening, reading or closing all land here, and the loop goes on with the
        // next source; no partial count is printed.
        System.out.println(source + ": " + e);
      }
    }
  }
}
