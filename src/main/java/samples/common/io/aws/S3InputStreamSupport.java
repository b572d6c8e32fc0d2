package samples.common.io.aws;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.SdkResponse;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.InvalidObjectStateException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

final class S3InputStreamSupport {
  private S3InputStreamSupport() {
  }

  public static InputStream createInputStream(S3Client aS3Client, S3Source aS3Source) throws IOException {
    // closing the returned stream aborts the underlying connection
    return new AbortOnCloseInputStream(createInputStream(aS3Client, aS3Source, aRequestBuilder -> {
    }));
  }

  /**
   * Creates an input stream for a specific byte range of an object. The range is specified using the HTTP range notation.
   *
   * @param aS3Client the Amazon s3 client
   * @param aS3Source the data source to load
   * @param aFirst    the lowest value in the range
   * @param aLast     the lowest value not included in the range
   * @return an input stream with the data, closing this stream is mandatory to release to underlying resources
   * @throws FileNotFoundException the file could not be found (not the same as not accessible)
   * @throws IOException           something went wrong while creating the input stream
   */
  public static InputStream createInputStream(S3Client aS3Client, S3Source aS3Source, long aFirst, long aLast) throws IOException {
    // HTTP ranges include their last byte, so the exclusive end is lowered by one: 0 to 1048576
    // becomes "bytes=0-1048575".
    String range = String.format("bytes=%d-%d", aFirst, aLast - 1);
    // Unlike the full-object overload, this stream is not wrapped, so closing it is left to the
    // SDK's own close behavior.
    return createInputStream(aS3Client, aS3Source, aRequestBuilder -> aRequestBuilder.range(range));
  }

  private static ResponseInputStream<GetObjectResponse> createInputStream(
      S3Client aS3Client,
      S3Source aS3Source,
      Consumer<GetObjectRequest.Builder> aMutation) throws IOException {
    try {
      // The SDK exceptions below are mapped to IOException subtypes. A missing key becomes
      // FileNotFoundException, which callers can tell apart from an access failure.
      return aS3Client.getObject(GetObjectRequest.builder()
                                                 .bucket(aS3Source.bucket())
                                                 .key(aS3Source.key())
                                                 .applyMutation(aMutation)
                                                 .build());
    } catch (NoSuchKeyException e) {
      FileNotFoundException fe = new FileNotFoundException("Cannot find object at " + aS3Source);
      fe.initCause(e);
      throw fe;
    } catch (InvalidObjectStateException e) {
      throw new IOException("Cannot access object at this time " + aS3Source, e);
    } catch (SdkException e) {
      //something else went wrong
      throw new IOException(e);
    }
  }

  public static OptionalLong getContentLength(InputStream aInputStream) {
    return getResponse(aInputStream, GetObjectResponse.class)
        .map(GetObjectResponse::contentLength)
        .map(OptionalLong::of)
        .orElse(OptionalLong.empty());
  }

  public static OptionalLong getCompleteLength(InputStream aInputStream) {
    return getResponse(aInputStream, GetObjectResponse.class)
        .map(GetObjectResponse::contentRange)
        .map(S3InputStreamSupport::getCompleteLength)
        .orElse(OptionalLong.empty());
  }

  private static OptionalLong getCompleteLength(String aContentRange) {
    // example: "Content-Range: bytes 0-1023/146515"
    String prefix = "bytes ";
    // A header that does not start with "bytes " yields no length, as does a total that is not a
    // plain number, such as "*".
    if (!aContentRange.startsWith(prefix)) {
      return OptionalLong.empty();
    }
    // now try to parse the length
    int index = aContentRange.lastIndexOf('/');
    if (index == -1) {
      return OptionalLong.empty();
    }
    try {
      // The unsigned parse also rejects a leading minus sign, so a negative total is never
      // returned.
      long value = Long.parseUnsignedLong(aContentRange.substring(index + 1));
      return OptionalLong.of(value);
    } catch (NumberFormatException e) {
      return OptionalLong.empty();
    }
  }

  private static <R extends SdkResponse> Optional<R> getResponse(InputStream aInputStream, Class<R> aResponseType) {
    InputStream inputStream = aInputStream;
    // The wrapper is unwrapped first so that response metadata can still be read through a stream
    // returned by the full-object overload.
    if (inputStream instanceof AbortOnCloseInputStream) {
      inputStream = ((AbortOnCloseInputStream) inputStream).fResponseInputStream;
    }
    if (inputStream instanceof ResponseInputStream) {
      Object response = ((ResponseInputStream<?>) inputStream).response();
      if (aResponseType.isInstance(response)) {
        return Optional.of(aResponseType.cast(response));
      }
    }
    // Any other stream type yields empty, and the callers then treat the length as unknown.
    return Optional.empty();
  }
}
