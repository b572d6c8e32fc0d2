// Stand-in for the host library's logger (the host library is not to be had); it writes through java.util.logging.
package com.luciad.util.logging;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class a {
  private final Logger fLogger;

  a(Logger aLogger) {
    fLogger = aLogger;
  }

  /**
   * Logs at the finest level.
   */
  public void e(Supplier<String> aMessage) {
    fLogger.log(Level.FINEST, aMessage);
  }

  /**
   * Logs at the fine level.
   */
  public void a(Supplier<String> aMessage) {
    fLogger.log(Level.FINE, aMessage);
  }

  public boolean isDebugEnabled() {
    return fLogger.isLoggable(Level.FINE);
  }

  public void debug(String aMessage) {
    fLogger.fine(aMessage);
  }
}
