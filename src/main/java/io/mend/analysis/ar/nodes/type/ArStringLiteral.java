/*
 * String-valued literal node that also reports whether it is a regex.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArStringLiteral extends ArLiteral<String> {
    boolean isRegex();
}
