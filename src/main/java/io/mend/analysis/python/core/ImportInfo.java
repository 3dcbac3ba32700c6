package io.mend.analysis.python.core;

/**
 * Captures information about a single imported symbol.
 *
 * @param importedThingSimpleName Name of what is to be imported, e.g. the name of the class in "from a.b import C" or "a" in
 *                                "import a.b" - in the former case without any module paths, which are put in the next attribute.
 * @param localName Name this imported item has in the local context in which the import appears
 * @param parentModuleOfImportedItemFromSourceOrEmpty Parent module of the FQN, e.g. "a.b" in "from a.b import f"
 * @param relativeLevelOrZeroForAbsolute Level needed to get the import's FQN, or zero for absolute import - 1 means
 *                                       relative to the module the import appears in.
 * @param localNameAstNodeOrNull AST node for the local name if we have any node to highlight
 */
public record ImportInfo(String importedThingSimpleName, String localName, String parentModuleOfImportedItemFromSourceOrEmpty,
                         int relativeLevelOrZeroForAbsolute, PythonAstNode localNameAstNodeOrNull) {
}
