/*
 * Static helpers over PythonAstNode trees for control-flow questions and for turning import
 * statements into ImportInfo records. Loop, return and graph-boundary tests classify a node by
 * kind() against fixed lists, while the ancestor helpers climb parentOrNull links. The import
 * helpers read the alias children under the field "names" and take each literal from a child's
 * primitive; for plain imports they also emit one record per enclosing package name.
 */
package io.mend.analysis.python.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PythonAstNodeUtil {
	public static boolean isTypeDeclaration(PythonAstNode astNode) {
		return astNode.isKind("ClassDef");
	}

	/**
	 * Returns the root of the AST.
	 */
	public static PythonAstNode mkRoot(PythonAstNode astNode) {
		while (null != astNode.parentOrNull)
			astNode = astNode.parentOrNull;
		return astNode;
	}
	/**
	 * Break and continue resolve to the same loop kinds; return targets are the definitions,
	 * Lambda and Module.
	 */
	private static final List<String> BREAK_TARGET_NODE_KINDS = List.of(
			"For", "AsyncFor", "While"
	);
	private static final List<String> CONTINUE_TARGET_NODE_KINDS = List.of(
			"For", "AsyncFor", "While"
	);
	private static final List<String> RETURN_TARGET_TYPES = List.of(
			"FunctionDef", "AsyncFunctionDef", "ClassDef", "Lambda", "Module"
			);
	
	/**
	 * Is node `nodeOrNull` either the boundary of the control flow graph, or a type declaration?
	 */
	public static boolean isLeavingCfg(PythonAstNode nodeOrNull) {
		// A null node counts as leaving the graph, so an upward walk that runs past the root stops
		// here; Lambda is not a boundary here, though it is a return target.
		if (null == nodeOrNull)
			return true;
		return switch (nodeOrNull.kind()) {
		case "Module", "FunctionDef", "AsyncFunctionDef", "ClassDef" -> true;
		default -> false;
		};
	}
	public static boolean isContinueTarget(PythonAstNode candidate) {
		return CONTINUE_TARGET_NODE_KINDS.contains(candidate.kind());
	}
	public static boolean isBreakTarget(PythonAstNode candidate) {
		return BREAK_TARGET_NODE_KINDS.contains(candidate.kind());
	}
	public static boolean isReturnTarget(PythonAstNode node) {
		return RETURN_TARGET_TYPES.contains(node.kind());
	}
	public static PythonAstNode mkTryOrWithStatementBeingLeftOrNull(PythonAstNode cur) {
		// Only the direct parent is tested: a statement in a try or with body or handler is
		// reported, one in finalbody is not, and deeper descendants give null.
		if (    null != cur.parentOrNull
			&&	(	cur.parentOrNull.isKind("Try")
				||	cur.parentOrNull.isKind("TryStar")
				||	cur.parentOrNull.isKind("With")
				||	cur.parentOrNull.isKind("AsyncWith")
				)
			&& !"finalbody".equals(cur.fieldName()))
			return cur.parentOrNull;
		return null;
	}
	public static PythonAstNode mkNearestAncestorOfKindOrNull(PythonAstNode cur, String... kinds) {
		List<String> kindsList = Arrays.asList(kinds);
		// The do-while steps to the parent first, so cur itself never matches; the result is null
		// when no ancestor has one of the kinds.
		do {
			cur = cur.parentOrNull;
		} while (null != cur && !kindsList.contains(cur.kind()));
		return cur;
	}

	public static PythonAstNode mkInnermostContainingTypeDeclarationOrNull(PythonAstNode node) {
		// Unlike mkNearestAncestorOfKindOrNull, this may return the start node itself.
		for (; null != node; node = node.parentOrNull)
			if (isTypeDeclaration(node))
				break;
		return node;
	}
	/** same as {@link PythonAstNode#getChildrenForFieldNames} but operates on multiple alternative field names */
	public static List<PythonAstNode> mkChildrenWithAlternativeFieldNameOrNull(PythonAstNode base, String... alternatives) {
		// Each alternative is a single field step; results are concatenated in the order of the
		// alternatives, and an empty list, never null, is returned when none match.
		ArrayList<PythonAstNode> result = new ArrayList<>();
		for (String alternative: alternatives)
			result.addAll(base.getChildrenForFieldNames(alternative));
		return result;
	}
	
	/**
	 * n must be of kind "ImportFrom"
	 */
	public static List<ImportInfo> mkImportInfosForImportFromNode(PythonAstNode n, boolean withLocalNameAstNode) {
		ArrayList<ImportInfo> result = new ArrayList<>();
		PythonAstNode moduleAst = n.getChildForFieldNameOrNull("module");
		// A module primitive rendered as "None" is treated like a missing module, giving an empty
		// module name.
		String importedModuleName = mkPrimitiveStringOrDefault(moduleAst, "");
		if (importedModuleName.equals("None"))
			importedModuleName = "";
		PythonAstNode levelAst = n.getChildForFieldNameOrNull("level");
		// -1 marks a level that is absent or not an integer.
		int levelOrMinus1 = mkPrimitiveIntegerOrDefault(levelAst, -1);
		List<PythonAstNode> aliases = n.getChildrenForFieldNames("names");
		for (PythonAstNode alias: aliases) {
			PythonAstNode nameAst = alias.getChildForFieldNameOrNull("name");
			String name = Objects.toString(nameAst.primitive); // name may be dotted("aa.bb.cc")
			PythonAstNode asNameAst = alias.getChildForFieldNameOrNull("asname");
			// The alias is used only when the asname child has kind "str"; otherwise the imported
			// name is also the local name. For example, "from a.b import c as d" gives
			// ImportInfo("c", "d", "a.b", level, the asname node).
			String asNameOrNull = null == asNameAst ? null : !asNameAst.k.equals("str") ?
					null :
					Objects.toString(asNameAst.primitive);
			String asName = null == asNameOrNull ? name : asNameOrNull;
			PythonAstNode localNameAstNodeOrNull = !withLocalNameAstNode ? null : null == asNameOrNull ? nameAst : asNameAst;
			result.add(new ImportInfo(name, asName, importedModuleName, levelOrMinus1, localNameAstNodeOrNull));
		}
		return result;
	}
	
	/**
	 * n must be of kind "Import"
	 */
	public static List<ImportInfo> mkImportInfosForImportNode(PythonAstNode n, boolean withLocalNameAstNode) {
		ArrayList<ImportInfo> result = new ArrayList<>();
		List<PythonAstNode> aliases = n.getChildrenForFieldNames("names");
		// alias is of kind "alias"; child(parent) "Import"
		for (PythonAstNode alias: aliases) {
			PythonAstNode nameAst = alias.getChildForFieldNameOrNull("name");
			String name = Objects.toString(nameAst.primitive); // name may be dotted("aa.bb.cc")
			PythonAstNode asNameAst = alias.getChildForFieldNameOrNull("asname");
			String asNameOrNull = null == asNameAst ? null : !asNameAst.k.equals("str") ?
					null :
					Objects.toString(asNameAst.primitive);
			// For "import a.b.c" the first record is ImportInfo("c", "c", "a.b", 0, the name
			// node).
			String lastComponentOfDotSeparatedName = mkLastComponentOfDotSeparatedName(name);
			String asName = null == asNameOrNull ? lastComponentOfDotSeparatedName : asNameOrNull;
			PythonAstNode localNameAstNodeOrNull = !withLocalNameAstNode ? null : null == asNameOrNull ? nameAst : asNameAst;
			String parentModuleName = mkParentModuleName(name);
			result.add(new ImportInfo(lastComponentOfDotSeparatedName, asName, parentModuleName, 0, localNameAstNodeOrNull));
			// Without an alias, each enclosing package is also recorded: continuing the example,
			// ("b","b","a") and then ("a","a",""). The node for each record is found by following
			// one "value" child per step; it is null once a step is missing or when
			// withLocalNameAstNode is false.
			if (null == asNameOrNull) { 
				PythonAstNode innerLocalAstNameOrNull = nameAst;
				while (!parentModuleName.isEmpty()) {
					String nextParentModuleName = mkParentModuleName(parentModuleName);
					if (!withLocalNameAstNode || null == innerLocalAstNameOrNull)
						innerLocalAstNameOrNull = null;
					else
						innerLocalAstNameOrNull = innerLocalAstNameOrNull.getChildForFieldNameOrNull("value");
					String lastComponent = mkLastComponentOfDotSeparatedName(parentModuleName);
					result.add(new ImportInfo(lastComponent, lastComponent, nextParentModuleName, 0, innerLocalAstNameOrNull));
					parentModuleName = nextParentModuleName;
				}
			}
		}
		return result;
	}
	static String mkParentModuleName(String dotSeparatedName) {
		// "a.b.c" gives "a.b" and "a" gives ""; the empty result ends the loop in
		// mkImportInfosForImportNode.
		int lastDotIdx = dotSeparatedName.lastIndexOf('.');
		if (-1 == lastDotIdx)
			return "";
		return dotSeparatedName.substring(0, lastDotIdx);
	}
	static String mkLastComponentOfDotSeparatedName(String dotSeparatedName) {
		int lastDotIdx = dotSeparatedName.lastIndexOf('.');
		if (-1 == lastDotIdx)
			return dotSeparatedName;
		return dotSeparatedName.substring(lastDotIdx + 1);
	}

	/**
	 * Any parse failure, such as a primitive "1.0", falls back to dflt, as do a null node and a
	 * null primitive.
	 */
	static int mkPrimitiveIntegerOrDefault(PythonAstNode astOrNull, int dflt) {
		if (null == astOrNull)
			return dflt;
		Object primitiveField = astOrNull.primitive;
		if (null == primitiveField)
			return dflt;
		try {
			return Integer.parseInt(primitiveField.toString());
		} catch (Exception ex) {
			return dflt;
		}
	}
	static String mkPrimitiveStringOrDefault(PythonAstNode ast, String dflt) {
		if (null == ast || null == ast.primitive)
			return dflt;
		return ast.primitive.toString();
	}
}
