/*
 * Renders a tree of analysis nodes as indented, human-readable text. ArPrinter only holds the
 * print options, and each print call builds a new ArPrintVisitor that walks the tree through the
 * nodes' accept methods and appends to its own StringBuilder. The Integer argument of each visit
 * is the number of leading spaces for that node. Nested expressions are visited with zero so they
 * stay on the caller's line. Types print a header line, and their declarations and statements are
 * expanded only for the root node or when subtype printing is enabled.
 */
package io.mend.analysis.ar.nodes;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;
import java.util.List;

/**
 * Holds only immutable options, so one instance can print any number of trees; output state lives
 * in the per-call visitor.
 */
class ArPrinter implements Serializable {

    private static final long serialVersionUID = -1434603724202051945L;

    private static final String IDENT_CHARACTER = " ";

    private static final String LIST_SEPARATOR = ",";

    private final int indentationStep;

    /**
     * When false, only the root type expands its declarations and statements, and nested files,
     * classes and methods print just their header line.
     */
    private final boolean shouldPrintSubtypes;

    /**
     * Affects ArImport only; ArImportAll always prints its imported path.
     */
    private final boolean shouldPrintImportPath;

    /**
     * Defaults to printing import paths.
     */
    public ArPrinter(final int indentationStep, final boolean shouldPrintSubtypes) {
        this(indentationStep, shouldPrintSubtypes, true);
    }

    public ArPrinter(final int indentationStep, final boolean shouldPrintSubtypes, final boolean shouldPrintImportPath) {
        this.indentationStep = indentationStep;
        this.shouldPrintSubtypes = shouldPrintSubtypes;
        this.shouldPrintImportPath = shouldPrintImportPath;
    }

    /**
     * The node is passed as the root so shouldPrintType can always expand it, and printing starts
     * at zero indentation.
     */
    String print(final ArNode node) {
        final ArPrintVisitor visitor = new ArPrintVisitor(indentationStep, shouldPrintSubtypes, shouldPrintImportPath, node);
        node.accept(visitor, 0);
        return visitor.getCode();
    }

    private static class ArPrintVisitor extends ArVisitor<Void, Integer> {

        private final int indentationStep;

        private final boolean shouldPrintSubtypes;

        private final boolean shouldPrintImportPath;

        /**
         * Compared by reference in shouldPrintType, so an equal but distinct node does not count
         * as the root.
         */
        private final ArNode root;

        /**
         * Owned by this visitor alone and returned whole by getCode once the walk ends.
         */
        private final StringBuilder sb = new StringBuilder();

        ArPrintVisitor(final int indentationStep, final boolean shouldPrintSubtypes, final boolean shouldPrintImportPath, final ArNode root) {
            this.indentationStep = indentationStep;
            this.shouldPrintSubtypes = shouldPrintSubtypes;
            this.root = root;
            this.shouldPrintImportPath = shouldPrintImportPath;
        }

        private String getCode() {
            return sb.toString();
        }

        private void appendLine(final String content) {
            sb.append(content);
            appendLineSeparator();
        }

        private void appendLineSeparator() {
            sb.append(System.lineSeparator());
        }

        private void appendIndentation(final int indentation) {
            sb.append(getIndentationString(indentation));
        }

        private String getIndentationString(final int indentation) {
            // Negative indentation is clamped to zero because Guava's Strings.repeat rejects a
            // negative count; for example -3 yields an empty string.
            return Strings.repeat(IDENT_CHARACTER, Math.max(0, indentation));
        }

        @Override
        public Void visit(final ArObjectInitializer objectInitializer, final Integer indentation) {
            // Properties go one per line at indentation + 1, one space deeper whatever
            // indentationStep is. The closing brace gets no indentation and no trailing line
            // separator.
            appendIndentation(indentation);
            sb.append("{").append(System.lineSeparator());
            Integer newIndent = indentation + 1;
            objectInitializer.getProperties().forEach((key, value) -> {
                appendIndentation(newIndent);
                key.accept(this, newIndent);
                sb.append(":");
                value.accept(this, newIndent);
                sb.append(System.lineSeparator());
            });
            sb.append("}");
            return null;
        }

        @Override
        public Void visit(final ArFile file, final Integer indentation) {
            appendIndentation(indentation);
            appendLine(String.format("File %s", file.getFilepath()));
            // The header line is always written; the body follows only for the root or when
            // subtypes are enabled.
            if (shouldPrintType(file)) {
                printTypeComposites(file, indentation);
            }
            return null;
        }

        private boolean shouldPrintType(final ArType type) {
            return type == root || shouldPrintSubtypes;
        }

        private void printTypeComposites(final ArType type, final Integer indentation) {
            // Declarations come first, then statements, each at indentation + indentationStep and
            // each ended by its own line separator.
            final int nextIdent = indentation + indentationStep;
            printList(type.getDeclarations(), nextIdent);
            type.getStatements().forEach(node -> {
                node.accept(this, nextIdent);
                appendLineSeparator();
            });
        }

        private void printList(final List<? extends ArNode> list, final int indentation) {
            list.forEach(node -> {
                node.accept(this, indentation);
                appendLineSeparator();
            });
        }

        @Override
        public Void visit(final ArAssignment assignment, final Integer indentation) {
            appendIndentation(indentation);
            // Both sides are visited with zero indentation so the assignment stays on one line.
            assignment.getLhs().accept(this, 0);
            // A copy-properties assignment is marked with "=copy" to tell it apart from a plain
            // assignment.
            if (assignment instanceof ArAssignmentCopyProperties) {
                sb.append(" =copy ");
            } else {
                sb.append(" = ");
            }
            assignment.getRhs().accept(this, 0);
            return null;
        }

        @Override
        public Void visit(final ArIdentifier identifier, final Integer indentation) {
            appendIndentation(indentation);
            sb.append(identifier.getName());
            return null;
        }

        @Override
        public Void visit(final ArLiteral<?> literal, final Integer indentation) {
            appendIndentation(indentation);
            // String literals are wrapped in double quotes, with the value appended as is and no
            // escaping; other literals print their value bare.
            if (literal instanceof ArStringLiteral) {
                sb.append("\"").append(literal.getValue()).append("\"");
            } else {
                sb.append(literal.getValue());
            }
            return null;
        }

        @Override
        public Void visit(final ArExitNode exitNode, final Integer indentation) {
            appendIndentation(indentation);
            // The containing type is appended through StringBuilder's Object overload, so a null
            // type prints as "null".
            sb.append("ExitNode of ").append(exitNode.getContainingType());
            return null;
        }

        @Override
        public Void visit(final ArExternalType externalType, final Integer indentation) {
            appendIndentation(indentation);
            sb.append("ExternalType(\"name = ").append(externalType.getName()).append("\")");
            return null;
        }

        @Override
        public Void visit(final ArEntryNode entryNode, final Integer indentation) {
            appendIndentation(indentation);
            sb.append("EntryNode of ").append(entryNode.getContainingType());
            return null;
        }

        @Override
        public Void visit(final ArMethod method, final Integer indentation) {
            appendIndentation(indentation);
            // Parameter names, including those returned by getParametersWithXArgs, are joined with
            // a comma and a space.
            final String parameters = String.join(", ", method.getParametersWithXArgs().toArray(new String[0]));
            appendLine(String.format("function %s (%s)", method.getName(), parameters));
            if (shouldPrintType(method)) {
                // The body gets 4 extra spaces here and printTypeComposites then adds
                // indentationStep, so with a step of 2 a method at 0 has its statements at 6.
                printTypeComposites(method, indentation + 4);
            }
            return null;
        }

        @Override
        public Void visit(final ArClass arClass, final Integer indentation) {
            appendIndentation(indentation);
            // Superclass expressions always appear in parentheses, so a class with none prints as
            // "Class A extends ()".
            sb.append(String.format("Class %s extends ", arClass.getName()));
            appendSuperClassExpressions(arClass);
            appendLineSeparator();
            if (shouldPrintType(arClass)) {
                printTypeComposites(arClass, indentation);
            }
            return null;
        }

        @Override
        public Void visit(final ArImport importNode, final Integer indentation) {
            appendIndentation(indentation);
            // Prefixes "name <- " when the import binds its result to an identifier, and nothing
            // otherwise.
            sb.append(mkTxtForResultIdentifier(importNode.getIdentifierForResultOrNull()));
            if (shouldPrintImportPath) {
                sb.append(String.format("Import(%s)[%s]",
                        importNode.getName(),
                        importNode.getImportedFilepathOrNull()));
            } else {
                sb.append(String.format("Import(%s)", importNode.getName()));
            }
            return null;
        }

        @Override
        public Void visit(final ArMethodInvocation methodInvocation, final Integer indentation) {
            appendIndentation(indentation);
            sb.append(mkTxtForResultIdentifier(methodInvocation.getIdentifierForResultOrNull()));
            // The method name is appended after a dot only when present, so a direct call on the
            // target prints as "f(a)" rather than "f.name(a)".
            methodInvocation.getTarget().accept(this, 0);
            final String methodNameOrNull = methodInvocation.getMethodNameOrNull();
            if (null != methodNameOrNull) {
                sb.append(".");
                sb.append(methodNameOrNull);
            }
            appendArguments(methodInvocation);
            return null;
        }

        private void appendArguments(final ArMethodInvocation methodInvocation) {
            sb.append("(");
            final List<ArNode> arguments = methodInvocation.getArguments();
            if (!arguments.isEmpty()) {
                // Names pair with the last arguments: with arguments [a, b, c] and names [k],
                // firstNamedArgumentIdx is 2 and the output is "(a, b, k = c)". With more names
                // than arguments the index clamps to 0 and the leading names are used, so two
                // arguments with names [x, y, z] print "(x = a, y = b)".
                final List<String> paramNames = methodInvocation.getNamedParameters();
                // named parameters belong to the trailing arguments
                int firstNamedArgumentIdx = Math.max(0, arguments.size() - paramNames.size());
                ArNode first = arguments.get(0);
                // The first argument is named only when every argument is named, that is when the
                // index is 0.
                if (0 >= firstNamedArgumentIdx) {
                    sb.append(paramNames.get(0));
                    sb.append(" = ");
                }
                first.accept(this, 0);
                // Starting at 1 keeps the separator between elements only, with none before the
                // first or after the last.
                for (int i = 1; i < arguments.size(); i++) {
                    sb.append(LIST_SEPARATOR).append(" ");
                    // i - firstNamedArgumentIdx maps argument positions onto the name list,
                    // starting from name 0.
                    if (i >= firstNamedArgumentIdx) {
                        sb.append(paramNames.get(i - firstNamedArgumentIdx));
                        sb.append(" = ");
                    }
                    arguments.get(i).accept(this, 0);
                }
            }
            sb.append(")");
        }

        private void appendSuperClassExpressions(final ArClass arClass) {
            sb.append("(");
            final List<ArNode> expressions = arClass.getSuperClassExpressions();
            // Uses the same separator scheme as the arguments, but without names.
            if (!expressions.isEmpty()) {
                ArNode first = expressions.get(0);
                first.accept(this, 0);
                for (int i = 1; i < expressions.size(); i++) {
                    sb.append(LIST_SEPARATOR).append(" ");
                    expressions.get(i).accept(this, 0);
                }
            }
            sb.append(")");
        }

        @Override
        public Void visit(final ArReturn returnNode, final Integer indentation) {
            appendIndentation(indentation);
            sb.append("return ");
            // The returned expression is visited with zero indentation so it follows "return " on
            // the same line.
            returnNode.getExpression().accept(this, 0);
            return null;
        }

        @Override
        public Void visit(final ArTest testNode, final Integer indentation) {
            appendIndentation(indentation);
            sb.append("Test ");
            // Only the tested identifier's name is printed, not its full node.
            sb.append(testNode.getTestingIdentifier().getName());
            return null;
        }

        @Override
        public Void visit(final ArMemberExpression memberExpression, final Integer indentation) {
            appendIndentation(indentation);
            // The object is visited inline, and the member name is appended after a dot.
            memberExpression.getObject().accept(this, 0);
            sb.append(".").append(memberExpression.getMember());
            return null;
        }

        @Override
        public Void visit(final ArImportAll importAll, final Integer indentation) {
            appendIndentation(indentation);
            // The imported path is printed regardless of shouldPrintImportPath, so a null path
            // shows as "[null]".
            sb.append(String.format("%sImportAll(%s)[%s]",
                    mkTxtForResultIdentifier(importAll.getIdentifierForResultOrNull()),
                    importAll.getName(),
                    importAll.getImportedFilepathOrNull()));
            return null;
        }

        private String mkTxtForResultIdentifier(final ArIdentifier identifierForResultOrNull) {
            // Turns a missing result identifier into an empty string so callers can always prepend
            // the result.
            return null == identifierForResultOrNull ? "" : identifierForResultOrNull.getName() + " <- ";
        }

        @Override
        public Void visit(final ArUnpackArgument unpackArgument, final Integer indentation) {
            appendIndentation(indentation);
            // The asterisk marks an unpacked argument in front of its inline expression.
            sb.append("*");
            unpackArgument.getExpression().accept(this, 0);
            return null;
        }

        @Override
        public Void visit(final ArNode node, final Integer indentation) {
            appendIndentation(indentation);
            sb.append(node.getClass().getSimpleName()).append(" of ").append(node.getContainingType());
            return null;
        }

        @Override
        public Void visit(final ArSyntheticInvocation syntheticInvocation, final Integer indentation) {
            appendIndentation(indentation);
            // The target is shown by its fully qualified name rather than by visiting it.
            sb
                    .append(mkTxtForResultIdentifier(syntheticInvocation.getIdentifierForResultOrNull()))
                    .append("Synthetic call for ")
                    .append(syntheticInvocation.getTarget().getFullyQualifiedName());
            return null;
        }

        @Override
        public Void visit(final ArImportIntoState importIntoState, final Integer indentation) {
            appendIndentation(indentation);
            // The class's simple name labels the node, followed by the imported node printed
            // inline in parentheses.
            sb.append(importIntoState.getClass().getSimpleName());
            sb.append("(");
            importIntoState.getBeingImported().accept(this, 0);
            sb.append(")");
            return null;
        }
    }

}
