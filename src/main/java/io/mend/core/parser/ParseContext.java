/*
 * Mutable state of one parse: the current index, its highest value so far, a stack of open tag
 * names, named integer values and a stack of AST nodes under construction. Text and row/column
 * lookups go to the shared conversion object. A parser can clone before trying an alternative and
 * call resetFrom to roll back; maxIdx survives the rollback, so it marks the furthest point any
 * attempt reached.
 */
package io.mend.core.parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ParseContext<T extends IAstNodeType> {

    private final CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion;
    private int idx;
    /**
     * Maximal value of {@link #idx}
     */
    private int maxIdx;
    private final Stack<String> openTagStack = new Stack<>();
    /**
     * Names never set read as 0 through getValue.
     */
    private final Map<String, Integer> values = new HashMap<>();
    private final Stack<AstNode<T>> astNodesInConstruction = new Stack<>();

    /**
     * Built once on first use and not carried over by clone.
     */
    private String txtLowerCaseCache;

    public ParseContext(CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion, int idx) {
        this.characterIndexToRowAndColumnConversion = characterIndexToRowAndColumnConversion;
        this.idx = idx;
        this.maxIdx = idx;
    }

    public String getTxt() {
        return characterIndexToRowAndColumnConversion.getTxt();
    }

    public String getTxtLowerCase() {
        if (null == txtLowerCaseCache) {
            txtLowerCaseCache = characterIndexToRowAndColumnConversion.getTxt().toLowerCase();
        }
        return txtLowerCaseCache;
    }

    public int getRow(int idx) {
        return characterIndexToRowAndColumnConversion.getRow(idx);
    }

    public int getColumn(int idx) {
        return characterIndexToRowAndColumnConversion.getColumn(idx);
    }

    public void setIdx(int idx) {
        this.idx = idx;
        // Only ever raises maxIdx: setIdx(10) then setIdx(4) leaves idx 4 and maxIdx 10.
        if (idx > maxIdx) {
            this.maxIdx = idx;
        }
    }

    public int getIdx() {
        return idx;
    }

    /**
     * @return maximal value of {@link #getIdx} which was set during parsing
     */
    public int maxIdx() {
        return maxIdx;
    }

    /**
     * Returns the live stack; callers push and pop on it directly.
     */
    public Stack<AstNode<T>> getAstNodesInConstruction() {
        return astNodesInConstruction;
    }

    @Override
    public ParseContext<T> clone() {
        // The copy starts with maxIdx equal to the current idx, not this context's maxIdx. The
        // stacks copy references, so AstNode objects are shared and changes to them show in both
        // contexts.
        ParseContext<T> result = new ParseContext<>(characterIndexToRowAndColumnConversion, this.idx);
        result.openTagStack.addAll(this.openTagStack);
        result.values.putAll(this.values);
        result.astNodesInConstruction.addAll(this.astNodesInConstruction);
        return result;
    }

    public void resetFrom(ParseContext<T> originalPc) {
        // Assigns idx directly rather than through setIdx, so maxIdx is left as it was.
        this.idx = originalPc.idx;
        this.openTagStack.clear();
        this.openTagStack.addAll(originalPc.openTagStack);
        this.values.clear();
        this.values.putAll(originalPc.values);
        this.astNodesInConstruction.clear();
        this.astNodesInConstruction.addAll(originalPc.astNodesInConstruction);
    }

    @Override
    public String toString() {
        String substring = characterIndexToRowAndColumnConversion.getTxt().substring(idx);
        if (substring.length() > 100) {
            // Caps the preview at 100 characters plus an ellipsis.
            substring = substring.substring(0, 100) + "...";
        }
        return mkRowAndColumnText() + ":" + substring;
    }

    public String mkRowAndColumnText() {
        // Yields text such as "row 2, col 3 (pos 12)".
        return "row " + characterIndexToRowAndColumnConversion.getRow(idx)
                + ", col " + characterIndexToRowAndColumnConversion.getColumn(idx)
                + " (pos " + idx + ")";
    }

    public String mkMaxRowAndColumnText() {
        return "row " + characterIndexToRowAndColumnConversion.getRow(maxIdx)
                + ", col " + characterIndexToRowAndColumnConversion.getColumn(maxIdx)
                + " (pos " + maxIdx + ")";
    }

    public void pushOpenTag(String openTagName) {
        this.openTagStack.push(openTagName);
    }

    public String popOpenTagOrNull() {
        // Returns null on an empty stack instead of the EmptyStackException pop would throw.
        if (this.openTagStack.isEmpty()) {
            return null;
        } else {
            return this.openTagStack.pop();
        }
    }

    public int getValue(String name) {
        return values.getOrDefault(name, 0);
    }

    public void setValue(String name, int value) {
        values.put(name, value);
    }

    public String getDescriptionForLog() {
        return characterIndexToRowAndColumnConversion.getFileNameOrDescriptionForLog();
    }

    public List<String> getOpenTags() {
        // Returns the live stack as a List with the oldest tag at index 0; changes to it change
        // this context.
        return openTagStack;
    }
}
