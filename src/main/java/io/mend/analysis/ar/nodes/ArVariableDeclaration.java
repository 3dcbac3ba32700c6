/*
 * Holds one scope variable's name, an int of flags, optional literal text and an optional sorted
 * set of type FQNs, and can be serialized.
 */
package io.mend.analysis.ar.nodes;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class ArVariableDeclaration implements Serializable {

    private static final long serialVersionUID = 7993483881779798423L;

    private final String variableName;

    private int flags;

    private final String literalValueTextOrNull;

    private TreeSet<String> typeFqnsOrNull;

    public ArVariableDeclaration(String variableName, int flags, Set<String> typeFqnsOrNull,
            String literalValueTextOrNull) {
        this.variableName = variableName;
        this.flags = flags;
        // Copies the set into a new TreeSet, so later changes to the caller's set do not show here
        // and the names stay sorted; null means no known types.
        this.typeFqnsOrNull = null == typeFqnsOrNull ? null : new TreeSet<>(typeFqnsOrNull);
        this.literalValueTextOrNull = literalValueTextOrNull;
    }

    public String getVariableName() {
        return variableName;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the internal set itself, so changes a caller makes to it change this declaration.
     */
    public TreeSet<String> getTypeFqnsOrNull() {
        return typeFqnsOrNull;
    }

    public void setTypeFqnsOrNull(Set<String> typeFqnsOrNull) {
        this.typeFqnsOrNull = null == typeFqnsOrNull ? null : new TreeSet<>(typeFqnsOrNull);
    }

    public String getLiteralValueTextOrNull() {
        return literalValueTextOrNull;
    }

}
