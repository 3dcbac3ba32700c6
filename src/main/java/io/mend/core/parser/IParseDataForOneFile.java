/*
 * Bundles one parsed source file: its syntax tree root, absolute path, and a converter from
 * character index to row and column.
 */
package io.mend.core.parser;

import io.mend.core.parser.ast.IAstNode;

import java.nio.file.Path;

public interface IParseDataForOneFile<N extends IAstNode<N>> {

    CharacterIndexToRowAndColumnConversion getCharacterIndexToRowAndColumnConversion();

    N getRoot();

    Path getSourceFileAbsolutePath();

}
