package samples.common.io.aws;

import java.util.LinkedHashMap;
import java.util.Map;

final class SimpleLRUCache<K, V> extends LinkedHashMap<K, V> {
  private final int fMaxEntries;

  public SimpleLRUCache(int aMaxEntries) {
    // access order, so the least recently used entry is evicted first
    super(aMaxEntries, 0.75f, true);
    fMaxEntries = aMaxEntries;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // This check runs after each insert, so the 17th chunk in a 16-entry cache evicts the least
    // recently used one.
    return size() > fMaxEntries;
  }
}
