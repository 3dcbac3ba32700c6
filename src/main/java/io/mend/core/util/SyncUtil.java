package io.mend.core.util;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncUtil {
	
	/**
	 * Calculates a map entry for a given key in a synchronized map. In contrast to
	 * ComputeIfAbsent() this doesn't lock the map for the duration of the
	 * calculation (so all other operations on the map can proceed while the value
	 * is computed.)
	 */
	public static <K, V> V computeMapComponent(K key,
			Map<K, V> mapNeedingSyncAccess,
			Supplier<V> supplier) {
		V result = null;
		// find out whether we need to compute the value
		synchronized(mapNeedingSyncAccess) {
			V current = mapNeedingSyncAccess.get(key);
			// if there is already a value there, we'll return that
			if (null != current)
				return current;
			// otherwise we will need to compute
			// but only if there isn't another thread already doing so:
			if (mapNeedingSyncAccess.containsKey(key)) {
				// A key mapped to null marks a computation in progress by another thread; wait
				// until it is replaced by a value or removed.
				while (true) {
					try {
						// The timed wait re-checks the map every second even if a notifyAll is
						// missed.
						mapNeedingSyncAccess.wait(1000);
						current = mapNeedingSyncAccess.get(key);
						if (null != current)
							return current;
						// The other computation failed and removed its marker, so this thread
						// claims the key by putting null itself.
						if (!mapNeedingSyncAccess.containsKey(key)) {
							// now we have the ball again and can compute our own value!
							mapNeedingSyncAccess.put(key, null);
							break;
						}
					} catch (InterruptedException e) {
						// Interruption is logged and the loop keeps waiting; the interrupt status
						// is not restored.
						log.warn("Unexpectedly interrupted", e);
					}
				}
			} else {
				mapNeedingSyncAccess.put(key, null);
			}
		}
		// if we're here, we're the only ones computing this value, so we can
		// just do that and put it back in
		try {
			// A null result is treated like a failure, so the marker is removed instead of stored.
			result = Objects.requireNonNull(supplier.get());
		}
		catch (Exception e) {
			log.warn("Unexpected exception while computing value for key {}", key, e);
		}
		finally {
			synchronized(mapNeedingSyncAccess) {
				// Removing on failure lets a waiting thread take over; storing wakes waiters with
				// the value. The caller then gets null back.
				if (null == result)
					mapNeedingSyncAccess.remove(key);
				else
					mapNeedingSyncAccess.put(key, result);
				// we also need to tell everyone about our achievement
				mapNeedingSyncAccess.notifyAll();
			}
		}
		// now we can return
		return result;
	}

}
