/*
 * Holds one C# symbol: its prefixed name, parent FQN, a flags bit set as built by
 * CsAstNodeUtil.mkDeclarationFlags, its type FQNs and one type FQN set per parameter.
 */
package io.mend.analysis.csharp.core;

import java.util.List;
import java.util.Set;

public record CsSymtabEntry(
        String prefixedName,
        String parentFqn,
        int flags,
        Set<String> typeFqns,
        List<Set</*typeFqn*/String>> parameterTypeFqns
) {

    public boolean isStatic() {
        return 0 != (flags & 1);
    }

    public boolean isExtensionMethod() {
        return 0 != (flags & 4);
    }

}
