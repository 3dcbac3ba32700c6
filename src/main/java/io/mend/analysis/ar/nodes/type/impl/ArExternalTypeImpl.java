/*
 * Models types that live outside the analysed sources, identified only by name, and interns them
 * through ExternalTypeCache so one name maps to one instance. The cache extends a type by a member
 * name, trims the result to a segment limit, translates it into AR typing and then looks it up or
 * creates it. Instances have head positions and no file. Equality and hashing use only the name,
 * so two instances with the same name are interchangeable in hash-based collections.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.FqnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ArExternalTypeImpl extends ArTypeImpl implements ArExternalType {

    private static final long serialVersionUID = -2307010402272732957L;

    /**
     * Shared placeholder created at class load; its name is used in no other way than as an
     * ordinary name, so it compares equal only to external types with that same name.
     */
    public static final ArExternalTypeImpl DUMMY_EXTERNAL_TYPE = new ArExternalTypeImpl("--dummy-external-type--");
    public static final String DUMMY_VAR_CONTROL = "control";

    /**
     * Private, so new instances come only from the dummy constant or the cache; every position is
     * set to head because an external type has no source location.
     */
    private ArExternalTypeImpl(String name) {
        this.setName(name);
        this.setArRange(ArRange.head());
        this.setStartFullExpressionPosition(ArPosition.head());
        this.setEndFullExpressionPosition(ArPosition.head());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String getFilepathOrNull() {
        return "external type";
    }

    @Override
    public String toString() {
        return "ExternalType " + this.getName();
    }

    @Override
    public int hashCode() {
        // Uses the name alone, matching equals, so types with equal names land in the same hash
        // bucket.
        return this.getName().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ArExternalTypeImpl other) {
            return this.getName().equals(other.getName());
        } else {
            return false;
        }
    }

    public static class ExternalTypeCache implements Serializable {

        private static final long serialVersionUID = -2087721303904002914L;

        /**
         * Keys are names after translation to AR typing, so two native names that translate to the
         * same string share one instance.
         */
        private final Map<String, ArExternalType> cache = new HashMap<>();
        private final Function<String, String> nativeToArTypeTranslation;
        private final int maxSegmentsInExternalType;

        /**
         * Cache for external types.
         *
         * @param nativeToArTypeTranslation Translates external type names from the native format to the AR typing.
         */
        public ExternalTypeCache(Function<String, String> nativeToArTypeTranslation,
                                 int maxSegmentsInExternalType) {
            this.nativeToArTypeTranslation = nativeToArTypeTranslation;
            this.maxSegmentsInExternalType = maxSegmentsInExternalType;
        }

        /**
         * Returns the cached external type whose name is the name of {@code et} extended by {@code member},
         * creating it if it does not exist yet.
         */
        public synchronized ArExternalType extendTypeWithMember(ArExternalType et, String member) {
            // The module-export member keeps the receiver's name unchanged; any other member is
            // appended after a dot, e.g. type a.b with member c gives a.b.c before segment
            // limiting.
            String name = member.equals("_ws_js_module_export_object_var_") ? et.getName() : et.getName() + "." + member;
            name = FqnUtils.limitToSegments(name, this.maxSegmentsInExternalType);
            return getOrCreate(name);
        }

        public synchronized ArExternalType getOrCreate(final String name) {
            final String nameInARTyping = nativeToArTypeTranslation.apply(name);
            // The translated name is both the key and the new type's name, so a created type
            // always carries the AR-typed spelling.
            return cache.computeIfAbsent(nameInARTyping, ArExternalTypeImpl::new);
        }

        public synchronized List<String> getAllValueNames() {
            // Copies the values under the cache lock before streaming, so the returned list does
            // not read the map after this method returns.
            return new ArrayList<>(cache.values()).stream().map(ArType::getName).toList();
        }

    }

}
