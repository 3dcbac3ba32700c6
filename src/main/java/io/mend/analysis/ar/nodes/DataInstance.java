/*
 * Identifies one piece of data for the analysis: a DataVariable (a name plus an optional owning
 * object) qualified by a scope id and a literal flag. The factories work out the scope and owner
 * from identifiers, member accesses or string literals. The scope is kept only as its id and name,
 * never as the ArType itself. Equality, hashing and ordering all use the variable, the scope id
 * and the literal flag, while the scope name is used only in toString.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.Objects;

public class DataInstance implements Serializable, Comparable<DataInstance> {

    private final DataVariable data;
    /**
     * Zero stands for no scope, and toString relies on that to leave out the scope prefix.
     */
    private final int scopeId;
    /**
     * Used only for display, so two instances with the same id but different names are still
     * equal.
     */
    private final String scopeName;
    private final boolean literal;

    public static DataInstance mkDataInstance(final String name) {
        return new DataInstance(new DataVariable(name, null), null, false);
    }

    public static DataInstance mkDataInstance(final String name, final ArType scope) {
        return new DataInstance(new DataVariable(name, null), scope, false);
    }

    public static DataInstance mkLiteralDataInstance(final String name) {
        return new DataInstance(new DataVariable(name, null), null, true);
    }

    /**
     * If the identifier sits in a class scope and the language has a this keyword, that keyword
     * becomes the owning object. For a language whose keyword is "this", identifier x in a class
     * scope gives the full name "this->x".
     */
    public static DataInstance mkDataInstanceFromIdentifier(final ArIdentifier identifier) {
        final ArType scope = identifier.getScopeOrNull();
        String object = null;
        if (scope instanceof ArClass && null != identifier.getLanguage().getThisKeywordOrNull()) {
            object = identifier.getLanguage().getThisKeywordOrNull();
        }
        return new DataInstance(new DataVariable(identifier.getName(), object), identifier.getScopeOrNull(), false);
    }

    /**
     * Only an identifier receiver supplies a scope and container. For any other node both stay
     * null, so the result is the bare member name with scope id 0.
     */
    public static DataInstance mkDataInstanceFromMember(final ArNode obj, final String memberName) {
        ArType scope = null;
        String container = null;

        if (obj instanceof ArIdentifier identifier) {
            scope = identifier.getScopeOrNull();
            if (Objects.equals(identifier.getName(), obj.getLanguage().getThisKeywordOrNull())) {
                // a member of "this" belongs to the nearest enclosing class
                while (!(scope instanceof ArClass) && scope != null) {
                    // If no enclosing class is found the loop ends with scope null, so the
                    // instance is unscoped.
                    scope = scope.getContainingType();
                }
            }
            container = identifier.getName();
        }

        return new DataInstance(new DataVariable(memberName, container), scope, false);
    }

    public static DataInstance mkDataInstanceFromStringLiteral(final ArStringLiteral literal) {
       // The literal flag keeps this distinct from a variable with the same text, because equals
       // compares the flag.
       return mkLiteralDataInstance(literal.getValue());
    }

    private DataInstance(DataVariable data, ArType scope, boolean literal) {
        this.data = data;
        this.scopeId = scope == null ? 0 : scope.getId();
        this.scopeName = scope == null ? null : scope.getName();
        this.literal = literal;
    }

    public int getScopeId() {
        return scopeId;
    }

    public DataVariable getData() {
        return data;
    }

    public String getName() {
        return data.name();
    }

    public boolean isLiteral() {
        return literal;
    }

    public String getFullName() {
        return data.toString();
    }

    @Override
    public String toString() {
        // For example, a scope named Foo with data "this->x" prints "Foo:this->x".
        return scopeId == 0 ? data.toString() : scopeName + ":" + data.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof DataInstance other) {
            return Objects.equals(data, other.data)
                    && Objects.equals(scopeId, other.scopeId)
                    && literal == other.literal;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, so equal instances get equal
        // hashes.
        return Objects.hashCode(data) * 41 + 53 * Objects.hashCode(literal) + Objects.hashCode(scopeId);
    }

    @Override
    public int compareTo(final DataInstance o) {
        // Orders by "object->name" text first, then scope id, then the literal flag, so the
        // literal flag also separates instances as equals does.
        final int cmp = getFullName().compareTo(o.getFullName());
        if (cmp != 0) {
            return cmp;
        }
        final int scopeCmp = scopeId - o.scopeId;
        if (scopeCmp != 0) {
            return scopeCmp;
        }
        // Boolean.compare puts non-literal instances before literal ones when everything else
        // ties.
        return Boolean.compare(literal, o.literal);
    }
}
