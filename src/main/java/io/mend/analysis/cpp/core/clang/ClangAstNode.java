/*
 * Jackson-bound node of a Clang JSON AST dump, with nested records for types, ranges, positions,
 * declaration references and bases; unknown JSON properties are skipped. Parent and source text
 * are set through setParent and setText, and every text method reads txt, so setText must be
 * called before any of them. Offsets come from range, following expansionLoc so that a
 * macro-expanded position yields the expansion site rather than the spelling site. getType falls
 * back from kind to associationKind to the empty string.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.analysis.cpp.core.ICppAstNode;
import io.mend.core.util.DoNotObfuscate;

import java.util.List;

/**
 * Example AST node looks like this:
 * <pre>
 * {
 *   "id": "0x559e060df7d8",
 *   "kind": "ExprWithCleanups",
 *   "range": {
 *     "begin": {
 *       "offset": 98917,
 *       "col": 11,
 *       "tokLen": 4
 *     },
 *     "end": {
 *       "offset": 98972,
 *       "col": 66,
 *       "tokLen": 1
 *     }
 *   },
 *   "type": {
 *     "qualType": "std::vector<(anonymous namespace)::(anonymous)>"
 *   },
 *   "valueCategory": "prvalue",
 *   "inner": [
 *     {}
 *   ]
 * }
 * </pre>
 *
 * Positions inside macro expansions look like this:
 * <pre>
 *   "range": {
 *     "begin": {
 *       "spellingLoc": {
 *         "offset": 684553560,
 *         "col": 24,
 *         "tokLen": 8
 *       },
 *       "expansionLoc": {
 *         "offset": 95280,
 *         "col": 24,
 *         "tokLen": 8
 *       }
 *     },
 *     "end": {
 *       "spellingLoc": {
 *         "offset": 684553560,
 *         "col": 24,
 *         "tokLen": 8
 *       },
 *       "expansionLoc": {
 *         "offset": 95337,
 *         "col": 32,
 *         "tokLen": 1
 *       }
 *     }
 *   },
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class ClangAstNode implements ICppAstNode<ClangAstNode> {
    /**
     * Back link returned by getParent; null for a node whose parent was never set.
     */
    public ClangAstNode parentOrNull;
    /**
     * Source text that the range offsets refer to
     */
    public String txt;
    public String id;
    public String kind;
    public String associationKind;
    public String name, mangledName, value;
    public boolean isInvalid;
    /**
     * Operator opcode
     */
    public String opcode;
    public boolean isPostfix;
    /**
     * Flags as emitted by Clang
     */
    public boolean isImplicit, hasVar, hasInit, isArrow;
    public String referencedMemberDecl;
    public String tagUsed;
    public String scopedEnumTag;
    public String init;
    public String access;
    public AstNodePos loc;
    public AstNodeRange range;
    public AstNodeType type, ctorType, argType, fixedUnderlyingType;
    public ClangAstNode nominatedNamespace, aliasedNamespace;
    public AstNodeReferencedDecl referencedDecl, ownedTagDecl;
    public AstNodeAnyInit anyInit;
    public boolean virtual;
    public List<AstNodeBase> bases;
    public List<AstNodeReferencedDecl> lookups;
    /**
     * Children
     */
    public List<ClangAstNode> inner;
    public boolean selected;

    /**
     * Slices txt from startOffset to endOffset; a bound outside txt or an end before the start
     * yields the empty string. Example: begin offset 10, end offset 12 with tokLen 2 gives end 14,
     * so the result is the four chars 10 to 13.
     */
    public String mkTxt() {
        final var startOffset = startOffset();
        final var endOffset = endOffset();
        final var sz = txt.length();
        if (0 <= startOffset && startOffset < sz && 0 <= endOffset && endOffset <= sz && endOffset >= startOffset) {
            return txt.substring(startOffset, endOffset);
        }
        return "";
    }

    /**
     * Walks the expansionLoc chain to its last link, so in the macro example above this gives
     * 95280, not the spelling offset. A missing range or begin gives 0.
     */
    public int startOffset() {
        if (null == range) return 0;
        var pos = range.begin;
        while (null != pos && null != pos.expansionLoc) {
            pos = pos.expansionLoc;
        }
        if (null == pos) return 0;
        return pos.offset;
    }

    /**
     * Exclusive end: the last token's offset plus its length, so end offset 95337 with tokLen 1
     * gives 95338. A missing range or end gives 0.
     */
    public int endOffset() {
        if (null == range) return 0;
        var pos = range.end;
        while (null != pos && null != pos.expansionLoc) {
            pos = pos.expansionLoc;
        }
        if (null == pos) return 0;
        return pos.tokLen + pos.offset;
    }

    /**
     * @return non-null
     */
    public String getQualTypeOrEmpty() {
        if (null == type) return "";
        return type.getQualTypeOrEmpty();
    }

    /**
     * @return non-null
     */
    public String getCtorQualTypeOrEmpty() {
        if (null == ctorType) return "";
        return ctorType.getQualTypeOrEmpty();
    }

    /**
     * @return non-null
     */
    @Override
    public String getType() {
        // Never null, so the null check in CppAbstractAstTraversal.accept passes for every node of
        // this class.
        return kind != null ? kind : associationKind != null ? associationKind : "";
    }

    /**
     * @return null if there is no range end position, or if its offset and token length don't fit into
     * <code>txt</code>
     */
    public String mkEndTokenTxtOrNull() {
        // Unlike endOffset, this steps into expansionLoc only one level, then slices tokLen chars
        // from that offset; the toIdx >= fromIdx check also rejects a negative tokLen.
        if (null == range) return null;
        var end = range.end;
        if (null == end) return null;
        var locToUse = null != end.expansionLoc ? end.expansionLoc : end;
        final var fromIdx = locToUse.offset;
        final var toIdx = fromIdx + locToUse.tokLen;
        if (0 <= fromIdx && toIdx <= txt.length() && toIdx >= fromIdx) {
            return txt.substring(fromIdx, toIdx);
        }
        return null;
    }

    @Override
    public ClangAstNode getParent() {
        return parentOrNull;
    }

    @Override
    public void setParent(final ClangAstNode parent) {
        this.parentOrNull = parent;
    }

    /**
     * @return non-null
     */
    @Override
    public String getText() {
        return mkTxt();
    }

    @Override
    public void setText(final String text) {
        // Stores the whole source text that the offsets index into, not this node's own slice;
        // getText returns only the slice.
        this.txt = text;
    }

    /**
     * @return non-null
     */
    @Override
    public List<ClangAstNode> getChildren() {
        // Returns the live inner list when present, else an immutable empty list, on which any add
        // throws UnsupportedOperationException.
        return null == inner ? List.of() : inner;
    }

    @DoNotObfuscate
    public static class AstNodeType {
        public String qualType;
        public String desugaredQualType;

        /**
         * @return desugaredQualType, else qualType, else empty; non-null
         */
        public String getQualTypeOrEmpty() {
            // The desugared form wins over qualType when both are present.
            if (null != desugaredQualType) return desugaredQualType;
            if (null != qualType) return qualType;
            return "";
        }
    }

    @DoNotObfuscate
    public static class AstNodeRange {
        public AstNodePos begin;
        public AstNodePos end;
    }

    @DoNotObfuscate
    public static class AstNodePos {
        /**
         * Ints stay 0 when the JSON omits them, so a position without an offset reads as the start
         * of txt.
         */
        public int offset;
        public String file;
        public int tokLen;
        public AstNodePos spellingLoc;
        /**
         * Present when the position lies in a macro expansion; the offset readers prefer it over
         * the spelling site.
         */
        public AstNodePos expansionLoc;
    }

    @DoNotObfuscate
    public static class AstNodeReferencedDecl {
        public String id, kind, name;
        public AstNodeType type;
    }

    @DoNotObfuscate
    public static class AstNodeAnyInit {
        public String id, kind, name;
        public AstNodeType type;
    }

    @DoNotObfuscate
    public static class AstNodeBase {
        public String access;
        public AstNodeType type;
    }
}
