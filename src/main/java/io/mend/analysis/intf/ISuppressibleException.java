/*
 * Exposes only a message, for exceptions treated as suppressible.
 */
package io.mend.analysis.intf;

public interface ISuppressibleException {

    String getMessage();
}
