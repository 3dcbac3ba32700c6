/*
 * Walks the clang AST of one compilation unit once, in preorder, and gathers its symbol-table
 * data: mangled names of callables that have bodies, the record types that own such bodies, type
 * FQNs, supertype links between records, and the types of namespace-scope variables. Lookup maps
 * filled while records are visited serve later visits, so a base class or a method's owning record
 * is only resolved if its declaration came earlier in the walk. After the walk, type sizes are
 * added if requested and the data is merged into the shared symbol table. It is also handed to the
 * incremental accessor as JSON when one is given.
 */
package io.mend.analysis.cpp.core.symtab;

import com.fasterxml.jackson.databind.JsonNode;

import io.mend.analysis.cpp.core.CppAbstractAstTraversal;
import io.mend.analysis.cpp.core.CppSymbolTable;
import io.mend.analysis.cpp.core.clang.CppAstNode;
import io.mend.analysis.cpp.core.clang.CppAstUtil;
import io.mend.analysis.cpp.core.clang.CppParseDataForOneFile;
import io.mend.analysis.intf.IIncrementalDataAccessor;
import io.mend.analysis.utils.IncrementalDataUtil;
import io.mend.core.util.FqnUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppSymbolTableHelper {
	/**
	 * astIdToMangledNameAccu is both read and written: the mangled-name builder receives it, and
	 * each callable node id is added to it, so it accumulates across calls that share the same
	 * map.
	 */
	public static void collectSymbolTableDataForOneCu(
		CppParseDataForOneFile parseData,
		CppSymbolTable symbolTable,
		boolean useCuRatherThanPossiblyIncludedFile,
		Map<String, String> astIdToMangledNameAccu,
		IIncrementalDataAccessor incrementalDataAccessorOrNull,
		boolean typeSizesNeeded,
		long maxParsingStepsCount) {

		CppSymbolTable.IncrementalCppSymbolTableData incrementalCppSymbolTableDataForOneCu =
			new CppSymbolTable.IncrementalCppSymbolTableData();

		incrementalCppSymbolTableDataForOneCu.compilationIsForWindows = parseData.foundWindowsHeadersInclude();
		String cuSourceAbsFileName = parseData.getRoot().filename;
		// Built only when sizes are requested; it sees every type decl during the walk and is
		// asked for sizes only after the walk ends.
		final TypeDataForOneCu typeDataForOneCuOrNull =
			typeSizesNeeded
				? new TypeDataForOneCu(parseData, maxParsingStepsCount)
				: null;

		CppAbstractAstTraversal traversal = new CppAbstractAstTraversal<CppAstNode>() {
			// Record AST id to FQN, filled when a CXXRecordDecl is visited; a method body finds
			// its owning type through parentDeclContextId here.
			final Map<Long, String> typeIdToFqn = new HashMap<>();
			// Maps a '::'-joined qualType spelling to every record FQN that produces it, since
			// several FQNs may share one spelling; base specifiers are resolved through it.
			final Map<String, Set<String>> qualTypeToFqn = new HashMap<>();

			@Override
			protected boolean preChildren(CppAstNode node) {
				boolean continueTraversal;
				switch (node.getType()) {
					case "FunctionDecl":
						continueTraversal = processExecutableDecl(node, true);
						break;
					case "FunctionTemplateDecl": {
						// FunctionTemplateDecl is tracked like a FunctionDecl
						continueTraversal = processExecutableDecl(node, true);
						break;
					}
					case "CXXMethodDecl":
						continueTraversal = processExecutableDecl(node, false);
						break;
					case "CXXConstructorDecl":
						continueTraversal = processExecutableDecl(node, false);
						break;
					case "CXXDestructorDecl":
						continueTraversal = processExecutableDecl(node, false);
						break;
					case "CXXRecordDecl":
						continueTraversal = registerDataForTypeDecl(node, true);
						break;
					case "RecordDecl":
					case "EnumDecl":
					case "TypedefDecl":
						continueTraversal = registerDataForTypeDecl(node, false);
						break;
					case "VarDecl":
						continueTraversal = registerDataForVarDecl(node);
						break;
					default:
						continueTraversal = true;
						break;
				}
				return continueTraversal;
			}

			private boolean processExecutableDecl(CppAstNode node, boolean isFunctionDecl) {
				String mangledName =
					CppAstUtil.mkMangledNameForCallableDeclOrNullForStringKeyMap(
						node,
						astIdToMangledNameAccu);
				// Callables without a computable mangled name are skipped, but their children are
				// still visited.
				if (null == mangledName) {
					// TODO: append to diagnostics data
					return true; // continue AST traversal
				}

				if (null != node.id) {
					astIdToMangledNameAccu.put(node.id, mangledName);
				}

				// Only definitions count: a prototype gets its id mapping above but adds no
				// mangled name and marks no type as having methods.
				if (CppAstUtil.hasFunctionOrMethodDeclBody(node)) {
					if (null != node.parentDeclContextId) {
						Long typeId = CppAstUtil.mkIdOrNull(node.parentDeclContextId);
						if (null != typeId) {
							// Null when the context was not a CXXRecordDecl with an FQN visited
							// earlier in this walk; the type is then not marked.
							String typeFqn = typeIdToFqn.get(typeId);
							if (null != typeFqn) {
								incrementalCppSymbolTableDataForOneCu.typeFqnsWithMethods.add(typeFqn);
							}
						}
					}
					incrementalCppSymbolTableDataForOneCu.mangledNames.add(mangledName);
				}

				return true; // continue AST traversal
			}


			private boolean registerDataForTypeDecl(CppAstNode astNode, boolean cxxRecord) {
				if (null != typeDataForOneCuOrNull) {
					typeDataForOneCuOrNull.registerDataForTypeDecl(astNode);
				}
				String fqn = CppAstUtil.mkTypeFqnOrNull(astNode);
				if (null != fqn) {
					incrementalCppSymbolTableDataForOneCu.typeFqns.add(fqn);
					// Only C++ records feed the id and qualType maps and the supertype links;
					// plain records, enums and typedefs just add their FQN.
					if (cxxRecord) {
						Long typeId = CppAstUtil.mkIdOrNull(astNode);
						if (null != typeId) {
							typeIdToFqn.put(typeId, fqn);
						}
						registerPossibleQualType(fqn);
						registerSuperTypes(astNode, fqn);
					}
				}
				return true;
			}

			private void registerPossibleQualType(String typeFqn) {
				// Strips each component's prefix up to the first colon and joins the names with
				// '::', e.g. components p:N and q:B give the key N::B, to match the spelling of a
				// base specifier.
				List<String> pfixComponents = FqnUtils.splitIntoPrefixedComponents(typeFqn);
				var components = new ArrayList<String>();
				for (String pfixComponent : pfixComponents) {
					int colonIdx = pfixComponent.indexOf(':');
					components.add(
						(colonIdx < 0)
							? pfixComponent // not prefixed
							: pfixComponent.substring(colonIdx + 1));
				}
				String qualType = String.join("::", components);
				qualTypeToFqn.computeIfAbsent(qualType, k -> new HashSet<>()).add(typeFqn);
			}

			private void registerSuperTypes(CppAstNode typeDeclAstNode, String typeFqn) {
				if ((null == typeDeclAstNode.bases) || typeDeclAstNode.bases.isEmpty()) {
					return;
				}
				for (CppAstNode.AstNodeBase baseType : typeDeclAstNode.bases) {
					CppAstNode.AstNodeType baseTypeNode = baseType.type;
					if (null == baseTypeNode) {
						continue;
					}
					// Bases are matched by spelling, so a base whose record was not visited before
					// this one, or is spelled differently, is only logged.
					String qualType = baseTypeNode.getQualTypeOrEmpty(true);
					Set<String> superTypeFqnOrNull = qualTypeToFqn.get(qualType);
					if (null != superTypeFqnOrNull) {
						for (String superTypeFqn : superTypeFqnOrNull) {
							incrementalCppSymbolTableDataForOneCu.supertypeMap
								.computeIfAbsent(typeFqn, item -> new HashSet<>())
								.add(superTypeFqn);
						}
					} else {
						log.debug("Could not find super type for {}", qualType);
					}
				}
			}

			private boolean registerDataForVarDecl(CppAstNode varDeclAstNode) {
				// Extern declarations are skipped; a variable is recorded only if its FQN can be
				// built and its qualType is not empty.
				if (!"extern".equals(varDeclAstNode.storageClass)) {
					// TODO: also handle 'extern`
					String fqn = mkFqnOrNullForVarDeclNotInTypeOrFunction(varDeclAstNode);
					if (null != fqn) {
						String qualType = varDeclAstNode.getQualTypeOrEmpty(true);
						if (!qualType.isEmpty()) {
							incrementalCppSymbolTableDataForOneCu.varFqnToQualType.put(fqn, qualType);
						}
					}
				}
				return true;
			}
		};

		traversal.traverse(parseData.getRoot());

		if (null != typeDataForOneCuOrNull) {
			Map<String, Long> qualTypeToSizeMapAccu =
				incrementalCppSymbolTableDataForOneCu.qualTypeToSize;
			// Sizes are computed after the walk, once every type decl of the unit has been
			// registered.
			typeDataForOneCuOrNull.fillInTypeSizes(qualTypeToSizeMapAccu);
		}

		symbolTable.incorporateIncrementalDataForOneCuFile(
			cuSourceAbsFileName,
			incrementalCppSymbolTableDataForOneCu);

		if (null != incrementalDataAccessorOrNull) {
			JsonNode jsonNode =
				IncrementalDataUtil.convertToJsonNodeOrNull(incrementalCppSymbolTableDataForOneCu);
			incrementalDataAccessorOrNull.registerIncrementalSymbolTableData(
				cuSourceAbsFileName, jsonNode);
		}


	}

	/**
	 * Prepends '/ns:name' for each enclosing namespace to '/va:name', walking up from the node
	 * itself; inner namespaces are inserted first, so outer ones end up in front, e.g. x inside
	 * namespace a { namespace b { ... } } gives /ns:a/ns:b/va:x. Returns null when the node has no
	 * name or any ancestor is a record, enum, typedef or function-like decl; namespaces whose name
	 * the util returns as null are left out.
	 */
	public static String mkFqnOrNullForVarDeclNotInTypeOrFunction(CppAstNode varDeclAstNode) {
		String name = varDeclAstNode.name;
		if (null == name) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("/va:");
		sb.append(name);

		var cur = varDeclAstNode;
		while (null != cur) {
			switch (cur.getType()) {
				case "NamespaceDecl":
					String nameOrNull = CppAstUtil.getNamespaceNameOrNullForFilterOut(cur);
					if (null != nameOrNull) {
						sb.insert(0, nameOrNull);
						sb.insert(0, "/ns:");
					}
					break;
				case "RecordDecl":
				case "CXXRecordDecl":
				case "EnumDecl":
				case "TypedefDecl":
				case "FunctionDecl":
				case "CXXMethodDecl":
				case "CXXConstructorDecl":
				case "CXXDestructorDecl": {
					return null;
				}
				default:
				//nothing to be done
			}
			cur = cur.getParent();
		}


		return sb.toString();
	}
	/**
	 * Returns the file of the nearest node, starting at node itself and moving up through
	 * parentOrNull, whose location names one; null if none does.
	 */
	public static Path mkLocationPathOrNull(CppAstNode node) {
		CppAstNode cur = node;
		while (null != cur) {
			CppAstNode.AstNodePos loc = cur.loc;
			if (null != loc) {
				String file = loc.file;
				if (null != file) {
					return Path.of(file);
				}
			}
			cur = cur.parentOrNull;
		}
		return null;
	}}
