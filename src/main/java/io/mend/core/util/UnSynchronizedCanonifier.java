/*
 * Performs the same canonicalizing lookup as SynchronizedCanonifier, but without any locking.
 * Because WeakHashMap is not thread-safe, an instance must stay on one thread or be guarded by the
 * caller. get is generic in a subtype S, so callers keep their static type.
 */
package io.mend.core.util;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class UnSynchronizedCanonifier<T> implements ICanonifier {
    private final WeakHashMap<T, WeakReference<T>> m_Map = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public <S extends T> S get(S s) {
        if (s == null) {
            return s;
        }
        if (s instanceof ICanonified && this == ((ICanonified) s).getCanonifierOrNull()) {
            // already canonified
            return s;
        }
        // If the canonical instance has been collected, the method falls through and registers a
        // new one.
        WeakReference<T> val = m_Map.get(s);
        if (val != null) {
            T result = val.get();
            if (result != null) {
                return (S) result;
            }
        }

        if (s instanceof Set<?>) {
            S copy = (S) CanonifiedSet.mk((Set<?>) s, this);
            m_Map.put(copy, new WeakReference<>(copy));
            return copy;
        } else if (s instanceof Map<?, ?>) {
            S copy = (S) Map.copyOf((Map<?, ?>) s);
            m_Map.put(copy, new WeakReference<>(copy));
            return copy;
        }

        // Any other value becomes canonical itself, and a flag carrier is marked through
        // setCanonified.
        m_Map.put(s, new WeakReference<>(s));
        if (s instanceof ICanonifiedFlagCarrier) {
            ((ICanonifiedFlagCarrier) s).setCanonified();
        }
        return s;
    }
}
