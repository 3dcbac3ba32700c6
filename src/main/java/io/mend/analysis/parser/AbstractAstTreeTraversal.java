package io.mend.analysis.parser;

import io.mend.analysis.intf.IProjectContext;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.AstNode;
import io.mend.core.parser.IAstNodeType;
import io.mend.core.util.Pair;
import io.mend.core.util.StringWithOriginalPosition;

import java.nio.file.Path;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Base for walking one file's AST and turning nodes into text fragments that remember where they
 * came from in the original file.
 */
@Slf4j
public abstract class AbstractAstTreeTraversal<T extends IAstNodeType> {

    /**
     * Start traversing node with no suppression.
     */
    protected static final int SUPPRESS_NOTHING = 0;

    /**
     * Prevent traversing the current node's siblings if stop traversing
     * is reported.
     */
    protected static final int SUPPRESS_SIBLINGS = 1;

    /**
     * Prevent traversing the current node's children if stop traversing
     * is reported.
     */
    protected static final int SUPPRESS_CHILDREN = 2;

    /**
     * Default "contentType" for {@link Content} nodes if no other value was
     * provided with "contentType" attribute.
     */
    protected static final String DEFAULT_CONTENT_TYPE = "text/html";

    /** Substituted for file content if we cannot parse it - keep this distinct from empty file such that we can identify it when needed */
    private final String dummyText;

    /** Representation of a new line created on demand during traversal of a tree */
    protected final StringWithOriginalPosition NEW_LINE = new StringWithOriginalPosition("\n");

    /** File content to which the text positions encoded in the tree refer to */
    protected final String txt;
    protected final Path path;

    /** Path of file relative to the project's root dir */
    protected final String relativePath;

    protected final IProjectContext projectContext;

    /**
     * Absolute timeout time in milliseconds since 1970, or -1 if none.
     */
    protected final long absoluteTimeoutMillis;

    /**
     * Relative timeout time in milliseconds for log messages, or -1 if unknown.
     */
    protected final long relativeTimeoutMillisForLogging;

    protected AbstractAstTreeTraversal(String dummyText, String txt, Path path, IProjectContext projectContext,
                                       long absoluteTimeoutMillis, long relativeTimeoutMillisForLogging) {
        this.dummyText = dummyText;
        this.txt = txt;
        this.path = path;
        // Computed once here so every fragment built by toCode carries the same project-relative
        // file name.
        relativePath = FileUtil.relativizeIfPossible(projectContext.getRootPath(), path).toString();
        this.projectContext = projectContext;
        this.absoluteTimeoutMillis = absoluteTimeoutMillis;
        this.relativeTimeoutMillisForLogging = relativeTimeoutMillisForLogging;
    }

    /**
     * Adds a dummy statement to the given list of statements, unless the last statement already is the dummy one.
     *
     * @param stmts List of statements to check/extend
     */
    protected void addDummyText(List<StringWithOriginalPosition> stmts) {
        // Identity comparison is deliberate: only the exact dummyText instance counts, so a real
        // statement with equal text is never taken for the placeholder and repeated placeholders
        // collapse into one.
        if (stmts.isEmpty() || stmts.get(stmts.size() - 1).txt() != dummyText) {
            stmts.add(new StringWithOriginalPosition(dummyText));
        }
    }

    /**
     * Adds a dummy statement to the given list of statements, unless the last statement already is the dummy one.
     *
     * @param stmts  List of statements to check/extend
     * @param indent indent to be added for dummy statement
     */
    protected void addDummyText(List<Pair<StringWithOriginalPosition, Integer>> stmts, int indent) {
        // Same identity rule as the single-list variant; the indent of an already present
        // placeholder is left unchanged.
        if (stmts.isEmpty() || stmts.get(stmts.size() - 1).first.txt() != dummyText) {
            stmts.add(Pair.of(new StringWithOriginalPosition(dummyText), indent));
        }
    }

    /**
     * Start and end are indices into txt with end exclusive, so a node spanning 10 to 14 yields
     * four characters, position 10 and length 4.
     */
    protected StringWithOriginalPosition toCode(AstNode<T> node) {
        return new StringWithOriginalPosition(txt.substring(node.getStartIdx(), node.getEndIdx()),
                node.getStartIdx(), node.getEndIdx() - node.getStartIdx(), relativePath);
    }

    /**
     * Keeps the node's original span while swapping the text, so mapping back still points at the
     * node's source range even when the new text differs in length.
     */
    protected StringWithOriginalPosition toCode(String newContent, AstNode<?> node) {
        return new StringWithOriginalPosition(newContent, node.getStartIdx(), node.getEndIdx() - node.getStartIdx(), relativePath);
    }
}
