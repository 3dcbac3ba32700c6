package io.mend.analysis.cpp.core.clang;

import io.mend.analysis.cpp.core.CppAbstractAstTraversal;
import io.mend.analysis.cpp.core.CppSymbolTable;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Builds the linker-visibility registrations from CC file translation units
 */
public class SymbolTableHelper {

  /**
   * Collects linker visible function declarations and class inheritance from the parse tree of
   * parseData and adds them to the symbol table.
   *
   * @param parseData                     the parse data of one translation unit
   * @param symbolTable                   the symbol table where to store data to
   * @param useCuRatherThanPossiblyIncludedFile whether to register functions along the includer
   *                                      CU rather than the actual file having the function body
   *                                      for global symbol table information
   * @param collectFileLocalInformation   whether to register to the file local part
   * @param collectGlobalInformation      whether to register to the global part
   * @param cppFqnUtilOrNull              if not null, will try to get a FQN for a function decl.
   */
  public static void collectLinkerVisibleDeclarations(
      CppClangParseDataForOneFile parseData, CppSymbolTable symbolTable,
      boolean useCuRatherThanPossiblyIncludedFile, boolean collectFileLocalInformation,
      boolean collectGlobalInformation, ICppFqnUtil cppFqnUtilOrNull) {
    // The root's file name must be set, since in CU mode every global function is registered
    // against this path; a null name fails here before any traversal.
    Path cuSourceFile = Path.of(Objects.requireNonNull(parseData.getRoot().filename));
    // Collect defining files for global functions
    CppAbstractAstTraversal<ClangAstNode> traversal = new CppAbstractAstTraversal<>() {

      @Override
      protected boolean preChildren(ClangAstNode node) {
        // Function templates are handled like free functions, so a static template is skipped and
        // a body-less one is still descended into.
        return switch (node.getType()) {
          case "FunctionDecl" -> processExecutableDecl(node, true);
          case "FunctionTemplateDecl" -> processExecutableDecl(node, true);
          case "CXXMethodDecl", "CXXConstructorDecl", "CXXDestructorDecl" -> processExecutableDecl(
              node, false);
          case "CXXRecordDecl" -> registerClassInheritance(node);
          default -> true;
        };
      }

      // The return value tells the traversal whether to visit the children of this declaration.
      private boolean processExecutableDecl(ClangAstNode node, boolean isFunctionDecl) {
        String mangledName = CppClangAstUtil.mkMangledNameForCallableDeclOrNull(node);

        if (collectFileLocalInformation) {
          String declId = node.id;
          if (null != declId) {
            if (null != mangledName) {
              symbolTable.registerDeclIdToMangledName(declId, mangledName);
            }

            if (null != cppFqnUtilOrNull) {
              String fqn = cppFqnUtilOrNull.mkFqnOrNull(node);
              if (null != fqn) {
                symbolTable.registerDeclIdToFqn(declId, fqn);
              }
            }
          }
        }
        // Without a mangled name nothing global can be recorded, but children are still visited.
        if (null == mangledName) {
          return true;
        }
        // A declaration without a body defines nothing, so it is never registered as defining the
        // symbol.
        if (!CppClangAstUtil.hasFunctionOrMethodDeclBody(node)) {
          // declarations without body: only descend into function templates
          return node.getType().equals("FunctionTemplateDecl");
        }
        // Static free functions have internal linkage and cannot resolve a use in another file, so
        // neither they nor their children are registered.
        if (isFunctionDecl && CppClangAstUtil.hasTypeModifier(node.getQualTypeOrEmpty(), "static")) {
          return false;
        }

        // The file-local part has already been filled above, so returning here still descends into
        // the body.
        if (!collectGlobalInformation) {
          return true;
        }

        Path sourceFileOrNull;
        if (useCuRatherThanPossiblyIncludedFile) {
          sourceFileOrNull = cuSourceFile;
        } else {
          sourceFileOrNull = mkLocationPathOrNull(node);
        }
        if (null != sourceFileOrNull) {
          symbolTable.registerGlobalFunctionNameAsDefinedInFile(mangledName, sourceFileOrNull);
        }
        return true;
      }

      private boolean registerClassInheritance(ClangAstNode recordAstNode) {
        if (null != recordAstNode.bases) {
          for (ClangAstNode.AstNodeBase base : recordAstNode.bases) {
            // This does not depend on the base, so it yields the same value on each iteration; a
            // record without a derivable qual type registers no inheritance.
            String thisQualType = CppClangAstUtil.mkQualTypeFromDecl(recordAstNode);
            String superQualType;
            // The assignment inside the condition runs only when the earlier checks pass, so an
            // empty base qual type is skipped as if it were absent.
            if (null != thisQualType && null != base.type && !(superQualType = base.type.getQualTypeOrEmpty())
                .isEmpty()) {
              symbolTable.registerQualTypeInheritance(thisQualType, superQualType);
            }
          }
        }
        return true;
      }
    };

    traversal.traverse(parseData.getRoot());
  }

  /**
   * Returns the file path of the AST node or one of its ancestors or null if no file path can be
   * determined.
   *
   * @param node                       the node
   * @return the file path or null upon failure
   */
  public static Path mkLocationPathOrNull(ClangAstNode node) {
    // The nearest ancestor with a file wins, since nodes without their own file location belong to
    // the file of the enclosing node.
    for (ClangAstNode cur = node; null != cur; cur = cur.parentOrNull) {
      ClangAstNode.AstNodePos loc = cur.loc;
      if (null != loc) {
        String file = loc.file;
        if (null != file) {
          return Path.of(file);
        }
      }
    }
    return null;
  }

}
