/*
 * Static helpers that classify and navigate C# syntax tree nodes by their kind strings and by the
 * field names under which children sit in their parent. They tell whether a node is a type,
 * namespace or extension method declaration. For control flow they identify the nodes that break,
 * continue and return jump out of, and the try or using statement being exited. For declarations
 * they derive a bit set of modifier flags and locate the type reference, including for a variable
 * identifier nested inside a field or variable declaration.
 */
package io.mend.analysis.csharp.core;

import io.mend.core.Language;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CsAstNodeUtil {

    /**
     * Kinds that declare a named type; delegates count as types here.
     */
    public static boolean isTypeDeclaration(final CSharpAstNode astNode) {
        return switch (astNode.kind()) {
            case "DelegateDeclaration",
                 "EnumDeclaration",
                 "ClassDeclaration",
                 "StructDeclaration",
                 "InterfaceDeclaration",
                 "RecordDeclaration" -> true;
            default -> false;
        };
    }

    public static boolean isNamespace(final CSharpAstNode astNode) {
        return switch (astNode.kind()) {
            case "NamespaceDeclaration", "FileScopedNamespaceDeclaration" -> true;
            default -> false;
        };
    }

    /**
     * Requires a method declaration that is static and whose first parameter carries the
     * language's this keyword as a modifier.
     */
    public static boolean isExtensionMethodDeclaration(final CSharpAstNode astNode) {
        return astNode.kind().equals("MethodDeclaration")
                && hasModifier(astNode, "static")
                && firstArgumentExistsAndHasThisModifier(astNode);
    }

    /**
     * A method without parameters yields false; only the first parameter is inspected.
     */
    private static boolean firstArgumentExistsAndHasThisModifier(final CSharpAstNode astNode) {
        final List<CSharpAstNode> params = astNode.getChildrenForFieldNames("ParameterList", "Parameters");
        if (params.isEmpty()) {
            return false;
        }
        final CSharpAstNode firstParam = params.get(0);
        return hasModifier(firstParam, Language.CSharp.getThisKeywordOrNull());
    }

    /**
     * Might be used with a 'needle' argument of "static".
     */
    public static boolean hasModifier(final CSharpAstNode astNode, final String needle) {
        // Compares each modifier node's text with the needle via Objects.equals, so the match is
        // exact and case-sensitive.
        return astNode.getChildrenForFieldNames("Modifiers").stream()
                .anyMatch(m -> Objects.equals(needle, m.mkTxt()));
    }

    /**
     * Follows parent links until reaching the node that has no parent.
     */
    public static CSharpAstNode mkRoot(CSharpAstNode astNode) {
        while (null != astNode.parentOrNull) {
            astNode = astNode.parentOrNull;
        }
        return astNode;
    }

    /**
     * True only for a using directive that has a GlobalKeyword child.
     */
    public static boolean isGlobalUsingClause(final CSharpAstNode n) {
        if (n.isKind("UsingDirective")
                && null != n.getChildForFieldNameOrNull("GlobalKeyword")) {
            return true;
        }
        return false;
    }

    /**
     * Covers plain fields and events declared in field form.
     */
    public static boolean isSomeFieldDeclKind(final CSharpAstNode n) {
        return switch (n.kind()) {
            case "FieldDeclaration", "EventFieldDeclaration" -> true;
            default -> false;
        };
    }

    /**
     * Checks that cur sits under fieldNames[0] in its parent, that parent under fieldNames[1], and
     * so on up one level per name. It also returns false if a parent is missing, even right after
     * the last name matched. So for Identifier, Variables, Declaration, the node three levels up
     * must exist.
     */
    public static boolean selfAndAncestorsAreAtFields(CSharpAstNode cur, final String... fieldNames) {
        for (String fieldName : fieldNames) {
            if (!Objects.equals(cur.fieldNameInParentOrNull(), fieldName)) {
                return false;
            }
            cur = cur.parentOrNull;
            if (null == cur) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loops and switch statements, the statements a break can exit.
     */
    private static final List<String> BREAK_TARGET_NODE_KINDS = List.of(
            "DoStatement", "ForEachStatement", "ForEachVariableStatement",
            "ForStatement", "SwitchStatement", "WhileStatement"
    );

    /**
     * Same as the break targets minus SwitchStatement, since continue only applies to loops.
     */
    private static final List<String> CONTINUE_TARGET_NODE_KINDS = List.of(
            "DoStatement", "ForEachStatement", "ForEachVariableStatement",
            "ForStatement", "WhileStatement"
    );

    /**
     * Kinds that a return statement leaves, including lambdas, local functions, global statements,
     * accessors and properties.
     */
    private static final List<String> RETURN_TARGET_TYPES = List.of(
            "SimpleLambdaExpression", "ParenthesizedLambdaExpression",
            "MethodDeclaration", "OperatorDeclaration", "ConversionOperatorDeclaration",
            "ConstructorDeclaration", "LocalFunctionStatement",
            "GlobalStatement",
            "GetAccessorDeclaration", "SetAccessorDeclaration",
            "InitAccessorDeclaration", "AddAccessorDeclaration",
            "RemoveAccessorDeclaration", "UnknownAccessorDeclaration",
            "PropertyDeclaration"
    );

    public static boolean isLeavingCfg(final CSharpAstNode nodeOrNull) {
        if (null == nodeOrNull) {
            // We have reached the top, so this must indeed be the CFG exit.
            return true;
        }
        // This list is narrower than the return targets, so a LocalFunctionStatement or an
        // accessor does not end the graph here.
        return switch (nodeOrNull.kind()) {
            case "CompilationUnit",
                    "SimpleLambdaExpression", "ParenthesizedLambdaExpression",
                    "MethodDeclaration",
                    "GlobalStatement",
                    "ClassDeclaration" -> true;
            default -> false;
        };
    }

    public static boolean isContinueTarget(final CSharpAstNode candidate) {
        return CONTINUE_TARGET_NODE_KINDS.contains(candidate.kind());
    }

    public static String mkTextOrNull(final CSharpAstNode astNodeOrNull, final String allCode) {
        if (null == astNodeOrNull) {
            return null;
        }
        // Slices the node's span from the full source text, with start inclusive and end
        // exclusive.
        return allCode.substring(astNodeOrNull.start(), astNodeOrNull.end());
    }

    public static boolean isBreakTarget(final CSharpAstNode candidate) {
        return BREAK_TARGET_NODE_KINDS.contains(candidate.kind());
    }
    
    public static boolean isReturnTarget(final CSharpAstNode node) {
        return RETURN_TARGET_TYPES.contains(node.kind());
    }

    /**
     * If just now we exit a try or using statement (except for the Finally block of a try statement).
     */
    public static CSharpAstNode mkTryOrUsingStatementBeingLeftOrNull(CSharpAstNode cur) {
        // Any child of a TryStatement counts as leaving it unless its f equals "Finally"; every
        // child of a UsingStatement counts.
        if (null != cur.parentOrNull && cur.parentOrNull.isKind("TryStatement") && !Objects.equals("Finally", cur.f)) {
            return cur.parentOrNull;
        }
        if (null != cur.parentOrNull && cur.parentOrNull.isKind("UsingStatement")) {
            return cur.parentOrNull;
        }
        return null;
    }

    /**
     * Note: If true, this is on the left side of the dot/arrow.
     */
    public static boolean isExpressionOfMemberAccess(final CSharpAstNode node) {
        // Requires the node's f to be "Expression" and its parent to be a simple or pointer member
        // access.
        return Objects.equals("Expression", node.f)
                && (node.parentIsKind("SimpleMemberAccessExpression")
                || node.parentIsKind("PointerMemberAccessExpression"));
    }

    /**
     * Builds a bit set: 1 static, 2 readonly or const, 4 extension method, 8 private, 0x10
     * protected, 0x20 public, 0x40 abstract. With no modifiers found the result is 0. For example,
     * "public static readonly" gives 0x20 | 1 | 2 = 0x23.
     */
    public static int mkDeclarationFlags(final CSharpAstNode declOrIdentifierAstNode) {
        int result = 0;

        List<String> modifiers = null;
        if (null != declOrIdentifierAstNode.getChildForFieldNameOrNull("Modifiers")) {
            /*
            For LocalFunctionStatement/ MethodDeclaration/ PropertyDeclaration etc. with dedicated Modifiers child
             */
            modifiers = declOrIdentifierAstNode.getChildrenForFieldNames("Modifiers").stream()
                    .map(ast -> ast.mkTxt())
                    .toList();
        } else if (declOrIdentifierAstNode.parentIsKind("FieldDeclaration")) {
            modifiers = declOrIdentifierAstNode.parentOrNull.getChildrenForFieldNames("Modifiers").stream()
                    .map(ast -> ast.mkTxt())
                    .toList();
        } else if (selfAndAncestorsAreAtFields(declOrIdentifierAstNode, "Identifier", "Variables", "Declaration")) {
            modifiers = declOrIdentifierAstNode.parentOrNull.parentOrNull.parentOrNull.getChildrenForFieldNames("Modifiers").stream()
                    .map(ast -> ast.mkTxt())
                    .toList();
        }
        if (null != modifiers) {
            if (modifiers.contains("static")) {
                result |= 1;
                // The extension method bit is only ever set together with the static bit.
                if (declOrIdentifierAstNode.isKind("MethodDeclaration")
                        && firstArgumentExistsAndHasThisModifier(declOrIdentifierAstNode)) {
                    result |= 4;
                }
            }
            if (modifiers.contains("readonly") || modifiers.contains("const")) {
                result |= 2;
            }
            if (modifiers.contains("private")) {
                result |= 8;
            }
            if (modifiers.contains("protected")) {
                result |= 0x10;
            }
            if (modifiers.contains("public")) {
                result |= 0x20;
            }
            if (modifiers.contains("abstract")) {
                result |= 0x40;
            }
        }
        return result;
    }

    /**
     * Constructors have no type child, so their Identifier stands in. Otherwise the lookup tries
     * Type, then ReturnType. For a variable identifier it then tries the Type of the variable
     * declaration two levels up. Null is returned if none is found.
     */
    public static CSharpAstNode mkTypeRefAstOrNull(final CSharpAstNode declOrIdentifierAstNode) {
        if (declOrIdentifierAstNode.isKind("ConstructorDeclaration")) {
            return declOrIdentifierAstNode.getChildForFieldNameOrNull("Identifier");
        }
        CSharpAstNode typeRefAst = declOrIdentifierAstNode.getChildForFieldNameOrNull("Type");
        if (null == typeRefAst) {
            typeRefAst = declOrIdentifierAstNode.getChildForFieldNameOrNull("ReturnType");
        }
        if (null == typeRefAst) {
            if (selfAndAncestorsAreAtFields(declOrIdentifierAstNode, "Identifier", "Variables", "Declaration")) {
                typeRefAst = declOrIdentifierAstNode.parentOrNull.parentOrNull.getChildForFieldNameOrNull("Type");
            }
        }
        return typeRefAst;
    }

    /**
     * Other type kinds count as abstract only with an explicit abstract modifier.
     */
    public static boolean typeDeclIsAbstract(final CSharpAstNode node) {
        if (node.isKind("InterfaceDeclaration")) {
            // Interfaces are always abstract in C#, so they don't need to be redundantly declared abstract.
            return true;
        }
        return node.getChildrenForFieldNames("Modifiers").stream()
                .anyMatch(modifierAst -> "abstract".equals(modifierAst.mkTxt()));
    }

    /**
     * Note: Does not consider cur itself.
     */
    public static CSharpAstNode mkNearestAncestorOfKindOrNull(CSharpAstNode cur, final String... kinds) {
        final List<String> kindsList = Arrays.asList(kinds);
        do {
            cur = cur.parentOrNull;
        } while (null != cur && !kindsList.contains(cur.kind()));
        return cur;
    }

    /**
     * Null means the node has no parameter list at all, as opposed to an empty list for a
     * parameterless method.
     */
    public static List<CSharpAstNode> mkParamTypeRefAstsOrNull(final CSharpAstNode astNode) {
        if (null == astNode.getChildForFieldNameOrNull("ParameterList")) {
            return null;
        }
        return astNode.getChildrenForFieldNames("ParameterList", "Parameters", "Type");
    }

    /**
     * Unlike mkNearestAncestorOfKindOrNull, this also tests the starting node itself.
     */
    public static CSharpAstNode mkInnermostContainingTypeDeclarationOrNull(CSharpAstNode node) {
        while (null != node) {
            if (isTypeDeclaration(node)) {
                return node;
            }
            node = node.parentOrNull;
        }
        return null;
    }

    public static String mkIdentifierTextOrNull(final CSharpAstNode nodeOrNull) {
        if (null == nodeOrNull) {
            return null;
        }
        return mkIdentifierTextOrNull(nodeOrNull.mkTxt());
    }

    public static String mkIdentifierTextOrNull(final String identOrNull) {
        if (null == identOrNull) {
            return null;
        }
        return identOrNull.startsWith("@") ? identOrNull.substring(1) : identOrNull;
    }

    /**
     * Simple, generic, qualified and alias-qualified name nodes.
     */
    public static boolean isSomeKindOfName(final CSharpAstNode astNode) {
        return switch (astNode.kind()) {
            case "IdentifierName", "GenericName", "QualifiedName", "AliasQualifiedName" -> true;
            default -> false;
        };
    }

}
