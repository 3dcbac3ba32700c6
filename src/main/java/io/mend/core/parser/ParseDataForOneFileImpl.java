/*
 * Holds a parsed file's root AST node, its absolute path and a code-point-based index conversion
 * over its text. The constructor reads the file with an encoding-guessing helper, throwing
 * IOException when that yields null, and then gives every node in the tree its parent and the full
 * file text.
 */
package io.mend.core.parser;

import io.mend.core.file.FileUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Basic implementation of {@link ParseDataForOneFile}
 * 
 */
public abstract class ParseDataForOneFileImpl<N extends io.mend.core.parser.ast.AstNode<N>>
        implements ParseDataForOneFile<N> {

    /**
     * Mandatory
     */
    protected final N root;
    protected final Path sourceFileAbsolutePath;
    /**
     * Uses the code point variant of the conversion
     */
    protected final CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion;

    protected ParseDataForOneFileImpl(N root, Path sourceFileAbsolutePath) throws IOException {
        // Checked first, so a null root fails before any file access.
        Objects.requireNonNull(root);

        this.root = root;
        this.sourceFileAbsolutePath = sourceFileAbsolutePath;
        String text = FileUtil.mkStringGuessingEncodingOrNull(sourceFileAbsolutePath);
        if (null == text) {
            throw new IOException("Unable to read " + sourceFileAbsolutePath);
        }
        // With code points, a character outside the Basic Multilingual Plane counts as one
        // position when newlines are located.
        characterIndexToRowAndColumnConversion = new CharacterIndexToRowAndColumnConversion(sourceFileAbsolutePath.toString(), text, true);
        setParentPointersRecursively(root, null, text);
    }

    /**
     * Recursion depth equals tree depth; the root gets a null parent and every node gets the same
     * text string.
     */
    private void setParentPointersRecursively(N astNode, N parentOrNull, String text) {
        astNode.setParent(parentOrNull);
        astNode.setText(text);
        for (N child : astNode.getChildren()) {
            setParentPointersRecursively(child, astNode, text);
        }
    }

    @Override
    public CharacterIndexToRowAndColumnConversion getCharacterIndexToRowAndColumnConversion() {
        return characterIndexToRowAndColumnConversion;
    }

    @Override
    public N getRoot() {
        return root;
    }

    @Override
    public Path getSourceFileAbsolutePath() {
        return sourceFileAbsolutePath;
    }

}
