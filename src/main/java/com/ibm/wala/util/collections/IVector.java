package com.ibm.wala.util.collections;

import org.jspecify.annotations.Nullable;

/**
 * An expandable vector of objects
 */
public interface IVector<T> extends Iterable<T> {

  /**
   * Get the ith element of the vector
   */
  T get(int i);

  /**
   * Set the ith element of the vector
   */
  void set(int i, @Nullable T element);

  /**
   * No contract is given beyond the name; callers should not rely on any output or side effect.
   */
  void performVerboseAction();

  /**
   * Gets the maximum index of the vector.
   */
  int getMaxIndex();

}
