package io.mend.core;

import java.nio.file.Path;
import java.util.Set;

/** Symbol table DB Access
 * <br>This provides the features needed from the symbol table, so that it doesn't
 * *have* to be parsed here.<br>
 * <br>Returns null if returned set would be empty
 * */
public interface ISymbolTable {
    /**
     * Like the other lookups here, returns null instead of an empty set.
     */
    Set<String> resolveToTypeFqns(String fqnPrefix, String fqnSuffix);

    Set<String> mkFieldTypeFqns(String typeFqn, String fieldName, boolean b);

    /**
     * Returns a boolean, so the null-for-empty rule does not apply.
     */
    boolean isPresent(String fqn);

    Set<String> getDirectSuperFqns(String typeFqn);

    Set<String> getDirectSubclassFqnsForProjectTypeFqn(String typeFqn);

    Set<String> getImplicitCastTargetFqns(String typeFqn);

    Set<Path> getPaths(String typeFqn);

    Set<String> getSelfAndAllSubtypeFqns(String typeFqn);
}
