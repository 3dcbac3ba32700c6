/*
 * Static helpers that navigate and query a Clang AST built from ClangAstNode objects. Some filter
 * or search a node's children by kind, and some climb the parentOrNull chain to the nearest
 * enclosing construct. Others unroll nested case and default statements, parse hex ids, and derive
 * qualified types, mangled names, operator names and namespace prefixes. The methods share no
 * state, and each call stands alone.
 */
package io.mend.analysis.cpp.core.clang;

import com.google.common.collect.Lists;

import io.mend.analysis.cpp.core.CppSymbolTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities on {@link ClangAstNode}.
 */
public class CppClangAstUtil {

  /**
   * Yields null when any step of the kind path finds no match; otherwise it yields the text of the
   * node it reaches.
   */
  public static String txtForKindNamesOrNull(ClangAstNode base, String... kindNames) {
    final ClangAstNode node = descendantForKindNamesOrNull(base, kindNames);
    return null == node ? null : node.mkTxt();
  }

  /**
   * Follows one level per kind name and always takes the first matching child. For kinds "A","B"
   * the result is the first B under the first A child, even if a later A holds a B. With no kind
   * names, base itself is returned.
   */
  public static ClangAstNode descendantForKindNamesOrNull(ClangAstNode base, String... kindNames) {
    ClangAstNode runner = base;
    for (final String kindName : kindNames) {
      runner = firstChildWithTypeNameOrNull(runner, kindName);
      if (null == runner) {
        break;
      }
    }
    return runner;
  }

  /**
   * Returns the earliest child in child order whose type equals kindName. Objects.equals lets a
   * null kindName match a child with a null type.
   */
  private static ClangAstNode firstChildWithTypeNameOrNull(ClangAstNode base, String kindName) {
    final List<ClangAstNode> children = base.getChildren();
    for (final ClangAstNode child : children) {
      if (Objects.equals(kindName, child.getType())) {
        return child;
      }
    }
    return null;
  }

  /**
   * A child must match both kind and text, each compared null-tolerantly.
   */
  public static boolean hasChildOfTypeWithTxt(ClangAstNode base, String kindName, String needle) {
    for (final ClangAstNode child : base.getChildren()) {
      if (Objects.equals(child.getType(), kindName) && Objects.equals(child.mkTxt(), needle)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends every child whose type is non-null, in child order, without clearing accu.
   */
  public static void fillInTypedChildren(ClangAstNode base, Collection<ClangAstNode> accu) {
    for (final ClangAstNode c : base.getChildren()) {
      if (null != c.getType()) {
        accu.add(c);
      }
    }
  }

  public static ClangAstNode getFirstTypedChild(ClangAstNode base) {
    for (final ClangAstNode c : base.getChildren()) {
      if (null != c.getType()) {
        return c;
      }
    }
    return null;
  }

  /**
   * Uses the same non-null-type filter as fillInTypedChildren, but returns a fresh list.
   */
  public static List<ClangAstNode> mkNamedChildren(ClangAstNode node) {
    final ArrayList<ClangAstNode> result = new ArrayList<>();
    for (final ClangAstNode c : node.getChildren()) {
      if (null != c.getType()) {
        result.add(c);
      }
    }
    return result;
  }

  /**
   * Any index outside 0..size-1, negative included, gives null instead of throwing.
   */
  public static ClangAstNode mkElemOrNull(List<ClangAstNode> nodes, int idx) {
    if ((idx < 0) || (idx >= nodes.size())) {
      return null;
    } else {
      return nodes.get(idx);
    }
  }

  public static void collectChildrenWithKindName(ClangAstNode node, String kindName,
      List<ClangAstNode> accu) {
    for (final ClangAstNode c : node.getChildren()) {
      if (Objects.equals(kindName, c.getType())) {
        accu.add(c);
      }
    }
  }

  /**
   * Like collectChildrenWithKindName, but skips children flagged isImplicit.
   */
  public static void collectNoImplicitChildrenWithKindName(ClangAstNode node, String kindName,
      List<ClangAstNode> accu) {
    for (final ClangAstNode c : node.getChildren()) {
      if (Objects.equals(kindName, c.getType()) && !c.isImplicit) {
        accu.add(c);
      }
    }
  }

  /**
   * Runs a preorder depth-first search with an explicit stack and never tests base itself.
   * Children are pushed reversed so the leftmost is popped first. With children [X,Y] and Z under
   * X, the stack goes [Y,X], then X is popped to give [Y,Z], so Z is tested before Y.
   */
  public static ClangAstNode mkFirstStrictDescendantWithKindNameByDfsOrNull(ClangAstNode base,
      String kindName) {
    final ArrayList<ClangAstNode> work = new ArrayList<>();
    work.addAll(Lists.reverse(base.getChildren()));
    while (!work.isEmpty()) {
      final ClangAstNode cur = work.remove(work.size() - 1);
      if (Objects.equals(kindName, cur.getType())) {
        return cur;
      }
      work.addAll(Lists.reverse(cur.getChildren()));
    }
    return null;
  }

  /**
   * Appends to accu list all direct children which have a kind set in #kindNames
   */
  public static void collectChildrenWithKindsInSet(ClangAstNode base, Set<String> kindNames,
      List<ClangAstNode> accu) {
    for (final ClangAstNode c : base.getChildren()) {
      if ((null != c.getType()) && kindNames.contains(c.getType())) {
        accu.add(c);
      }
    }
  }

  /**
   * Strips nested ParenExpr wrappers and returns null if any wrapper lacks exactly one child. Each
   * visited node's type is dereferenced, so it must be non-null.
   */
  public static ClangAstNode getNonParenExprChildInParenExprOrNull(ClangAstNode base) {
    List<ClangAstNode> children;
    ClangAstNode curr = base;
    while (curr.getType().equals("ParenExpr")) {
      children = curr.getChildren();
      if (children.size() != 1) {
        return null;
      }
      curr = children.get(0);
    }
    return curr;
  }

  /**
   * Matches the modifier as a whole word at the start or in the middle. "const int" matches
   * "const", but "int const" does not, because a space must follow, and "constexpr int" does not
   * either.
   */
  public static boolean hasTypeModifier(String qualTypeOrEmpty, String modifier) {
    return qualTypeOrEmpty.startsWith(modifier + " ") || qualTypeOrEmpty.contains(" " + modifier + " ");
  }

  /**
   * Finds enclosing node which introduces a scope where a return stmt can be found.
   */
  private static final List<String> RETURN_CONTAINER_TYPES = List.of("FunctionDecl",
      "CXXMethodDecl", "FunctionTemplateDecl");

  /**
   * The search starts at the parent, so a function node is never its own container.
   */
  public static ClangAstNode mkEnclosingReturnContainerOrNull(ClangAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, RETURN_CONTAINER_TYPES);
  }

  /**
   * Finds the enclosing node in which a break in #node is effective, not counting unreachable nodes
   * which also happen to be syntactically nested under node, e.g. defs in a switch-case postfix.
   */
  private static final List<String> BREAK_CONTAINER_TYPES = List.of("WhileStmt", "DoStmt",
      "ForStmt", "CXXForRangeStmt", "SwitchStmt");

  public static ClangAstNode mkEnclosingBreakContainerOrNull(ClangAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, BREAK_CONTAINER_TYPES);
  }

  /**
   * Finds enclosing node in which a "continue" in #node is effective, not counting unreachable
   * nodes which also happen to be syntactically nested under node, e.g. defs in a loop condition.
   */
  private static final List<String> CONTINUE_CONTAINER_TYPES = List.of("WhileStmt", "DoStmt",
      "ForStmt", "CXXForRangeStmt");

  public static ClangAstNode mkEnclosingContinueContainerOrNull(ClangAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, CONTINUE_CONTAINER_TYPES);
  }

  private static final List<String> SWITCH_STMT_TYPE = List.of("SwitchStmt");

  public static ClangAstNode mkEnclosingSwitchStmtOrNull(ClangAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, SWITCH_STMT_TYPE);
  }

  /**
   * Finds enclosing function or compilation unit or template.
   */
  private static final List<String> FUNC_OR_FILE_TYPES = List.of("FunctionDecl",
      "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl", "TranslationUnitDecl",
      "FunctionTemplateDecl");

  public static ClangAstNode mkEnclosingFuncOrFileOrNull(ClangAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, FUNC_OR_FILE_TYPES);
  }

  /**
   * Walks upward from the parent and returns the nearest ancestor whose non-null type is in
   * haystack, or null once the root is passed.
   */
  private static ClangAstNode mkEnclosingNodeOfTypeOrNull(ClangAstNode node,
      Collection<String> haystack) {
    for (ClangAstNode runner = node.parentOrNull; null != runner; runner = runner.parentOrNull) {
      final String nodeKind = runner.getType();
      if ((null != nodeKind) && haystack.contains(nodeKind)) {
        return runner;
      }
    }
    return null;
  }

  /**
   * Treats a three-child node as a range case, which matches the body index chosen in
   * mkRealStartForCaseOrDefaultStmtOrNull.
   */
  public static boolean isGnuRangeCaseStmt(ClangAstNode node) {
    return node.getChildren().size() == 3;
  }

  /**
   * Deeply unrolls Default and Case statements which enclose other such statements to get the real
   * start as a subnode, i.e., the body.
   *
   * @return node with non-case, non-default body
   */
  public static ClangAstNode mkRealStartForCaseOrDefaultStmtOrNull(ClangAstNode node) {
    ClangAstNode runner = node;
    while (null != runner) {
      List<ClangAstNode> children;
      int pos;
      // The runner's type must be non-null here, since switching on a null string throws.
      switch (runner.getType()) {
        case "CaseStmt":
          children = runner.getChildren();
          // For "case 1: case 2: f();" the outer CaseStmt holds [1, CaseStmt]. Its body at index 1
          // is the inner CaseStmt, whose body at index 1 is f(), and f() is returned.
          pos = children.size() < 3 ? 1 : 2; // hasGnuRange ? 2 : 1
          runner = mkElemOrNull(children, pos);
          break;
        case "DefaultStmt":
          runner = mkElemOrNull(runner.getChildren(), 0);
          break;
        default:
          // not a case or default stmt
          return runner;
      }
    }
    // Reached only when a case or default node lacks the child at the expected index.
    return null;
  }

  /**
   * Only direct children count, so a declaration without a CompoundStmt child reports no body.
   */
  public static boolean hasFunctionOrMethodDeclBody(ClangAstNode functionDeclNode) {
    for (final ClangAstNode child : functionDeclNode.getChildren()) {
      if (Objects.equals("CompoundStmt", child.getType())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the node itself first, then its ancestors, and returns the first location that carries
   * a file.
   */
  public static String mkFileNameOrDefault(ClangAstNode node, String defaultFileName) {
    for (ClangAstNode runner = node; null != runner; runner = runner.parentOrNull) {
      if ((null != runner.loc) && (null != runner.loc.file)) {
        return runner.loc.file;
      }
    }
    return defaultFileName;
  }

  /**
   * For tagUsed "struct" and name "Foo" the result is "struct Foo". Without a tag, only the name
   * is returned.
   */
  public static String mkQualTypeFromTagAndNameOrNull(ClangAstNode node) {
    final String name = node.name;
    if (null == name) {
      return null;
    }
    final String tagUsed = node.tagUsed;
    if (null == tagUsed) {
      return name;
    }
    return tagUsed + " " + name;
  }

  /**
   * Matches on the kind suffix, so ImplicitCastExpr and CStyleCastExpr both qualify.
   */
  public static boolean isCastKind(ClangAstNode nodeOrNull) {
    if (null == nodeOrNull) {
      return false;
    }
    return nodeOrNull.kind.endsWith("CastExpr");
  }

  /**
   * A member access qualifies when its qualified type ends in "[]", "[0]" or "[1]", for example
   * "char [1]".
   */
  public static boolean isMemberAccessToTinyArray(ClangAstNode node) {
    if (!Objects.equals(node.kind, "MemberExpr")) {
      return false;
    }
    final String memberAccessQualType = node.getQualTypeOrEmpty();
    return memberAccessQualType.endsWith("[]") ||
      memberAccessQualType.endsWith("[0]") ||
      memberAccessQualType.endsWith("[1]");
  }

  /**
   * Same rule as the node overload, but for a raw map: "id" must be a string that starts with
   * "0x".
   */
  public static Long mkIdOrNull(Map<String, Object> node) {
    final Object idNode_ = node.get("id");
    if (idNode_ instanceof String) {
      final String idTxt = (String) idNode_;
      if (idTxt.startsWith("0x")) {
        return parseHexLong(idTxt.substring(2));
      }
    }
    return null;
  }

  public static Long mkIdOrNull(ClangAstNode node) {
    if ((node.id != null) && node.id.startsWith("0x")) {
      return parseHexLong(node.id.substring(2));
    }
    return null;
  }

  /**
   * Accumulates digits by Horner's rule. For "1f" the value goes 0*16+1=1, then 1*16+15=31.
   */
  public static long parseHexLong(String hexDigits) {
    long result = 0;
    final int len = hexDigits.length();
    int i = 0;
    while (i < len) {
      result = 16 * result + Character.digit(hexDigits.charAt(i++), 16);
    }
    return result;
  }

  /**
   * The descending iterator runs from tail to head. After push("a") then push("b") the deque is
   * [b,a], so the result is "a::b", outermost first.
   */
  public static String mkFullNamespaceOrEmtpy(Deque<String> namespaceStack) {
    if (namespaceStack.isEmpty()) {
      return "";
    }
    // reverse iterator
    final Iterator<String> iter = namespaceStack.descendingIterator();
    final StringBuilder fullNamespace = new StringBuilder();
    while (iter.hasNext()) {
      fullNamespace.append(iter.next());
      if (iter.hasNext()) {
        fullNamespace.append("::");
      }
    }
    return fullNamespace.toString();
  }

  /**
   * Adds a trailing separator, so ["a","b"] gives "a::b::". An empty stack gives "", so callers
   * can prefix it unconditionally.
   */
  public static String mkNamespacePfixForQualTypeOrEmpty(Deque<String> namespaceStack) {
    if (namespaceStack.isEmpty()) {
      return "";
    }
    return mkFullNamespaceOrEmtpy(namespaceStack) + "::";
  }

  /**
   * Resolves the mangled name of the function referenced by a callee expression, skipping
   * implicit casts.
   */
  public static String mkMangledNameOfCalledFunctionOrNull(ClangAstNode functionBeingCalledAstNode,
      CppSymbolTable symtab) {
    // Unwraps chains of implicit casts through their first child to reach the real callee
    // expression.
    ClangAstNode runner = functionBeingCalledAstNode;
    while ((null != runner) && Objects.equals("ImplicitCastExpr", runner.kind)) {
      runner = mkElemOrNull(runner.getChildren(), 0);
    }
    if ((null == runner) || (null == runner.kind)) {
      return null;
    }
    String refedId;
    String mangledNameOrNull = null;
    // Picks the declaration id by callee kind: DeclRefExpr uses its referencedDecl, MemberExpr
    // uses referencedMemberDecl, and UnresolvedLookupExpr uses its first lookup. A constructor
    // call instead builds its own "type/ctorType" name without an id.
    switch (runner.kind) {
      case "DeclRefExpr":
        final ClangAstNode.AstNodeReferencedDecl refedDecl = runner.referencedDecl;
        refedId = null == refedDecl ? null : refedDecl.id;
        break;
      case "MemberExpr":
        refedId = runner.referencedMemberDecl;
        break;
      case "CXXConstructExpr":
        mangledNameOrNull = runner.getQualTypeOrEmpty() + "/" + runner.getCtorQualTypeOrEmpty();
        refedId = null;
        break;
      case "UnresolvedLookupExpr":
        final List<ClangAstNode.AstNodeReferencedDecl> lookups = runner.lookups;
        refedId = (null == lookups || lookups.isEmpty()) ? null : lookups.get(0).id;
        break;
      default:
        refedId = null;
        break;
    }
    // A built constructor name wins. Otherwise the id is resolved through the symbol table, and a
    // null id returns null without a lookup.
    return null != mangledNameOrNull ?
        mangledNameOrNull :
        ((null == refedId) ? null : symtab.getRegisteredMangledNameForDeclIdOrNull(refedId));
  }

  /**
   * Constructor declarations get "name/qualType". All other callables use the mangled name, or the
   * plain name when that is absent.
   */
  public static String mkMangledNameForCallableDeclOrNull(ClangAstNode node) {
    final String kind = node.kind;
    if (null == kind) {
      return null;
    }
    if (kind.equals("CXXConstructorDecl")) {
      return node.name + "/" + node.getQualTypeOrEmpty();
    }
    String mangledName = node.mangledName;
    if (null == mangledName) {
      mangledName = node.name;
    }
    return mangledName;
  }

  /**
   * The callee sits at the operator call's first child, wrapped in any number of implicit casts.
   */
  public static String mkOperatorNameOrNull(ClangAstNode operatorCallNode) {
    ClangAstNode runner = mkElemOrNull(operatorCallNode.getChildren(), 0);
    while ((null != runner) && "ImplicitCastExpr".equals(runner.getType())) {
      runner = mkElemOrNull(runner.getChildren(), 0);
    }
    if (null == runner) {
      return null;
    }
    String name = null;
    // Kinds other than the two listed leave name null. The type must be non-null for the switch.
    switch (runner.getType()) {
      case "UnresolvedLookupExpr":
        name = runner.name;
        break;
      case "DeclRefExpr":
        final ClangAstNode.AstNodeReferencedDecl refed = runner.referencedDecl;
        if (null != refed) {
          name = refed.name;
        }
        break;
    }
    // Strips the keyword prefix, so "operator+" becomes "+".
    if ((null != name) && name.startsWith("operator")) {
      name = name.substring("operator".length());
    }
    return name;
  }

  /**
   * For #node which represents a declaration, perform an up walk on its parent hierarchy and figure
   * out the accessibility based on tag and access specifiers.
   */
  public static boolean isPublicClassMember(ClangAstNode node) {
    // Expects the node to have a parent, since the parent's type is read directly.
    final ClangAstNode parent = node.getParent();
    if (!"CXXRecordDecl".equals(parent.getType())) {
      // not child of a record
      return false;
    }
    // Members default to public in a struct or union and private otherwise, so access is decided
    // by the last AccessSpecDecl seen before the node among its siblings.
    String accessCandidate = ("struct".equals(parent.tagUsed) || "union".equals(parent.tagUsed))
        ? "public" : "private";
    // Each AccessSpecDecl updates the candidate before the node is reached. In "class { public:
    // int a; private: int b; }", a is public and b is not.
    for (final ClangAstNode child : parent.getChildren()) {
      if ("AccessSpecDecl".equals(child.getType()) && (null != child.access)) {
        accessCandidate = child.access;
      }
      if (child == node) {
        return "public".equals(accessCandidate);
      }
    }
    // Reached only when the node is not among its parent's children.
    return false;
  }

  /**
   * Each enclosing record or namespace name is inserted at the front, innermost first. So f inside
   * class C inside namespace N yields "N::C::f". Ancestor types must be non-null for the switch.
   */
  public static String mkQualTypeFromDecl(ClangAstNode declNode) {
    final StringBuilder sb = new StringBuilder();
    sb.append(declNode.name);
    for (ClangAstNode runner = declNode.parentOrNull; null != runner; runner =
        runner.parentOrNull) {
      switch (runner.getType()) {
        case "CXXRecordDecl":
        case "NamespaceDecl":
          sb.insert(0, runner.name + "::");
          break;
        default:
          // ignore
      }
    }
    return sb.toString();
  }

}
