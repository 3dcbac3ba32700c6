/*
 * Hashes an analysis type by writing its node tree out as a canonical text and hashing that text's
 * UTF-8 bytes with FileUtil.calcHash. getHashForType makes a new ArEncodeVisitor for each call,
 * runs it over the type, and hashes the text gathered in the visitor's StringBuilder. The visitor
 * goes through files, classes and methods statement by statement and writes each node as a short
 * text form. It replaces temporary or generated names, and imported file paths, with numbered
 * placeholders kept in its own map, so the numbering restarts for every type. When skipImports is
 * set, import nodes and import assignments write nothing and leave no empty line.
 */
package io.mend.analysis.reachability.hashing;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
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
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.ReachabilityFqnEvaluation;
import io.mend.core.file.FileUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class ArBasedHashBuilder implements TypeHashBuilder {
    /**
     * When true, ArImport, ArImportAll and import assignments are left out of the encoding, so a
     * change to imports alone does not change the hash.
     */
    private final boolean skipImports;

    public ArBasedHashBuilder(boolean skipImports) {
        this.skipImports = skipImports;
    }

    @Override
    public String getHashForType(IProjectContext projectContext, ArType arType) {
        String codeString = getCodeString(projectContext, arType);
        try {
            // A fixed charset and line separator give the same type the same hash on every system.
            return FileUtil.calcHash(codeString.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // If the hash algorithm is unavailable, callers get null instead of an exception.
            return null;
        }
    }

    /**
     * A new visitor for each call means the buffer and the placeholder numbering start empty, so a
     * type's text never depends on types hashed before it.
     */
    private String getCodeString(IProjectContext projectContext, ArType arType) {
        ArEncodeVisitor encodeVisitor = new ArEncodeVisitor(projectContext);
        arType.accept(encodeVisitor, null);
        return encodeVisitor.getEncoding();
    }

    /**
     * Each visit returns true when it wrote text for the node and false when it skipped it, and
     * only printTypeStatements reads that result. As an inner class it reads skipImports from the
     * enclosing builder.
     */
    private class ArEncodeVisitor extends ArVisitor<Boolean, Void> {
        private final IProjectContext projectContext;
        private final StringBuilder sb = new StringBuilder();
        /**
         * Holds each hidden name and its placeholder for the life of one visitor only, which makes
         * the numbering per type.
         */
        private final Map<String, String> nameMappings = new HashMap<>();

        private ArEncodeVisitor(IProjectContext projectContext) {
            this.projectContext = projectContext;
        }

        private String getEncoding() {
            return sb.toString();
        }

        private void appendLine(String content) {
            sb.append(content);
            appendLineSeparator();
        }

        private void appendLineSeparator() {
            sb.append('\n');
        }

        @Override
        public Boolean visit(ArObjectInitializer objectInitializer, Void data) {
            // Properties print as {key:value,...} with a comma after each one, so two properties
            // give {a:1,b:2,} and an empty initializer gives {}.
            sb.append("{");
            objectInitializer.getProperties().forEach((key, value) -> {
                key.accept(this, data);
                sb.append(":");
                value.accept(this, data);
                sb.append(",");
            });
            sb.append("}");
            return true;
        }

        @Override
        public Boolean visit(ArFile file, Void data) {
            // The file path comes from the project context and uses forward slashes, so the same
            // file gives the same header line on Windows and Unix.
            String filename = FilenameUtils.separatorsToUnix(projectContext.getRelativeOriginalFile(Path.of(file.getFilepath())).toString());
            appendLine(String.format("File %s", encodeString(filename)));
            printTypeStatements(file, data);
            return true;
        }

        /**
         * Statements are written in order, and a newline follows one only when its visit wrote
         * something, so a skipped import leaves no empty line.
         */
        private void printTypeStatements(ArType type, Void data) {
            type.getStatements().forEach(node -> {
                boolean added = node.accept(this, data);
                if (added) {
                    appendLineSeparator();
                }
            });
        }

        @Override
        public Boolean visit(ArAssignment assignment, Void data) {
            // When imports are skipped, the whole import assignment is dropped, left side
            // included.
            if (assignment.isImportAssignment() && skipImports) {
                return false;
            }
            assignment.getLhs().accept(this, data);
            // A copy-properties assignment prints as =copy, so it hashes differently from a plain
            // assignment with the same two sides.
            if (assignment instanceof ArAssignmentCopyProperties) {
                sb.append(" =copy ");
            } else {
                sb.append(" = ");
            }
            assignment.getRhs().accept(this, data);
            return true;
        }

        @Override
        public Boolean visit(ArIdentifier identifier, Void data) {
            sb.append(encodeString(identifier.getName()));
            return true;
        }

        @Override
        public Boolean visit(ArLiteral<?> literal, Void data) {
            // The quotes keep a string literal apart from another literal with the same text: the
            // string 1 prints as "1" and the number 1 prints as 1.
            if (literal instanceof ArStringLiteral) {
                sb.append("\"").append(literal.getValue()).append("\"");
            } else {
                sb.append(literal.getValue());
            }
            return true;
        }

        @Override
        public Boolean visit(ArExitNode exitNode, Void data) {
            sb.append("Exit");
            return true;
        }

        @Override
        public Boolean visit(ArExternalType externalType, Void data) {
            sb.append("ExternalType(\"name = ").append(externalType.getName()).append("\")");
            return true;
        }

        @Override
        public Boolean visit(ArEntryNode entryNode, Void data) {
            sb.append("Entry");
            return true;
        }

        @Override
        public Boolean visit(ArMethod method, Void data) {
            // The parameter names from getParametersWithXArgs go through placeholder replacement
            // and are joined by a comma and a space, so a method m with parameters a and b gives
            // the line function m (a, b).
            List<String> params = method.getParametersWithXArgs().stream()
                    .map(this::encodeString)
                    .toList();
            String parameters = String.join(", ", params.toArray(new String[]{}));
            String methodName = ReachabilityFqnEvaluation.getTypeFqnName(projectContext, method);
            appendLine(String.format("function %s (%s)", encodeString(methodName), parameters));
            printTypeStatements(method, data);
            return true;
        }

        @Override
        public Boolean visit(ArClass arClass, Void data) {
            String className = ReachabilityFqnEvaluation.getTypeFqnName(projectContext, arClass);
            // Gives a header such as Class A extends (B, C) and a newline, then the class body,
            // one statement per line.
            sb.append(String.format("Class %s extends ", encodeString(className)));
            appendSuperClassExpressions(arClass);
            appendLineSeparator();
            printTypeStatements(arClass, data);
            return true;
        }

        @Override
        public Boolean visit(ArImport importNode, Void data) {
            if (skipImports) {
                return false;
            }
            sb.append(mkTxtForResultIdentifier(importNode.getIdentifierForResultOrNull()));
            // The imported path is always replaced by a placeholder, because forceEncode is true,
            // and prints as null when it is missing. A full line looks like r <-
            // Import(os)[<tmp_string_0>].
            String importedFile = importNode.getImportedFilepathOrNull() == null ? "null" : encodeString(importNode.getImportedFilepathOrNull(), true);
            importedFile = FilenameUtils.separatorsToUnix(importedFile);
            sb.append(String.format("Import(%s)[%s]", encodeString(importNode.getName()), importedFile));
            return true;
        }

        @Override
        public Boolean visit(ArMethodInvocation methodInvocation, Void data) {
            // Writes the optional result prefix, the target, a dot and the method name when there
            // is a name, then the arguments, for example r <- obj.run(x).
            sb.append(mkTxtForResultIdentifier(methodInvocation.getIdentifierForResultOrNull()));
            methodInvocation.getTarget().accept(this, data);
            String methodNameOrNull = methodInvocation.getMethodNameOrNull();
            if (null != methodNameOrNull) {
                sb.append(".");
                sb.append(encodeString(methodNameOrNull));
            }
            appendArguments(methodInvocation);
            return true;
        }

        // Named parameters belong to the trailing arguments of the invocation.
        private void appendArguments(ArMethodInvocation methodInvocation) {
            sb.append("(");
            List<ArNode> arguments = methodInvocation.getArguments();
            if (!arguments.isEmpty()) {
                List<String> paramNames = methodInvocation.getNamedParameters().stream()
                        .map(this::encodeString).toList();
                // Example: 4 arguments and 2 named parameters give an index of 2, printed as (a,
                // b, x = c, y = d). With no named parameters the index equals the argument count,
                // so no names print. Math.max keeps the index from going below zero when there are
                // more names than arguments.
                int firstNamedArgumentIdx = Math.max(0, arguments.size() - paramNames.size());
                ArNode first = arguments.get(0);
                // The first argument is written before the loop so that commas appear only between
                // arguments. It gets a name only when every argument is named.
                if (0 >= firstNamedArgumentIdx) {
                    sb.append(paramNames.get(0));
                    sb.append(" = ");
                }
                first.accept(this, null);
                for (int i = 1; i < arguments.size(); i++) {
                    sb.append(",").append(" ");
                    if (i >= firstNamedArgumentIdx) {
                        sb.append(paramNames.get(i - firstNamedArgumentIdx));
                        sb.append(" = ");
                    }
                    arguments.get(i).accept(this, null);
                }
            }
            sb.append(")");
        }

        private void appendSuperClassExpressions(ArClass arClass) {
            // Writes the superclass expressions in parentheses, separated by a comma and a space,
            // or just () when there are none.
            sb.append("(");
            List<ArNode> expressions = arClass.getSuperClassExpressions();
            if (!expressions.isEmpty()) {
                ArNode first = expressions.get(0);
                first.accept(this, null);
                for (int i = 1; i < expressions.size(); i++) {
                    sb.append(",").append(" ");
                    expressions.get(i).accept(this, null);
                }
            }
            sb.append(")");
        }

        @Override
        public Boolean visit(ArReturn returnNode, Void data) {
            sb.append("return ");
            returnNode.getExpression().accept(this, data);
            return true;
        }

        @Override
        public Boolean visit(ArTest testNode, Void data) {
            sb.append("Test ");
            // Only the name of the tested identifier is written for a test node.
            sb.append(encodeString(testNode.getTestingIdentifier().getName()));
            return true;
        }

        @Override
        public Boolean visit(ArMemberExpression memberExpression, Void data) {
            memberExpression.getObject().accept(this, data);
            sb.append(".").append(encodeString(memberExpression.getMember()));
            return true;
        }

        @Override
        public Boolean visit(ArImportAll importAll, Void data) {
            if (skipImports) {
                return false;
            }
            // Uses the same path handling as a single import: a forced placeholder, or null when
            // there is no path.
            String importedFile = importAll.getImportedFilepathOrNull() == null ? "null" : encodeString(importAll.getImportedFilepathOrNull(), true);
            importedFile = FilenameUtils.separatorsToUnix(importedFile);
            sb.append(String.format("%sImportAll(%s)[%s]",
                    mkTxtForResultIdentifier(importAll.getIdentifierForResultOrNull()),
                    encodeString(importAll.getName()),
                    importedFile));
            return true;
        }

        @Override
        public Boolean visit(ArUnpackArgument unpackArgument, Void data) {
            // A leading * marks an unpacked argument, so it differs from passing the same
            // expression plainly.
            sb.append("*");
            unpackArgument.getExpression().accept(this, data);
            return true;
        }

        @Override
        public Boolean visit(ArNode node, Void data) {
            // Fallback for any node kind without its own visit. Only the class name is written, so
            // such nodes affect the hash by their kind alone.
            String name = getNodeClassName(node);
            sb.append(name);
            return true;
        }

        private static String getNodeClassName(ArNode node) {
            String name = node.getClass().getSimpleName();
            // Removes one suffix, with Proxy checked before Impl, so classes named ArFooProxy and
            // ArFooImpl both give ArFoo.
            if (name.endsWith("Proxy")) {
                name = name.substring(0, name.length() - "Proxy".length());
            } else if (name.endsWith("Impl")) {
                name = name.substring(0, name.length() - "Impl".length());
            }
            return name;
        }

        @Override
        public Boolean visit(ArSyntheticInvocation syntheticInvocation, Void data) {
            // Writes the result prefix, then the target name from
            // ReachabilityFqnEvaluation.evaluateFqn after placeholder replacement, for example r
            // <- Synthetic call for pkg.f.
            sb
                    .append(mkTxtForResultIdentifier(syntheticInvocation.getIdentifierForResultOrNull()))
                    .append("Synthetic call for ")
                    .append(encodeString(ReachabilityFqnEvaluation.evaluateFqn(projectContext, syntheticInvocation.getTarget())));
            return true;
        }

        @Override
        public Boolean visit(ArImportIntoState importIntoState, Void data) {
            String name = getNodeClassName(importIntoState);
            sb.append(name);
            sb.append("(");
            // The imported node is written inside the parentheses after the node's class name.
            importIntoState.getBeingImported().accept(this, data);
            sb.append(")");
            return true;
        }

        private String mkTxtForResultIdentifier(ArIdentifier identifierForResultOrNull) {
            // Gives an empty prefix when there is no result identifier. Otherwise it gives the
            // name, after placeholder replacement, followed by <-.
            return null == identifierForResultOrNull ? "" : (encodeString(identifierForResultOrNull.getName()) + " <- ");
        }

        private String encodeString(String name) {
            return encodeString(name, false);
        }

        // Replaces generated names with stable placeholders numbered by first appearance.
        private String encodeString(String name, boolean forceEncode) {
            if (forceEncode || shouldEncodeString(name)) {
                // The placeholder number is the map size before the insert: the first hidden name
                // becomes <tmp_string_0> and the next distinct one <tmp_string_1>. A repeated name
                // reuses its placeholder, so the hash depends on the order in which names appear,
                // not on their text.
                nameMappings.computeIfAbsent(name, n -> "<tmp_string_" + nameMappings.size() + ">");
                return nameMappings.get(name);
            } else {
                return name;
            }
        }

        private boolean shouldEncodeString(String name) {
            // Hides names that ArType.isTempName accepts and names that contain /fi: or
            // _ws_js_pattern_arg_var_. Every other name is written unchanged.
            return ArType.isTempName(name) || name.contains("/fi:") || name.contains("_ws_js_pattern_arg_var_");
        }
    }
}
