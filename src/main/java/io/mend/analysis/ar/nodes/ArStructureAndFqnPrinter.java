/*
 * Renders a text outline of analysis files and the types declared in them. getStructure walks each
 * file depth-first through addArType. For each type, addArType prints a header line, then its
 * scope entries, then its superclass expressions if it is a class, and last its nested
 * declarations. The indentation, the visited set and the output builder are instance state shared
 * by the whole walk and kept between calls, so a reused instance appends to its earlier text and
 * skips types it already printed.
 */
package io.mend.analysis.ar.nodes;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArStructureAndFqnPrinter {

    private static final int INDENTATION_STEP = 2;

    private int indentation;
    private Set<ArType> visited = new HashSet<>();

    private final StringBuilder builder = new StringBuilder();

    /**
     * Wraps the file in a one-element list; List.of throws on a null file.
     */
    public String getStructure(ArFile arFile) {
        return getStructure(List.of(arFile));
    }

    public String getStructure(List<ArFile> arFiles) {

        for (ArFile arFile : arFiles) {
            // Reset for each file so every top-level file starts two spaces in, whatever depth the
            // previous walk ended at.
            indentation = INDENTATION_STEP;
            addArType(arFile);
        }

        return builder.toString();
    }

    private void addArType(ArType arType) {

        // Set.add returns false for a type already printed, which stops a repeated or cyclic
        // declaration from being printed or recursed into again.
        if (!visited.add(arType)) {
            log.warn("{} was still visited: {}", arType.getClass().getName(), arType.getName());
            return;
        }

        String typeFqn = arType.getTypeFqnOrNullOrEmpty();

        // Produces a header such as "[12] <runtime class name>: Foo | fqn: <unknown>" when the FQN
        // is null or empty.
        appendLine(String.format(
                "[%d] %s: %s | fqn: %s",
                arType.getId(),
                arType.getClass().getName(),
                arType.getName(),
                Strings.isNullOrEmpty(typeFqn) ? "<unknown>" : typeFqn
        ));

        // Children print one step deeper and the step is undone after the nested declarations, so
        // a file at 2 spaces shows its entries at 4 and a nested type's entries at 6.
        indentation += INDENTATION_STEP;
        addScopeVariables(arType);

        if (arType instanceof ArClass) {
            addSuperTypes((ArClass) arType);
        }

        visitDeclarations(arType);
        indentation -= INDENTATION_STEP;
    }

    private void addScopeVariables(ArType arType) {
        // Copied into a TreeMap so entries print sorted by name, whatever the order of the scope
        // map.
        TreeMap<String, ArVariableDeclaration> scope = new TreeMap<>(arType.getScope());

        for (Map.Entry<String, ArVariableDeclaration> entry : scope.entrySet()) {
            appendLine(String.format(
                    "Scope entry: %s | Fqns: %s",
                    entry.getKey(),
                    getFqns(entry.getValue())
            ));
        }
    }

    private void addSuperTypes(ArClass arClass) {
        ArrayList<ArNode> superClassExprs = new ArrayList<>(arClass.getSuperClassExpressions());
        // Sorted by id so the output does not depend on the order of the source collection.
        superClassExprs.sort(Comparator.comparingInt(ArBase::getId));

        for (ArNode superClassExpr : superClassExprs) {
            if (superClassExpr instanceof ArIdentifier) {
                ArIdentifier arIdent = (ArIdentifier) superClassExpr;
                appendLine(String.format(
                        "Super class expression: %s",
                        arIdent.getName()
                ));
            } else {
                appendLine(String.format(
                        "Super class expression of type: %s",
                        superClassExpr.getClass().getName()
                ));
            }
        }
    }

    private void visitDeclarations(ArType arType) {
        ArrayList<ArType> declarations = new ArrayList<>(arType.getDeclarations());
        declarations.sort(Comparator.comparingInt(ArBase::getId));

        for (ArType decl : declarations) {
            // A blank line separates each nested type's block.
            appendLine("");
            addArType(decl);
        }
    }

    /**
     * Returns a placeholder when there is no declaration or no FQN, and otherwise the sorted names
     * joined with ", ".
     */
    private String getFqns(ArVariableDeclaration decl) {
        if (null == decl) {
            return "no variable declaration for scope entry";
        }

        TreeSet<String> typeFqns = decl.getTypeFqnsOrNull();
        if (null == typeFqns || typeFqns.isEmpty()) {
            return "no type fqn";
        }

        return String.join(", ", typeFqns);
    }

    private void appendLine(String line) {
        // Math.max keeps the count non-negative, because Guava's Strings.repeat rejects a negative
        // count.
        builder.append(Strings.repeat(" ", Math.max(0, indentation)));
        builder.append(line).append("\n");
    }
}
