/*
 * Holds one node of a Python syntax tree: a parent link, children, the source text and the span
 * the node covers, plus lookups over these. Downward navigation matches each child's field f,
 * following either one path or every matching path, while kind tests and ancestor searches climb
 * parentOrNull. mkTxt returns primitive or a slice of txt, so txt, s and l must agree before it is
 * called.
 */
package io.mend.analysis.python.core;

import io.mend.core.parser.ast.AstNode;
import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.StringCanonifier;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

@DoNotObfuscate
public class PythonAstNode implements AstNode<PythonAstNode> {
	/**
	 * Transient, so left out of the node's serialized form.
	 */
	public transient PythonAstNode parentOrNull;
	public transient String txt;
	public String k;
	public String f;
	public int s;
	public int l;
	
	public List<PythonAstNode> c;
	
	public String code;
	public Object primitive;

	@Override
	public PythonAstNode getParent() {
		return parentOrNull;
	}
	@Override
	public void setParent(PythonAstNode parentOrNull) {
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
		return this.k;
	}
	public String fieldName() {
		return this.f;
	}
	public int start() {
		return this.s;
	}
	/**
	 * Exclusive end offset: s=10 and l=4 give 14.
	 */
	public int end() {
		return this.s + this.l;
	}
	@Override
	public List<PythonAstNode> getChildren() {
		// A null c yields an immutable empty list, so callers can iterate without a null check.
		return null == this.c ? List.of() : c;
	}
	
	public PythonAstNode getChildForFieldNameOrNull(String fieldName) {
		for (PythonAstNode child: getChildren())
			if (Objects.equals(fieldName, child.f))
				return child;
		return null;
	}
	/**
	 * Takes the first matching child at each step; a missing step gives null, and an empty name
	 * list gives this node.
	 */
	public PythonAstNode getChildForFieldNamesOrNull(String... fieldNames) {
		PythonAstNode cur = this;
		next_field: for (String fieldName: fieldNames) {
			for (PythonAstNode child: cur.getChildren()) {
				if (Objects.equals(fieldName, child.f)) {
					cur = child;
					continue next_field;
				}
			}
			return null;
		}
		return cur;
	}
	public List<PythonAstNode> getChildrenForFieldNames(String... fieldNames) {
		List<PythonAstNode> result = new LinkedList<>();
		appendChildrenForFieldNames(0, fieldNames, result);
		return result;
	}
	/**
	 * Branches on every child whose f matches, so ("body","value") collects the value child of
	 * each body child; once all names are used, the current node is added.
	 */
	private void appendChildrenForFieldNames(int idx, String[] fieldNames, List<PythonAstNode> accu) {
		if (idx < fieldNames.length) {
			String kindName = fieldNames[idx];
			for (PythonAstNode child: getChildren())
				if (Objects.equals(kindName, child.f))
					child.appendChildrenForFieldNames(1 + idx, fieldNames, accu);
		} else {
			accu.add(this);
		}
	}
	public boolean isKind(String kind) {
		return this.k != null && this.k.equals(kind);
	}
	public boolean parentIsKind(String parentKind) {
		return null != this.parentOrNull && this.parentOrNull.isKind(parentKind);
	}

	public PythonAstNode mkSelfOrAncestorOrNull(String kind) {
		for (PythonAstNode cur = this; null != cur; cur = cur.parentOrNull)
			if (cur.isKind(kind))
				return cur;
		return null;
	}
	/**
	 * The clipped slice needs a non-null txt and an s within it; an l of 0 gives an empty string.
	 */
	public String mkTxt() {
		if (null != this.primitive) {
			return StringCanonifier.get(this.primitive.toString());
		} else if (0 != this.l) {
			return StringCanonifier.get(this.txt.substring(s, Math.min(s + l, txt.length())));
		}
		return "";
	}
	/**
	 * The path is matched against field names f, not against kinds.
	 */
	public String mkTxtForKindNamesOrNull(String... kindNames) {
		PythonAstNode child = getChildForFieldNamesOrNull(kindNames);
		return null == child ? null : child.mkTxt();
	}

	@Override
	public String toString() { // for debug purposes only
		return this.k + (null == this.c ? ": '" + this.mkTxt() + "'" : ": " + this.c.size() + " children");
	}
}
