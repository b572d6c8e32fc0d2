/*
 * Identifies one cached chunk by its source name and starting byte offset, so loaders that share a
 * cache reuse each other's chunks for the same source and offset.
 */
package samples.common.io;

import java.util.Objects;

final class CacheKey {
  private final String sourceID;
  private final long start;

  public CacheKey(String aSourceID, long aStart) {
    sourceID = aSourceID;
    start = aStart;
  }

  @Override
  public int hashCode() {
    // The offset is mixed into the string hash as a long and then cast to int, so high bits are
    // dropped; equal keys still hash equally.
    return (int) (sourceID.hashCode() + (37 * start));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    CacheKey cacheKey = (CacheKey) o;
    return start == cacheKey.start && Objects.equals(sourceID, cacheKey.sourceID);
  }

  @Override
  public String toString() {
    return "CacheKey{" +
           "sourceID='" + sourceID + '\'' +
           ", start=" + start +
           '}';
  }
}
