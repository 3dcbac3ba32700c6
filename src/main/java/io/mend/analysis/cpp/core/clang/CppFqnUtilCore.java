package io.mend.analysis.cpp.core.clang;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CppFqnUtilCore {

	public static final String NAMESPACE_PFIX = "/ns:";
	public static final String FUNC_PFIX = "/fu:";
	public static final String TYPE_PFIX = "/ty:";
	public static final String VAR_PFIX = "/va:";
	// "em" stands for "enum member".
	public static final String ENUM_MEMBER_PFIX = "/em:";
	
	/**
	 * Builds something like "/ns:a/ty:B/fu:f" from the outermost qualifying node down; returns
	 * null if no node adds a name.
	 */
	public static @Nullable String mkFqnOrNullForDecl(final @NotNull CppAstNode declNode) {
		final StringBuilder sb = new StringBuilder();
		
		// Walk up from the declaration, prepending each prefixed name, until a node without FQN-relevant parent is reached.
		for (CppAstNode runner = declNode; (null != runner) && ((declNode == runner) || (! CppAstUtil.noParentForQualTypeAndFqnFromDecl(runner, declNode))); runner = runner.parentOrNull) {
			final String prefixedName = mkShortPrefixedNameOrNull(runner);
			if (prefixedName != null) {
				sb.insert(0, prefixedName);
			}
		}
		
		return sb.isEmpty() ? null : sb.toString();
	}
	
	// Returns the prefixed name of a declaration node, or null for nodes that don't contribute to the FQN.
	private static @Nullable String mkShortPrefixedNameOrNull(final @NotNull CppAstNode node) {
		final String name = "NamespaceDecl".equals(node.getType()) ? CppAstUtil.getNamespaceNameOrNullForFilterOut(node) : node.name;
		if (null == name) {
			return null;
		}
		return switch (node.getType()) {
			case "VarDecl" -> VAR_PFIX + name;
			case "NamespaceDecl" -> NAMESPACE_PFIX + name;
			// A function whose name matches its enclosing FunctionTemplateDecl is skipped, so the
			// name appears only once.
			case "FunctionDecl" -> ((null == node.parentOrNull) || (! node.parentOrNull.getType().equals("FunctionTemplateDecl")) || (! name.equals(node.parentOrNull.name))) ? FUNC_PFIX + name : null;
			case "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl", "FunctionTemplateDecl" -> FUNC_PFIX + name;
			// Likewise, a record with the same name as its enclosing ClassTemplateDecl contributes
			// nothing.
			case "CXXRecordDecl" -> ((null == node.parentOrNull) || (! node.parentOrNull.getType().equals("ClassTemplateDecl")) || (! name.equals(node.parentOrNull.name))) ? TYPE_PFIX + name : null;
			case "RecordDecl", "EnumDecl", "ClassTemplateDecl" -> TYPE_PFIX + name;
			default -> null;
		};
	}
	
	public static @NotNull String mkNamespaceFqnOrEmpty(final @NotNull CppAstNode node) {
		return CppAstUtil.mkNamespaceOrEmptyHelper(node, NAMESPACE_PFIX, null);
	}
	
	// Builds the name Clang prints for an anonymous declaration.
	public static @NotNull String mkAnonymousClangName(@NotNull final String file,final int line, final int col) {
		// Absolute path with forward slashes, e.g. "<anonymous at /src/a.cpp:3:5>".
		final String absFile = Path.of(file).toAbsolutePath().toString().replace('\\', '/');
		return String.format("<anonymous at %s:%s:%s>", absFile, line, col);
	}
	
	// Builds the name Clang prints for an unnamed declaration of the given kind.
	public static @NotNull String mkAnonymousClangName(final @NotNull String type, @NotNull final String file,final int line, final int col) {
		final String absFile = Path.of(file).toAbsolutePath().toString().replace('\\', '/');
		return String.format("(unnamed %s at %s:%s:%s)", type, absFile, line, col);
	}
	
}
