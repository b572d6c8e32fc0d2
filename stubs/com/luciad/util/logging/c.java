// Stand-in for the host library's logger factory (the host library is not to be had).
package com.luciad.util.logging;

public final class c {
  private c() {
  }

  public static a getLogger(Class<?> aClass) {
    return new a(java.util.logging.Logger.getLogger(aClass.getName()));
  }
}
