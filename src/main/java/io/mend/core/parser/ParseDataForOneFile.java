package io.mend.core.parser;

import java.nio.file.Path;

/**
 * The parse result for one source file, ready to use once its constructor finishes.
 */
public interface ParseDataForOneFile<N extends io.mend.core.parser.ast.AstNode<N>> {

    /**
     * 
     * @return the index-to-row/column conversion for the file's text
     */
    CharacterIndexToRowAndColumnConversion getCharacterIndexToRowAndColumnConversion();

    /**
     * 
     * @return the root-AST-node, with parent pointers and text set up
     */
    N getRoot();

    /**
     * 
     * @return absolute path to source file
     */
    Path getSourceFileAbsolutePath();
}
