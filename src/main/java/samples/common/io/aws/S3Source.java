package samples.common.io.aws;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class S3Source {
  private static final String S3_URL_REGEX = "^s3://(?<bucket>.+?)/(?<key>.+)$";
  private static final Pattern S3_URL_PATTERN = Pattern.compile(S3_URL_REGEX);

  private final String bucket;
  private final String key;

  /**
   * Tries to parse an S3 data-source specification. This method verifies whether the given string is a valid url,
   * though this does not guarantee a valid S3 bucket. An AWS API call is needed for that.
   * Only the s3 scheme is supported, not virtual-hosted style urls. Use a protocol like
   * {@code s3://bucket_name/key_name}.
   *
   * @param aURL the data-source url to parse
   * @return an optional that contains the parsed data source or that is empty if the url is not following the S3 url
   * scheme
   */
  public static Optional<S3Source> tryParse(String aURL) {
    // A null input is reported as "not an S3 URL" instead of throwing.
    if (aURL == null) {
      return Optional.empty();
    }
    Matcher matcher = S3_URL_PATTERN.matcher(aURL);
    if (!matcher.matches()) {
      return Optional.empty();
    }
    String bucket = matcher.group("bucket");
    String key = matcher.group("key");
    return Optional.of(new S3Source(bucket, key));
  }

  /**
   * Parses an S3 data-source specification. This method verifies whether the given string is a valid url,
   * though this does not guarantee a valid S3 bucket. An AWS API call is needed for that.
   * Only the s3 scheme is supported, not virtual-hosted style urls. Use a protocol like
   * {@code s3://bucket_name/key_name}.
   *
   * @param aURL the data-source url to parse
   * @return the parsed data source
   * @throws IOException if the url is not following the S3 url scheme
   */
  public static S3Source parse(String aURL) throws IOException {
    Optional<S3Source> s3Source = S3Source.tryParse(aURL);
    if (s3Source.isPresent()) {
      return s3Source.get();
    } else {
      throw new IOException("Not a valid S3 url: " + aURL);
    }
  }

  /**
   * Both parts must be non-null, because hashCode dereferences them; tryParse only ever passes
   * non-empty matched groups.
   */
  S3Source(String aBucket, String aKey) {
    bucket = aBucket;
    key = aKey;
  }

  public String bucket() {
    return bucket;
  }

  public String key() {
    return key;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    S3Source s3Source = (S3Source) o;
    return Objects.equals(bucket, s3Source.bucket) && Objects.equals(key, s3Source.key);
  }

  @Override
  public int hashCode() {
    return bucket.hashCode() + (37 * key.hashCode());
  }

  @Override
  public String toString() {
    // This rebuilds the normalized URL that the factory uses as the chunk cache source ID.
    return "s3://" + bucket + "/" + key;
  }
}
