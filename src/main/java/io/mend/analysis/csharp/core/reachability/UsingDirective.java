/*
 * Holds one C# using directive read from a syntax tree node: the Name text, global and static
 * flags, and an optional alias. Instances come only from mkOrNull, which returns null when the
 * node has no Name field, so callers must check for null before use.
 */
package io.mend.analysis.csharp.core.reachability;

import io.mend.analysis.csharp.core.CSharpAstNode;

class UsingDirective {

    private final String namespace;
    private final boolean isGlobal;
    private final boolean isStatic;
    private final String aliasOrNull;

    public static UsingDirective mkOrNull(CSharpAstNode usingDirectiveAstNode) {
        CSharpAstNode nameAst = usingDirectiveAstNode.getChildForFieldNameOrNull("Name");
        if (null == nameAst) {
            return null;
        }
        // Each flag depends only on whether the keyword child is present; its text is never read.
        boolean isGlobal = null != usingDirectiveAstNode.getChildForFieldNamesOrNull("GlobalKeyword");
        boolean isStatic = null != usingDirectiveAstNode.getChildForFieldNamesOrNull("StaticKeyword");
        // When the Alias then Name lookup gives null, the alias is stored as null, and
        // getAliasOrNull passes that through.
        CSharpAstNode aliasAstOrNull = usingDirectiveAstNode.getChildForFieldNamesOrNull("Alias", "Name");
        return new UsingDirective(nameAst.mkTxt(), isGlobal, isStatic,
                null == aliasAstOrNull ? null : aliasAstOrNull.mkTxt());
    }

    private UsingDirective(String namespace, boolean isGlobal, boolean isStatic, String aliasOrNull) {
        this.namespace = (namespace);
        this.isGlobal = (isGlobal);
        this.isStatic = (isStatic);
        this.aliasOrNull = (aliasOrNull);
    }

    String getNamespace() {
        return this.namespace;
    }

    boolean isGlobal() {
        return this.isGlobal;
    }

    boolean isStatic() {
        return this.isStatic;
    }

    String getAliasOrNull() {
        return this.aliasOrNull;
    }
}
