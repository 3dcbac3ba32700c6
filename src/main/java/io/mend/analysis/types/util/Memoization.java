package io.mend.analysis.types.util;

import java.util.function.Supplier;

/**
 * Memoization of expensive procedure calls.
 *
 * @param <V> the type of the result value.
 */
public class Memoization<V> {

  /**
   * get is synchronized, so the supplier runs at most once even with concurrent callers.
   */
  private final Supplier<V> supplier;
  private V value;
  /**
   * A separate flag is kept so a null result is also cached instead of recomputed.
   */
  private boolean initialized;

  /**
   * Construct a memoized procedure call.
   *
   * @param supplier the procedure to call, wrapped in a supplier.
   */
  public Memoization(Supplier<V> supplier) {
    super();
    this.supplier = supplier;
    this.value = null;
    this.initialized = false;
  }

  /**
   * Get the value. If the value has not been computed yet, run the argument procedure.
   *
   * @return the value.
   */
  public synchronized V get() {
    if (!initialized) {
      value = supplier.get();
      initialized = true;
    }
    return value;
  }
}
