/*
 * Static helpers that walk and interpret a Clang-derived AST made of CppAstNode objects. They
 * filter children by node kind, search descendants depth-first, and climb parentOrNull to find
 * enclosing functions, loops, switches, namespaces or files. Names are built from what they find:
 * namespace paths, qualified type names, type FQNs and operator names. Hex ids of the form "0x..."
 * are parsed to longs and used as keys into caller-supplied maps or an
 * IMangledNameForDeclIdProvider to resolve mangled names of called or declared functions. No state
 * is held; accumulator methods append to the collection the caller passes in.
 */
package io.mend.analysis.cpp.core.clang;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppAstUtil {
  /**
   * Returns the text of the node reached by following kindNames as a path of first children, or
   * null if any step finds no match.
   */
  public static String txtForKindNamesOrNull(CppAstNode base, String... kindNames) {
    CppAstNode node = descendantForKindNamesOrNull(base, kindNames);
    return null == node ? null : node.mkTxt();
  }

  /**
   * Follows kindNames one level per name, each time taking the first child of that kind. For
   * example, ("A","B") finds the first A child of base, then the first B child of that A. With no
   * names at all, base itself is returned.
   */
  public static CppAstNode descendantForKindNamesOrNull(CppAstNode base, String... kindNames) {
    CppAstNode runner = base;
    for( String kindName : kindNames ) {
      runner = firstChildWithTypeNameOrNull(runner, kindName);
      if( null == runner ) {
        break;
      }
    }
    return runner;
  }

  /**
   * Linear scan in child order; Objects.equals lets a null kindName match a child whose type is
   * null.
   */
  private static CppAstNode firstChildWithTypeNameOrNull(CppAstNode base, String kindName) {
    List<CppAstNode> children = base.getChildren();
    for( CppAstNode child : children ) {
      if( Objects.equals(kindName, child.getType()) ) {
        return child;
      }
    }
    return null;
  }

  /**
   * True only when a single child matches both the kind and the text, not when one child has the
   * kind and another has the text.
   */
  public static boolean hasChildOfTypeWithTxt(CppAstNode base, String kindName, String needle) {
    for( CppAstNode child : base.getChildren() ) {
      if( Objects.equals(child.getType(), kindName) && Objects.equals(child.mkTxt(), needle) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Children whose getType() is null are skipped; accu is appended to, never cleared.
   */
  public static void fillInTypedChildren(CppAstNode base, Collection<CppAstNode> accu) {
    for( CppAstNode c : base.getChildren() ) {
      if( null != c.getType() ) {
        accu.add(c);
      }
    }
  }

  public static CppAstNode getFirstTypedChild(CppAstNode base) {
    for( CppAstNode c : base.getChildren() ) {
      if( null != c.getType() ) {
        return c;
      }
    }
    return null;
  }

  /**
   * Same filter as fillInTypedChildren, but the result goes into a fresh list.
   */
  public static List<CppAstNode> mkNamedChildren(CppAstNode node) {
    ArrayList<CppAstNode> result = new ArrayList<>();
    for( CppAstNode c : node.getChildren() ) {
      if( null != c.getType() ) {
        result.add(c);
      }
    }
    return result;
  }

  /**
   * Bounds-checked get: a negative or too-large idx yields null instead of an exception.
   */
  public static CppAstNode mkElemOrNull(List<CppAstNode> nodes, int idx) {
    if( idx >= 0 && idx < nodes.size() ) {
      return nodes.get(idx);
    }
    return null;
  }

  public static void collectChildrenWithKindName(
      CppAstNode node, String kindName, List<CppAstNode> accu) {
    for( CppAstNode c : node.getChildren() ) {
      if( Objects.equals(kindName, c.getType()) ) {
        accu.add(c);
      }
    }
  }

  /**
   * Like collectChildrenWithKindName, but also drops children flagged isImplicit.
   */
  public static void collectNoImplicitChildrenWithKindName(
      CppAstNode node, String kindName, List<CppAstNode> accu) {
    for( CppAstNode c : node.getChildren() ) {
      if( Objects.equals(kindName, c.getType()) && !c.isImplicit ) {
        accu.add(c);
      }
    }
  }

  /**
   * Iterative pre-order depth-first search that never tests base itself. Children are pushed in
   * reverse, so popping from the list end visits them left to right. For example, children [A,B]
   * are stored as [B,A]; A is popped first and its whole subtree is searched before B.
   */
  public static CppAstNode mkFirstStrictDescendantWithKindNameByDfsOrNull(
      CppAstNode base, String kindName) {
    ArrayList<CppAstNode> work = new ArrayList<CppAstNode>();
    work.addAll(Lists.reverse(base.getChildren()));
    while( !work.isEmpty() ) {
      CppAstNode cur = work.remove(work.size() - 1);
      if( Objects.equals(kindName, cur.getType()) ) {
        return cur;
      }
      work.addAll(Lists.reverse(cur.getChildren()));
    }
    return null;
  }

  public static void collectChildrenWithKindsInSet(
      CppAstNode base, Set<String> kindNames, List<CppAstNode> accu) {
    for( CppAstNode c : base.getChildren() ) {
      // The null check means a typed child is required before the set is consulted.
      if( null != c.getType() && kindNames.contains(c.getType()) ) {
        accu.add(c);
      }
    }
  }

  /**
   * Unwraps nested ParenExpr nodes while each has exactly one child; a ParenExpr with zero or
   * several children gives null. A base that is not a ParenExpr is returned unchanged.
   */
  public static CppAstNode getNonParenExprChildInParenExprOrNull(CppAstNode base) {
    CppAstNode curr = base;
    while( curr.getType().equals("ParenExpr") ) {
      List<CppAstNode> children = curr.getChildren();
      if( children.size() != 1 ) {
        return null;
      }
      curr = children.get(0);
    }
    return curr;
  }

  /**
   * Matches the modifier only as a whole word followed by a space, at the start or in the middle.
   * So "const int" matches "const", but "constexpr int" does not, and neither does a trailing "int
   * const", since no space follows it.
   */
  public static boolean hasTypeModifier(String qualTypeOrEmpty, String modifier) {
    return qualTypeOrEmpty.startsWith(modifier + " ")
        || qualTypeOrEmpty.contains(" " + modifier + " ");
  }
  /**
   * Declaration kinds that a return statement belongs to.
   */
  private static final List<String> RETURN_CONTAINER_TYPES = List.of(
      "FunctionDecl", "FunctionTemplateDecl", "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl"
  );

  public static CppAstNode mkEnclosingReturnContainerOrNull(CppAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, RETURN_CONTAINER_TYPES);
  }
  /**
   * Loop and switch kinds that a break statement leaves.
   */
  private static final List<String> BREAK_CONTAINER_TYPES = List.of(
"WhileStmt", "DoStmt", "ForStmt", "CXXForRangeStmt", "SwitchStmt"
  );

  public static CppAstNode mkEnclosingBreakContainerOrNull(CppAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, BREAK_CONTAINER_TYPES);
  }

  /**
   * Loop kinds only, since continue does not apply to a switch.
   */
  private static final List<String> CONTINUE_CONTAINER_TYPES = List.of(
"WhileStmt", "DoStmt", "ForStmt", "CXXForRangeStmt"
  );
  public static CppAstNode mkEnclosingContinueContainerOrNull(CppAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, CONTINUE_CONTAINER_TYPES);
  }

  private static final List<String> SWITCH_STMT_TYPE = List.of(
      "SwitchStmt"
  );
  public static CppAstNode mkEnclosingSwitchStmtOrNull(CppAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, SWITCH_STMT_TYPE);
  }

  /**
   * Function kinds plus TranslationUnitDecl, so code outside any function resolves to the file
   * node.
   */
  private static final List<String> FUNC_OR_FILE_TYPES = List.of(
      "FunctionDecl", "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl", "TranslationUnitDecl",
      "FunctionTemplateDecl"
  );
  public static CppAstNode mkEnclosingFuncOrFileOrNull(CppAstNode node) {
    return mkEnclosingNodeOfTypeOrNull(node, FUNC_OR_FILE_TYPES);
  }

  /**
   * Strict ancestor search starting at parentOrNull, so node itself never matches; the nearest
   * matching ancestor wins.
   */
  private static CppAstNode mkEnclosingNodeOfTypeOrNull(CppAstNode node, Collection<String> haystack) {
    for( CppAstNode runner = node.parentOrNull; null != runner; runner = runner.parentOrNull ) {
      String nodeKind = runner.getType();
      if( nodeKind != null && haystack.contains(nodeKind) ) {
        return runner;
      }
    }
    return null;
  }

  /**
   * Only counts children: three children is taken as the GNU "case lo ... hi:" range form.
   */
  public static boolean isGnuRangeCaseStmt(CppAstNode node) {
    return node.getChildren().size() == 3;
  }

  /**
   * Descends through chains of labels, such as "case 1: case 2: x;", to the first statement that
   * is not a case or default label. A CaseStmt holds its substatement at index 1, or at index 2
   * when it has three or more children (the range form). A DefaultStmt holds it at index 0. A
   * missing child ends the loop with null.
   */
  public static CppAstNode mkRealStartForCaseOrDefaultStmtOrNull(CppAstNode node) {
    CppAstNode runner = node;
    while( null != runner ) {
      switch( runner.getType() ) {
        case "CaseStmt" -> {
          List<CppAstNode> children = runner.getChildren();
          int pos = children.size() < 3 ? 1 : 2;
          runner = mkElemOrNull(children, pos);
        }

        case "DefaultStmt" -> runner = mkElemOrNull(runner.getChildren(), 0);
        default -> {
          return runner;
        }
      }
    }
    return runner;
  }

  /**
   * A CompoundStmt child marks a body; a CXXCtorInitializer child also counts, so a constructor
   * with an initializer list is treated as having a body.
   */
  public static boolean hasFunctionOrMethodDeclBody(CppAstNode functionDeclNode) {
    for( CppAstNode child : functionDeclNode.getChildren() ) {
      if( Objects.equals("CompoundStmt", child.getType()) ) {
        return true;
      }
      if( Objects.equals("CXXCtorInitializer", child.getType()) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts at node itself and goes upward, so a node without a location reports the file of its
   * nearest ancestor that has one.
   */
  public static String mkFileNameOrDefault(CppAstNode node, String defaultFileName) {
    for( CppAstNode runner = node; null != runner; runner = runner.parentOrNull ) {
      if( null != runner.loc && null != runner.loc.file ) {
        return runner.loc.file;
      }
    }
    return defaultFileName;
  }

  /**
   * Checks the kind field, so any kind ending in CastExpr matches, such as ImplicitCastExpr or
   * CStyleCastExpr.
   */
  public static boolean isCastKind(CppAstNode nodeOrNull) {
    if( null != nodeOrNull && null != nodeOrNull.kind ) {
      return nodeOrNull.kind.endsWith("CastExpr");
    }
    return false;
  }

  /**
   * Flags member accesses whose type is an array of unspecified size, zero elements or one
   * element, e.g. a type ending in "[1]".
   */
  public static boolean isMemberAccessToTinyArray(CppAstNode node) {
    if( !Objects.equals(node.kind, "MemberExpr") ) {
      return false;
    }
    String memberAccessQualType = node.getQualTypeOrEmpty(true);
    return memberAccessQualType.endsWith("[]")
        || memberAccessQualType.endsWith("[0]")
        || memberAccessQualType.endsWith("[1]");
  }

  /**
   * Reads "id" from a raw map; only a String starting with "0x" yields a value, anything else
   * gives null.
   */
  public static Long mkIdOrNull(Map<String, Object> node) {
    Object idValue = node.get("id");
    if( idValue instanceof String idTxt) {
      if( idTxt.startsWith("0x")) {
        return parseHexLong(idTxt.substring(2));
      }
    }
    return null;
  }

  public static Long mkIdOrNull(CppAstNode node) {
    return mkIdOrNull(node.id);
  }

  /**
   * For example, "0x1a" gives 26; null or a string without the prefix gives null.
   */
  public static Long mkIdOrNull(String idOrNull) {
    if( idOrNull != null && idOrNull.startsWith("0x") ) {
      return parseHexLong(idOrNull.substring(2));
    }
    return null;
  }

  /**
   * Accumulates base-16 digits left to right. For example, "ff" gives 15, then 16*15+15 = 255.
   */
  public static long parseHexLong(String hexDigits) {
    long result = 0;
    for( int i = 0, len = hexDigits.length(); i < len; ) {
      result = 16 * result + Character.digit(hexDigits.charAt(i++), 16);
    }
    return result;
  }

  public static String mkFullNamespaceOrEmtpy(CppAstNode node) {
    return mkNamespaceOrEmptyHelper(node, null, "::");
  }

  /**
   * Appends "::" only when some namespace was found, so a node at global scope gives "" rather
   * than "::".
   */
  public static String mkNamespacePfixForQualTypeOrEmpty(CppAstNode node) {
    String namespace = mkNamespaceOrEmptyHelper(node, null, "::");
    if( namespace.isEmpty() ) {
      return "";
    }
    return namespace + "::";
  }

  /**
   * Walks from node upward; outer namespaces are met later, so each name is inserted at the front.
   * For a node in namespace a { namespace b { } }, b first gives "b", then a adds the delimiter to
   * give "::b" and then "a::b". A prefix, when given, is inserted before every namespace name, not
   * once.
   */
  public static String mkNamespaceOrEmptyHelper(CppAstNode node, String prefixOrNull, String delimiterOrNull) {
    StringBuilder buf = new StringBuilder();
    for( CppAstNode runner = node; null != runner; runner = runner.parentOrNull ) {
      if( "NamespaceDecl".equals(runner.getType()) ) {
        String nameOrNull = getNamespaceNameOrNullForFilterOut(runner);
        if( null != nameOrNull ) {
          if( null != delimiterOrNull && !buf.isEmpty() ) {
            buf.insert(0, delimiterOrNull);
          }
          buf.insert(0, nameOrNull);
          if( null != prefixOrNull ) {
            buf.insert(0, prefixOrNull);
          }
        }
      }
    }
    return buf.toString();
  }

  /**
   * Anonymous namespaces have a null name and are shown as "-anonymous-"; names starting with "__"
   * return null, so callers leave them out of the path.
   */
  public static String getNamespaceNameOrNullForFilterOut(CppAstNode namespaceNode) {
    String name = namespaceNode.name;
    if( null == name) {
      return "-anonymous-";
    } else if( name.startsWith("__")) {
      // filter out
      return null;
    } else {
      return name;
    }
  }

  /**
   * Resolves the callee expression of a call to a mangled name after peeling ImplicitCastExpr
   * wrappers. DeclRefExpr uses the referenced decl id, MemberExpr the referenced member id, and
   * UnresolvedLookupExpr its first lookup candidate. Each such hex id is parsed and passed to the
   * provider. Any other kind gives null.
   */
  public static String mkMangledNameOfCalledFunctionOrNull(
      CppAstNode functionBeingCalledAstNode,
      IMangledNameForDeclIdProvider mangledNameForDeclIdProvider) {
    String refedId;
    CppAstNode runner = functionBeingCalledAstNode;
    while( null != runner && Objects.equals("ImplicitCastExpr", runner.kind) ) {
      runner = mkElemOrNull(runner.getChildren(), 0);
    }
    if( null == runner || null == runner.kind ) {
      return null;
    }
    String mangledNameOrNull = null;
    switch( runner.kind ) {
      case "DeclRefExpr" -> {
        CppAstNode.AstNodeReferencedDecl refedDecl = runner.referencedDecl;
        refedId = null == refedDecl ? null : refedDecl.id;
      }

      case "MemberExpr" -> refedId = runner.referencedMemberDecl;
      case "CXXConstructExpr" -> {
        // Constructor calls bypass the provider and are named by the constructed type and the
        // constructor's type, joined by "/".
        mangledNameOrNull = runner.getQualTypeOrEmpty(true) + "/" + runner.getCtorQualTypeOrEmpty();
        refedId = null;
      }

      case "UnresolvedLookupExpr" -> {
        List<CppAstNode.AstNodeReferencedDecl> lookups = runner.lookups;
        refedId = null == lookups || lookups.isEmpty() ? null : lookups.get(0).id;
      }

      default -> refedId = null;
    }
    Long refedIdLongOrNull = mkIdOrNull(refedId);
    return null != mangledNameOrNull
            ? mangledNameOrNull
            : null == refedIdLongOrNull
              ? null
              : mangledNameForDeclIdProvider.getMangledNameForAstIdOrNull(refedIdLongOrNull);
  }

  /**
   * A redeclaration (both parentDeclContextId and previousDecl set) reuses the name recorded for
   * its previous declaration, keyed by the raw id string. Otherwise, or when no entry exists, the
   * name is computed from the node itself.
   */
  public static String mkMangledNameForCallableDeclOrNullForStringKeyMap(
      CppAstNode node, Map<String, String> astIdToMangledName) {
    if( null != node.parentDeclContextId && null != node.previousDecl ) {
      String mangledName = astIdToMangledName.get(node.previousDecl);
      if( null != mangledName ) {
        return mangledName;
      }
    }
    return mkMangledNameForCallableDeclOrNull(node);
  }

  /**
   * Same as the string-keyed variant, but previousDecl is first parsed from hex, so "0x1a" is
   * looked up as 26L.
   */
  public static String mkMangledNameForCallableDeclOrNullForLongKeyMap(
      CppAstNode node, Map<Long, String> astIdToMangledName) {
    if( null != node.parentDeclContextId && null != node.previousDecl ) {
      Long orgId = mkIdOrNull(node.previousDecl);
      if( null != orgId ) {
        String mangledName = astIdToMangledName.get(orgId);
        if( null != mangledName ) {
          return mangledName;
        }
      }
    }
    return mkMangledNameForCallableDeclOrNull(node);
  }

  /**
   * Constructors are named "className/ctorType"; other kinds use mangledName and fall back to the
   * plain name, which may itself be null.
   */
  private static String mkMangledNameForCallableDeclOrNull(CppAstNode node) {
    String kind = node.kind;
    if( null == kind ) {
      return null;
    }
    if( kind.equals("CXXConstructorDecl")) {
      String name = createFqnOfClassForMangledName(node);
      return name + "/" + node.getQualTypeOrEmpty(true);
    } else {
      String mangledName = node.mangledName;
      if( null == mangledName ) {
        mangledName = node.name;
      }
      return mangledName;
    }
  }

  /**
   * Takes the class name from an enclosing CXXRecordDecl when the parent is one, otherwise from
   * the node's own qualified path; a node without a parent uses its bare name. Under a
   * ClassTemplateSpecializationDecl the types of its TemplateArgument children are appended, e.g.
   * "ns::Box<int, char>".
   */
  private static String createFqnOfClassForMangledName(CppAstNode node) {
    StringBuilder nodeName = new StringBuilder();
    CppAstNode parent = node.parentOrNull;
    if( parent != null) {
      if( parent.getType().equals("CXXRecordDecl") ) {
        nodeName.append(mkQualTypeFromDecl(parent));
      } else
      {
        nodeName.append(mkQualTypeFromDecl(node));
      }
    } else
    {
      nodeName.append(node.name);
    }
    if( null != parent && "ClassTemplateSpecializationDecl".equals(parent.getType()) ) {
      ArrayList<String> templateArgumentQualTypes = new ArrayList<>();
      for( CppAstNode child : parent.getChildren() ) {
        if( "TemplateArgument".equals(child.getType()) ) {
          templateArgumentQualTypes.add(child.getQualTypeOrEmpty(true));
        }
      }
      nodeName.append("<");
      nodeName.append(String.join(", ", templateArgumentQualTypes));
      nodeName.append(">");
      return nodeName.toString();
    } else
    {
      return nodeName.toString();
    }
  }

  /**
   * Reads the callee from the first child, peeling ImplicitCastExpr, and strips a leading
   * "operator", so "operator+=" becomes "+=". Only UnresolvedLookupExpr and DeclRefExpr yield a
   * name.
   */
  public static String mkOperatorNameOrNull(CppAstNode operatorCallNode) {
    CppAstNode runner = mkElemOrNull(operatorCallNode.getChildren(), 0);
    while( null != runner && "ImplicitCastExpr".equals(runner.getType()) ) {
      runner = mkElemOrNull(runner.getChildren(), 0);
    }
    if( null == runner ) {
      return null;
    }
    String name = null;
    switch( runner.getType() )
    {
      case "UnresolvedLookupExpr" -> name = runner.name;
      case "DeclRefExpr" -> {
        CppAstNode.AstNodeReferencedDecl refed = runner.referencedDecl;
        if( null != refed ) {
          name = refed.name;
        }
      }

      default -> {
      }
    }

    if( null != name && name.startsWith("operator") ) {
      name = name.substring(8);
    }
    return name;
  }

  /**
   * A redeclaration is public if its previous declaration was already recorded, so previous
   * declarations must be processed first. Otherwise, only direct children of a CXXRecordDecl can
   * be added.
   */
  public static void addIfIsPublicClassMember(CppAstNode node, Set<Long> isPublicClassMemberAccu) {
    Long astId = mkIdOrNull(node);
    if( null == astId ) {
      return;
    }
    if( null != node.parentDeclContextId && null != node.previousDecl ) {
      Long orgId = mkIdOrNull(node.previousDecl);
      if( null != orgId ) {
        if( isPublicClassMemberAccu.contains(orgId) ) {
          isPublicClassMemberAccu.add(astId);
          return;
        }
      }
    }
    CppAstNode parent = node.getParent();
    if( !"CXXRecordDecl".equals(parent.getType()) ) {
      return;
    }
    // Default access is public for struct and union and private otherwise; each AccessSpecDecl
    // before the node changes it, so the last one preceding the node decides.
    String accessCandidate = "struct".equals(parent.tagUsed) || "union".equals(parent.tagUsed)
        ? "public" : "private";
    for( CppAstNode child : parent.getChildren() ) {
      if( "AccessSpecDecl".equals(child.getType()) && null != child.access ) {
        accessCandidate = child.access;
      }
      // Identity comparison: the access in force where the node sits decides, and later
      // AccessSpecDecl children no longer affect it.
      if( child == node && "public".equals(accessCandidate) ) {
        isPublicClassMemberAccu.add(astId);
      }
    }
  }

  /**
   * Prepends enclosing namespace and record names while climbing. For example, a member X of
   * struct S in namespace n gives "n::S::X". Namespaces filtered out by
   * getNamespaceNameOrNullForFilterOut are skipped.
   */
  public static String mkQualTypeFromDecl(CppAstNode declNode) {
    StringBuilder sb = new StringBuilder();
    sb.append(declNode.name);
    for( CppAstNode runner = declNode.parentOrNull; null != runner; runner = runner.parentOrNull ) {
      if( noParentForQualTypeAndFqnFromDecl(runner, declNode) ) {
        break;
      }
      switch( runner.getType() )
      {
        case "NamespaceDecl" -> {
          String nameOrNull = getNamespaceNameOrNullForFilterOut(runner);
          if( null != nameOrNull ) {
            sb.insert(0, nameOrNull + "::");
          }
        }

        case "CXXRecordDecl" -> sb.insert(0, runner.name + "::");
      }

    }

    return sb.toString();
  }

  /**
   * Stops the climb at a function-like parent only when the declaration is itself a record, so a
   * class local to a function gets no qualification from the function's enclosing scopes.
   */
  public static boolean noParentForQualTypeAndFqnFromDecl(CppAstNode parent, CppAstNode declNode) {
    if( !"CXXRecordDecl".equals(declNode.getType()) ) {
      return false;
    }
    switch( parent.getType() )
    {
      case "FunctionDecl":
        return true;

      case "FunctionTemplateDecl":
        return true;

      case "CXXMethodDecl":
        return true;

      case "CXXConstructorDecl":
        return true;

      case "CXXDestructorDecl":
        return true;
    }

    return false;
  }

  /**
   * Builds "parentFqn/ty:name" with "enum " before enum names. For example, an enum Color whose
   * parent has no FQN gives "/ty:enum Color". A type without a name gives null.
   */
  public static String mkTypeFqnOrNull(CppAstNode typeDeclNode) {
    String name = typeDeclNode.name;
    if( null == name ) {
      return null;
    }
    boolean isEnumDecl = typeDeclNode.getType().equals("EnumDecl");
    String parentFqnOrNull = CppFqnUtilCore.mkFqnOrNullForDecl(typeDeclNode.parentOrNull);
    return (parentFqnOrNull == null ? "" : parentFqnOrNull)
        + "/ty:"
        + (isEnumDecl ? "enum " : "")
        + name;
  }

  /**
   * Any text Long.parseLong rejects, including null and values outside long range, yields
   * Long.MAX_VALUE instead of an exception.
   */
  public static long parseLongRobustly(String literalAsDecimalString) {
    try {
      return Long.parseLong(literalAsDecimalString);
    } catch( NumberFormatException ex ) {
      log.info("Unable to parse {} as long value, assuming Long.MAX_VALUE", literalAsDecimalString);
      return Long.MAX_VALUE;
    }
  }

  /**
   * Returns the union type when an array-typed member is accessed on an object whose type starts
   * with "union "; otherwise null.
   */
  public static String mkUnionQualTypeIfThisReferencesAnArrayMemberInAUnion(CppAstNode memberExprNode) {
    String qualTypeOfMember = memberExprNode.getQualTypeOrEmpty(false);
    if( !QualTypeParsing.isArrayQualType(qualTypeOfMember) ) {
      return null;
    }
    CppAstNode firstChild = mkElemOrNull(memberExprNode.getChildren(), 0);
    if( null == firstChild ) {
      return null;
    }
    String qualTypeOfFirstChild = firstChild.getQualTypeOrEmpty(false);
    if( !qualTypeOfFirstChild.startsWith("union ") ) {
      return null;
    }
    return qualTypeOfFirstChild;
  }

  /**
   * The literal's value arrives as a decimal code string, so "65" gives "A". The cast keeps only
   * the low 16 bits, so the Long.MAX_VALUE fallback becomes U+FFFF.
   */
  public static String convertCharacterLiteral(CppAstNode node) {
    assert "CharacterLiteral".equals(node.getType());
    String literalAsDecimalString = node.value;
    long value = parseLongRobustly(literalAsDecimalString);
    return "" + (char) value;
  }
}
