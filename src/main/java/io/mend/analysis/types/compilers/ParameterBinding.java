/*
 * Immutable pairing of a method, one of its parameter names and the values bound to it.
 */
package io.mend.analysis.types.compilers;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;

public record ParameterBinding<V>(ArType method, String param, Set<V> values) {}
