/*
 * Represents one node of a C# syntax tree. Its kind, field name in the parent, offset, length and
 * children sit in the short fields k, f, s, l and c, while the parent link and the source text are
 * transient and set separately through setParent and setText. Helpers select children by field
 * name, either along a single path or collecting every match, and climb through the parent link. A
 * node stores no text of its own: mkTxt cuts its span out of the string given to setText, so that
 * string must be set before mkTxt or toString is called.
 */
package io.mend.analysis.csharp.core;

import io.mend.core.parser.ast.AstNode;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.StringCanonifier;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DoNotObfuscate
public class CSharpAstNode implements AstNode<CSharpAstNode> {
    private static final Logger log = LoggerFactory.getLogger(CSharpAstNode.class);

    /**
     * Null means no parent, which ends the upward walks in parentIsKind and
     * mkSelfOrAncestorOrNull.
     */
    public transient CSharpAstNode parentOrNull;
    /**
     * Holds the complete text that s and l index into, not this node's own text; getText returns
     * that whole string.
     */
    public transient String txt;

    /**
     * The kind of the node.
     */
    public String k;

    /**
     * The field name for this node w.r.t. the parent.
     */
    public String f;

    /**
     * Offset of the node's text within the containing string, starting at 0.
     */
    public int s;

    /**
     * Length of the node's text.
     */
    public int l;

    /**
     * Child nodes in order, possibly null; getChildren turns null into an empty list and toString
     * treats it as a leaf.
     */
    public List<CSharpAstNode> c;

    @Override
    public CSharpAstNode getParent() {
        return parentOrNull;
    }

    @Override
    public void setParent(CSharpAstNode parentOrNull) {
        this.parentOrNull = parentOrNull;
    }

    @Override
    public String getText() {
        return txt;
    }

    @Override
    public void setText(String text) {
        this.txt = text;
    }

    public String kind() {
        return k;
    }

    public String fieldNameInParentOrNull() {
        return f;
    }

    public int start() {
        return s;
    }

    /**
     * The end is exclusive: s = 10 and l = 4 give 14, the index just past the node's last
     * character.
     */
    public int end() {
        return s + l;
    }

    @Override
    public List<CSharpAstNode> getChildren() {
        // Returns the stored list itself, so changes through it alter the tree; the empty
        // List.of() for a leaf cannot be modified.
        return null == c
                ? List.of()
                : c;
    }

    /**
     * Only the first child whose f equals fieldName is returned; Objects.equals lets a null
     * fieldName match a child without a field name.
     */
    public CSharpAstNode getChildForFieldNameOrNull(String fieldName) {
        for (CSharpAstNode child : getChildren()) {
            if (Objects.equals(fieldName, child.f)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Takes the first match at each level, so for ("body", "statements") a first "body" child
     * lacking "statements" yields null even if a later "body" child has one; an empty argument
     * list returns this node.
     */
    public CSharpAstNode getChildForFieldNamesOrNull(String... fieldNames) {
        CSharpAstNode cur = this;
        for (String fieldName : fieldNames) {
            boolean curWasUpdated = false;
            for (CSharpAstNode child : cur.getChildren()) {
                if (Objects.equals(fieldName, child.f)) {
                    cur = child;
                    curWasUpdated = true;
                    break;
                }
            }
            if (!curWasUpdated) return null;
        }
        return cur;
    }

    /**
     * Every matching branch is followed, and results come out in depth-first child order; with no
     * field names the list holds only this node.
     */
    public List<CSharpAstNode> getChildrenForFieldNames(String... fieldNames) {
        LinkedList<CSharpAstNode> result = new LinkedList<>();
        appendChildrenForFieldNames(0, fieldNames, result);
        return result;
    }

    /**
     * idx counts the names already matched on the path down to this node; once it reaches the
     * array length, this node is a result.
     */
    private void appendChildrenForFieldNames(int idx, String[] fieldNames, List<CSharpAstNode> accu) {
        if (idx < fieldNames.length) {
            String fieldName = fieldNames[idx];
            for (CSharpAstNode child : getChildren()) {
                if (Objects.equals(fieldName, child.f)) {
                    child.appendChildrenForFieldNames(
                            1 + idx,
                            fieldNames,
                            accu
                    );
                }
            }
        } else {
            accu.add(this);
        }
    }

    public boolean isKind(String kind) {
        // A node whose kind is null never matches, even when kind is null.
        return k != null && k.equals(kind);
    }

    public boolean parentIsKind(String parentKind) {
        return null != parentOrNull && parentOrNull.isKind(parentKind);
    }

    /**
     * The search starts at this node, so a node of the requested kind returns itself before any
     * ancestor is checked.
     */
    public CSharpAstNode mkSelfOrAncestorOrNull(String kind) {
        CSharpAstNode cur = this;
        while (null != cur) {
            if (cur.isKind(kind)) {
                return cur;
            }
            cur = cur.parentOrNull;
        }
        return null;
    }

    public String mkTxt() {
        // A null txt throws NullPointerException here; for a text of length 20, s = 18 with l = 5
        // fails because 23 exceeds 20, and any span starting at 20 fails as well, even one of
        // length zero.
        if (s < 0 || s >= txt.length() || s + l > txt.length()) {
            log.warn(
                    "Cannot return substring from {} to {} from string of length {}",
                    s,
                    s + l,
                    txt.length()
            );
            return "";
        }
        // The substring passes through StringCanonifier.get before it is returned.
        return StringCanonifier.get(txt.substring(s, s + l));
    }

    public String mkTxtForFieldNamesOrNull(String... fieldNames) {
        CSharpAstNode child = getChildForFieldNamesOrNull(fieldNames);
        // Null only when the field-name path is missing; a node found with an out-of-range span
        // gives an empty string instead.
        return null == child
                ? null
                : child.mkTxt();
    }

    @Override
    public String toString() {
        String repr;
        // Only a null c prints the node's text; an empty non-null list prints as "0 children".
        if (null == c) {
            repr = ": '" + mkTxt() + "'";
        } else {
            repr = ": " + c.size() + " children";
        }
        return k + repr;
    }


}
