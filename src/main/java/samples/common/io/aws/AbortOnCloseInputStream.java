/*
 * Wraps an S3 object response stream so that closing it aborts the underlying connection.
 */
package samples.common.io.aws;

import java.io.FilterInputStream;
import java.io.IOException;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

class AbortOnCloseInputStream extends FilterInputStream {
  /**
   * Package-visible so S3InputStreamSupport can unwrap it to reach the response metadata.
   */
  final ResponseInputStream<GetObjectResponse> fResponseInputStream;

  public AbortOnCloseInputStream(ResponseInputStream<GetObjectResponse> aResponseInputStream) {
    super(aResponseInputStream);
    fResponseInputStream = aResponseInputStream;
  }

  @Override
  public void close() throws IOException {
    // The wrapped stream's close is not called here.
    fResponseInputStream.abort();
  }
}
