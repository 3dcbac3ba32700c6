/*
 * Maps each value to one shared canonical instance equal to it, with all access synchronized. Keys
 * are weak, and the value is itself a WeakReference, so an entry does not keep its own key alive.
 */
package io.mend.core.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class SynchronizedCanonifier<T>
        implements ICanonifier {
  private final WeakHashMap<T, WeakReference<T>> m_Map = new WeakHashMap<>();

  public synchronized void remove(T s) {
    if (s != null) {
      m_Map.remove(s);
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized T get(T s) {
    if (s == null) {
      return s;
    }
    // Values already marked as canonical by this same instance skip the lookup.
    if (s instanceof ICanonified canonified && this == canonified.getCanonifierOrNull()) {
      // already canonified
      return s;
    }
    // If the weak referent has already been collected, the lookup misses and a new canonical entry
    // is stored.
    WeakReference<T> val = m_Map.get(s);
    if (val != null) {
      T result = val.get();
      if (result != null) {
        return result;
      }
    }

    // Sets and maps are not stored as passed; a CanonifiedSet built from the set, or Map.copyOf of
    // the map, becomes the canonical instance.
    if (s instanceof Set<?>) {
      T copy = (T) CanonifiedSet.mk((Set<?>) s, this);
      m_Map.put(copy, new WeakReference<>(copy));
      return copy;
    } else if (s instanceof Map<?, ?>) {
      T copy = (T) Map.copyOf((Map<?, ?>) s);
      m_Map.put(copy, new WeakReference<>(copy));
      return copy;
    }

    m_Map.put(s, new WeakReference<>(s));
    if (s instanceof ICanonifiedFlagCarrier canonifiedFlagCarrier) {
      canonifiedFlagCarrier.setCanonified();
    }
    return s;
  }
}
