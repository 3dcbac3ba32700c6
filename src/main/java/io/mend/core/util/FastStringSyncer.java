package io.mend.core.util;

public class FastStringSyncer {

    /**
     * Returns the same object for equal strings (the canonical string instance), so code that locks
     * on it excludes all other holders of an equal key. The lock is reentrant like any monitor.
     */
    public static Object getObjectToSynchronizeOn(String key) {
        // Locking on the argument itself would not do, since equal strings can be distinct
        // objects.
        return StringCanonifier.get(key);
    }
}
