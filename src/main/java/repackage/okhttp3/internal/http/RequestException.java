package repackage.okhttp3.internal.http;

import java.io.IOException;

/** An exception that can be thrown while sending a request to establish a route. */
public final class RequestException extends Exception {
  /**
   * A null cause returns null, and any cause that is not an IOException makes this cast throw
   * ClassCastException.
   */
  @Override public IOException getCause() {
    return (IOException) super.getCause();
  }
}
