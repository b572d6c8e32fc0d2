// Stand-in for the host library's service annotation (the host library is not to be had).
package com.luciad.util.f;

/**
 * Marks a class as an implementation of a service.
 */
public @interface a {
  /**
   * @return the service type that the annotated class is registered for
   */
  Class<?> eGq();
}
