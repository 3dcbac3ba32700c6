package io.mend.core.util;

/**
 * Something that hands out one canonical instance per equal value; canonified objects remember it
 * (see ICanonified), and it is only ever compared by identity.
 */
public interface ICanonifier {
}
