package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link IAnalysisValue} that wraps an {@link ArType}.
 */
public class TypeAnalysisValue implements IAnalysisValue, Serializable {

    /**
     * Changing this value breaks deserialization of values serialized under the old one.
     */
    private static final long serialVersionUID = -1331211145167867146L;

    /**
     * The type wrapped by this analysis value.
     */
    private final ArType type;

    /**
     * Cached at construction because the wrapped type is final; this relies on ArType's hash code
     * not changing after the wrap.
     */
    private final int hash;

    /**
     * Returns a {@link TypeAnalysisValue} wrapping specified {@link ArType}.
     * @param arType the type to wrap
     * @return the wrapping analysis value
     */
    public static TypeAnalysisValue of(ArType arType) {
        // A new instance is built on every call; equal inputs give equal but not identical values.
        return new TypeAnalysisValue(arType);
    }

    /**
     * Create TAVs out of the specified {@link ArType}s. The results order
     * is stabilized by sorting the input set.
     * @param types the types
     * @return set of TAVs
     */
    public static Set<TypeAnalysisValue> of(Collection<? extends ArType> types) {
        // The LinkedHashSet keeps the sorted order, so iteration is deterministic; duplicate types
        // collapse into one value.
        final LinkedHashSet<TypeAnalysisValue> result = new LinkedHashSet<>();
        // Sorting uses the natural order of ArType and will throw if an element is not Comparable.
        types.stream()
                .sorted()
                .map(TypeAnalysisValue::of)
                .forEach(result::add);
        return result;
    }

    /**
     * Gets set of {@link ArType}s out from the specified collection of TAVs.
     * The result order is stabilized by sorting types.
     * @param values the TAVs
     * @return set of types
     */
    public static Set<ArType> toTypes(Collection<TypeAnalysisValue> values) {
        final LinkedHashSet<ArType> result = new LinkedHashSet<>();
        // Types are sorted after unwrapping, so the output order does not depend on the order of
        // the input collection.
        values.stream()
                .map(TypeAnalysisValue::getType)
                .sorted()
                .forEach(result::add);
        return result;
    }



    private TypeAnalysisValue(ArType arType) {
        this.type = arType;
        // Multiplying by 101 keeps hashCode consistent with equals, since equal types give equal
        // hashes; a null type throws here.
        this.hash = 101 * this.type.hashCode();
    }

    public ArType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality depends only on the wrapped type, matching the cached hash.
        if (o instanceof TypeAnalysisValue tav) {
            return this.type.equals(tav.type);
        }
        return false;
    }

    @Override
    public String toString() {
        return this.type.toString();
    }
}
