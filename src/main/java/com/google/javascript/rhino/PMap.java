package com.google.javascript.rhino;

import com.google.javascript.jscomp.jarjar.com.google.errorprone.annotations.CheckReturnValue;

import java.util.function.BiPredicate;

import org.jspecify.nullness.Nullable;

/**
 * A persistent map.
 *
 * @param <V> the Value-type in the map
 * @param <K> the Key-type in the map
 */
public interface PMap<K, V> {

  /**
   * Returns true if the map is empty
   *
   * @return true if the map is empty
   */
  @CheckReturnValue
  boolean isEmpty();

  /**
   * Returns an iterable over all values in this map.
   */
  @CheckReturnValue
  Iterable<V> values();

  /**
   * Returns an iterable over all keys in this map.
   */
  @CheckReturnValue
  Iterable<K> keys();

  /**
   * Returns null when the key has no binding; a null result cannot tell a missing key from a null
   * value.
   */
  @Nullable
  V get(K key);

  /**
   * Returns a new map with the given property added. If the key was already present in this map,
   * the value will be replaced.
   *
   * @param key the key of the "added" property
   * @param value the value of the "added" property
   * @return a new map containing that property
   */
  @CheckReturnValue
  PMap<K, V> plus(K key, V value);

  /**
   * Returns a new map with the given property removed. If the key was not present in this map,
   * nothing happens.
   *
   * @param key the key of the property
   * @return a new map, without that property
   */
  @CheckReturnValue
  PMap<K, V> minus(K key);

  /**
   * Merges two maps. If both maps contain the same key, the {@code merge} function will
   * determine what should be put in the final map. This function is delegated the task of combining
   * the original values that the two keys were bound to.
   *
   * @param other the map to merge with
   * @param merge the function to reconcile the two maps
   * @return a new map, containing all the elements inside of {@code this} and {@code other}
   */
  @CheckReturnValue
  PMap<K, V> reconcile(PMap<K, V> other, Reconciler<K, V> merge);

  /**
   * Strict version of .equals(). "equality" between maps only holds for when all key-to-value
   * bindings are equal, no more no less.
   *
   * @param other the Object to check for equality with
   * @param valueEquivalence function to test two values for equality
   * @return whether the maps contain the same keys bound to the same values, false otherwise
   */
  @CheckReturnValue
  boolean equivalent(PMap<K, V> other, BiPredicate<V, V> valueEquivalence);

  /**
   * Callback for reconcile; for a key present in only one map, the other argument is null, so
   * implementations must accept a null on either side.
   */
  @FunctionalInterface
  interface Reconciler<K, V> {
    /**
     * Resolve bindings for a key from two maps that are being merged.
     *
     * @param key A key defined in at least one of {@code one} or {@code two}.
     * @param one The value defined in the first map for the key or {@code null}.
     * @param two The value defined in the second map for the key or {@code null}.
     * @return the merged value
     */
    V merge(K key, @Nullable V one, @Nullable V two);
  }
}
