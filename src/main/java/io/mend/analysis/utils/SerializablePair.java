/*
 * Immutable pair that is serializable because both of its components are Serializable.
 */
package io.mend.analysis.utils;

import java.io.Serializable;

public record SerializablePair<T1 extends Serializable, T2 extends Serializable>(T1 first, T2 second) implements Serializable {}
