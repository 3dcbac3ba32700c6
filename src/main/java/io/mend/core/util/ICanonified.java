package io.mend.core.util;

/**
 * An object made canonical relative to a canonifier.
 */
public interface ICanonified {

    /**
     * @return the canonifier this object was made canonical by, or null if unknown (e.g. after
     * deserialization).
     */
    ICanonifier getCanonifierOrNull();
}
