/*
 * Fills in the names in scope for a type and then, in preorder, for each nested declaration, using
 * a pluggable visitor. The default visitor adds method parameters, varargs and kwargs, plus names
 * assigned by a type's own non-type statements. Instance methods skip names their containing type
 * already reports in scope. The dotnet variant adds only the names of directly contained types,
 * and the last variant leaves scopes untouched. Preorder matters because the instance-method check
 * reads the containing type's scope, which is set before its nested declarations are visited.
 */
package io.mend.analysis.ar.parser.astSetters;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ScopeSetter {

    private final TypeScopeSettingVisitor visitor;

    public ScopeSetter(final TypeScopeSettingVisitor typeScopeSettingVisitor) {
        visitor = typeScopeSettingVisitor;
    }

    public void set(final ArType t) {
        t.accept(visitor, null);
        for (final var d : t.getDeclarations()) {
            set(d);
        }
    }

    /**
     * Adds to the scope of a type the names assigned by its own (non-type) statements and, for methods, the
     * parameter, varargs and kwargs names.
     */
    public static class TypeScopeSettingVisitor extends ArVisitor<Void, Void> {

        @Override
        public Void visit(final ArFile f, final Void data) {
            setScope(f);
            return null;
        }

        @Override
        public Void visit(final ArClass arClass, final Void data) {
            setScope(arClass);
            return null;
        }

        @Override
        public Void visit(final ArMethod method, final Void data) {
            // Parameter names go in first, so they are in scope before assigned names are added.
            // Subclasses that only override setScope still get them.
            method.getParametersWithXArgs().forEach(method::addNameToScope);
            final String varArgs = method.getVarargsOrNull();
            if (null != varArgs) {
                method.addNameToScope(varArgs);
            }
            final String kwArgs = method.getKwargsOrNull();
            if (null != kwArgs) {
                method.addNameToScope(kwArgs);
            }
            setScope(method);
            return null;
        }

        @Override
        public Void visit(final ArLiteral<?> literal, final Void data) {
            // Literals and empty types get no scope entries.
            return null;
        }

        @Override
        public Void visit(final ArEmptyType node, final Void data) {
            return null;
        }

        /**
         * set the scope of the type.
         *
         * @param type to set the scope for.
         */
        protected void setScope(final ArType type) {
            getAssignedIdentifierNames(type)
                    .forEach(identName -> {
                        // A non-static method does not take an assigned name when its container
                        // already reports it in scope, so assigning x there updates the outer x
                        // rather than creating a local. A static method adds it either way.
                        if (type instanceof ArMethod m) {
                            if (!m.isStatic() && m.getContainingType().isInScope(identName, type)) {
                                return;
                            }
                        }
                        type.addNameToScope(identName);
                    });
        }

        protected Set<String> getDirectSubtypesNames(final ArType type) {
            return type
                    .getDirectlyContainedArTypes()
                    .stream()
                    .map(ArType::getName)
                    .collect(Collectors.toSet());
        }

        /**
         * Names are returned once per assignment, so a name assigned twice is passed to
         * addNameToScope twice.
         */
        protected List<String> getAssignedIdentifierNames(final ArType type) {
            return getFlatArNodes(type)
                    .stream()
                    .flatMap(node -> {
                        if (node instanceof ArAssignment assignment) {
                            final ArNode lhs = assignment.getLhs();
                            if (lhs instanceof ArIdentifier identifier) {
                                return Stream.of(identifier.getName());
                            }
                        }
                        return Stream.of();
                    })
                    .toList();
        }

        /**
         * Only the type's direct statements are kept, and nested types are excluded, so their
         * assignments stay in their own scope.
         */
        private List<ArNode> getFlatArNodes(final ArType type) {
            final List<ArNode> nodes = new ArrayList<>();
            type.getStatements().stream().filter(n -> !(n instanceof ArType)).forEach(nodes::add);
            return nodes;
        }
    }

    public static class DotnetScopeSettingVisitor extends ScopeSetter.TypeScopeSettingVisitor {

        /**
         * Replaces assignment-based scoping: only nested type names are added, while method
         * parameters still come from visit(ArMethod).
         */
        @Override
        protected void setScope(final ArType type) {
            getDirectSubtypesNames(type).forEach(type::addNameToScope);
        }
    }

    /**
     * Every visit returns at once, so set only walks the declaration tree.
     */
    public static class DoNothingBecauseScopesAreSetDuringArGenerationScopeSettingsVisitor
            extends TypeScopeSettingVisitor {

        @Override
        public Void visit(final ArFile f, final Void data) {
            return null;
        }

        @Override
        public Void visit(final ArClass arClass, final Void data) {
            return null;
        }

        @Override
        public Void visit(final ArMethod method, final Void data) {
            return null;
        }

        @Override
        public Void visit(final ArLiteral<?> literal, final Void data) {
            return null;
        }

        @Override
        public Void visit(final ArEmptyType node, final Void data) {
            return null;
        }
    }
}
