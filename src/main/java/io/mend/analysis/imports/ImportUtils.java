/*
 * Finds the named variables that an import's result flows into by walking forward from the import
 * node through a single chain of assignments. It tracks temporary names, starting with the
 * import's own result, and records each non-temporary target together with the member name it
 * read. The record pairs those two and sorts by identifier first, then by name.
 */
package io.mend.analysis.imports;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Class with common import related methods.
 *
 */
public class ImportUtils
{

    /**
     * Returns an empty set when the import has no result identifier. Each step needs exactly one
     * successor that assigns a member of a tracked name to an identifier; anything else ends the
     * walk. For example, with import result tmp1, then tmp2 = tmp1.a and x = tmp2.b, x is recorded
     * with b, provided tmp2 counts as a temp variable name.
     */
    public static Set<IdentifierWithImportedName> getImportIdentifiersOrNull(ArImport importNode)
    {
        var importNodeIdentifier = importNode.getIdentifierForResultOrNull();
        if (importNodeIdentifier == null) {
            return Set.of();
        }

        // Traverse the tmp assignments until the actual final variables are found,
        // and add them to the resulting set of identifiers.

        ArNode currentNode = importNode;

        final var result = new HashSet<IdentifierWithImportedName>();

        final var tmpImports = new HashSet<String>();

        // If the result name is not a temp name, nothing is tracked, so the first member-object
        // check stops the walk and the set stays empty.
        if (ArType.isTempName(importNodeIdentifier.getName())) {
            tmpImports.add(importNodeIdentifier.getName());
        }

        while (true) {

            var possibleSelectorField = currentNode.getSuccessors();

            if (1 != possibleSelectorField.size()) {
                break;
            }

            final var successor = currentNode.getAnySuccessor();

            if (!(successor instanceof ArAssignment a)) {
                break;
            }

            if (!(a.getLhs() instanceof ArIdentifier lhsId)) {
                break;
            }

            if (!(a.getRhs() instanceof final ArMemberExpression me)) {
                break;
            }

            if (!(me.getObject() instanceof final ArIdentifier objectId)) {
                break;
            }

            if (!tmpImports.contains(objectId.getName())) {
                break;
            }

            if (ArType.isTempVarName(lhsId.getName())) {
                tmpImports.add(lhsId.getName());
            } else {
                result.add(new IdentifierWithImportedName(lhsId, me.getMember()));
            }

            currentNode = a; // move forward

        }

        return result;
    }

    public record IdentifierWithImportedName(
            ArIdentifier identifier,
            String name
    ) implements Comparable<IdentifierWithImportedName>, Serializable {
        @Override
        public int compareTo(IdentifierWithImportedName o)
        {
            var cmp = identifier.compareTo(o.identifier);
            if (cmp == 0) {
                cmp = name.compareTo(o.name);
            }
            return cmp;
        }
    }
}
