// Stand-in for the host library's input stream factory service type (the host library is not to be had).
package com.luciad.io;

import java.io.IOException;
import java.io.InputStream;

public interface ILcdInputStreamFactory {
  InputStream createInputStream(String aSource) throws IOException;

  boolean canCreateInputStream(String aSource);
}
