/*
 * Jackson maps one node of a Clang JSON AST onto this class, with fields named after JSON keys and
 * unknown keys ignored. Each node keeps the text of the whole source file and slices its own text
 * out of it using its range offsets. Parent links are set afterwards through setParent, since the
 * JSON has no parent field. setText must therefore run before getText, mkTxt or
 * mkEndTokenTxtOrNull, because they read fileText without a null check.
 */
package io.mend.analysis.cpp.core.clang;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.analysis.cpp.core.ICppAstNode;
import io.mend.core.util.DoNotObfuscate;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class CppAstNode implements ICppAstNode<CppAstNode> {

  /**
   * Null for the root node; set by setParent, not by the JSON.
   */
  public CppAstNode parentOrNull;

  public String fileText;

  public String id;

  /**
   * CppAstCleanup writes this key into each node it keeps: the minimal summed edge weight from a
   * node of the analyzed file, or 0 for nodes without an id.
   */
  public int pathWeight;

  public String kind;

  public String associationKind;

  public AstNodePos loc;

  public AstNodeRange range;

  public String name;

  public String mangledName;

  public String parentDeclContextId;

  public String previousDecl;

  public String value;

  public boolean isInvalid;

  public String opcode;

  public boolean isPostfix;

  public boolean isImplicit;

  public String tagUsed;

  public String scopedEnumTag;

  public String init;

  public AstNodeType type;

  public AstNodeType ctorType;

  public AstNodeType argType;

  public AstNodeType fixedUnderlyingType;

  public CppAstNode nominatedNamespace;

  public CppAstNode aliasedNamespace;

  public boolean hasVar;

  public boolean hasInit;

  public boolean isArrow;

  public boolean isArray;

  public AstNodeReferencedDecl referencedDecl;

  public String referencedMemberDecl;

  public AstNodeReferencedDecl ownedTagDecl;

  public boolean selected;

  public AstNodeAnyInit anyInit;

  public boolean virtual;

  public String access;

  public List<AstNodeBase> bases;

  public List<AstNodeReferencedDecl> lookups;

  /**
   * Stays null when the JSON node has no "inner" key; getChildren hides that from callers.
   */
  public List<CppAstNode> inner;

  public String member;

  public String storageClass;

  public void setFileText(String fileText) {
    this.fileText = fileText;
  }

  @Override
  public String getText() {
    return mkTxt();
  }

  /**
   * Like every node of a file, this is given the whole file's text.
   */
  @Override
  public void setText(String text) {
    setFileText(text);
  }

  @Override
  public CppAstNode getParent() {
    return parentOrNull;
  }

  @Override
  public void setParent(CppAstNode parentOrNull) {
    this.parentOrNull = parentOrNull;
  }

  @Override
  public List<CppAstNode> getChildren() {
    return null == inner ? List.of() : inner;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "-" + getType();
  }

  /**
   * Slices [startOffset, endOffset) from the file text and returns "" whenever an offset falls
   * outside the text or the end lies before the start. For example, begin offset 10 and end offset
   * 20 with tokLen 3 give substring(10, 23). A start equal to the text length also yields "".
   */
  public String mkTxt() {
    int startOffset = startOffset();
    int endOffset = endOffset();
    int sz = fileText.length();
    if (startOffset < 0 || startOffset >= sz) {
      return "";
    }
    if (endOffset < 0 || endOffset > sz) {
      return "";
    }
    if (endOffset < startOffset) {
      return "";
    }
    return fileText.substring(startOffset, endOffset);
  }

  /**
   * Follows the whole expansionLoc chain, so text produced by a macro maps to the place where the
   * macro is expanded. A missing range or begin gives 0.
   */
  public int startOffset() {
    if (null == range) {
      return 0;
    }
    AstNodePos pos = range.begin;
    while ((null != pos) && (null != pos.expansionLoc)) {
      pos = pos.expansionLoc;
    }
    if (null == pos) {
      return 0;
    }
    return pos.offset;
  }

  /**
   * The end position marks the start of the last token, so its token length is added to reach one
   * past that token. For example, offset 20 with tokLen 3 gives 23.
   */
  public int endOffset() {
    if (null == range) {
      return 0;
    }
    AstNodePos pos = range.end;
    while ((null != pos) && (null != pos.expansionLoc)) {
      pos = pos.expansionLoc;
    }
    if (null == pos) {
      return 0;
    }
    return pos.tokLen + pos.offset;
  }

  public String getQualTypeOrEmpty(boolean preferDesugared) {
    if (null == type) {
      return "";
    }
    return type.getQualTypeOrEmpty(preferDesugared);
  }

  public String getCtorQualTypeOrEmpty() {
    if (null == ctorType) {
      return "";
    }
    return ctorType.getQualTypeOrEmpty(true);
  }

  /**
   * Returns the kind, else the association kind, else an empty string.
   */
  @SuppressWarnings("PointlessNullCheck")
  @Override
  public String getType() {
    return (
      (kind != null)
        ? kind
        : (associationKind != null)
        ? associationKind
        : ""
    );
  }

  /**
   * @return the complete last token if possible to reconstruct, "null" otherwise.
   * Macro expansion is applied if possible.
   */
  public String mkEndTokenTxtOrNull() {
    if (null == range) {
      return null;
    }
    AstNodePos end = range.end;
    if (null == end) {
      return null;
    }
    // Unlike endOffset, this follows only one level of expansionLoc.
    AstNodePos locToUse = null != end.expansionLoc ? end.expansionLoc : end;
    int fromIdx = locToUse.offset;
    int toIdx = fromIdx + locToUse.tokLen;
    // Returns null rather than throwing when the token lies outside the file text.
    if (fromIdx < 0 || toIdx > fileText.length() || toIdx < fromIdx) {
      return null;
    }
    return fileText.substring(fromIdx, toIdx);
  }

  //
  // Inner classes
  //

  @DoNotObfuscate
  public static class AstNodeRange {

    public AstNodePos begin;

    public AstNodePos end;
  }

  @DoNotObfuscate
  public static class AstNodePos {

    public int offset;

    public String file;

    public int tokLen;

    public AstNodePos spellingLoc;

    public AstNodePos expansionLoc;
  }

  @DoNotObfuscate
  public static class AstNodeType {

    public String qualType;

    public String desugaredQualType;

    /**
     * With preferDesugared the desugared spelling wins and the written one is the fallback;
     * without it the order is reversed. If both are null the result is "".
     */
    public String getQualTypeOrEmpty(boolean preferDesugared) {
      if (preferDesugared) {
        if (null != desugaredQualType) {
          return desugaredQualType;
        }
        if (null != qualType) {
          return qualType;
        }
      }
      else {
        if (null != qualType) {
          return qualType;
        }
        if (null != desugaredQualType) {
          return desugaredQualType;
        }
      }
      return "";
    }
  }

  @DoNotObfuscate
  public static class AstNodeReferencedDecl {

    public String id;

    public String kind;

    public String name;

    public AstNodeType type;
  }

  @DoNotObfuscate
  public static class AstNodeAnyInit {

    public String id;

    public String kind;

    public String name;

    public AstNodeType type;
  }

  @DoNotObfuscate
  public static class AstNodeBase {

    public String access;

    public AstNodeType type;
  }
}
