package repackage.okhttp3.internal.http;

import java.io.IOException;

/**
 * An exception that can be thrown while trying to connect to a remote peer.
 */
public final class RouteException extends Exception {
  // probe whether Throwable#addSuppressed is available; the result is not kept
  static {
    try {
      // This throws NoSuchMethodException on runtimes that lack addSuppressed, and the empty catch
      // swallows it.
      Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
    } catch (Exception e) {
    }
  }

  private IOException lastException;

}
