package io.mend.analysis.cpp.core.treesitter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.analysis.cpp.core.ICppAstNode;
import io.mend.core.util.DoNotObfuscate;

import java.nio.charset.Charset;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotObfuscate
public class TreesitterAstNode implements ICppAstNode<TreesitterAstNode> {

  public TreesitterAstNode parentOrNull;
  public String file_txt;
  /** file_txt encoded in the charset the file was read with, so it holds the file's bytes. */
  public byte[] file_bytes;
  public Charset file_charset;

  public String type;
  public int[] pos;
  public String txt;
  public List<TreesitterAstNode> children;

  /**
   * pos holds six values, in order: start byte, row and column, then end byte, row and column. Any
   * other length makes each getter return -1.
   */
  public int startByte() {
    return null != pos && pos.length == 6 ? pos[0] : -1;
  }

  public int startRow() {
    return null != pos && pos.length == 6 ? pos[1] : -1;
  }

  public int startCol() {
    return null != pos && pos.length == 6 ? pos[2] : -1;
  }

  public int endByte() {
    return null != pos && pos.length == 6 ? pos[3] : -1;
  }

  public int endRow() {
    return null != pos && pos.length == 6 ? pos[4] : -1;
  }

  public int endCol() {
    return null != pos && pos.length == 6 ? pos[5] : -1;
  }

  @Override
  public TreesitterAstNode getParent() {
    return parentOrNull;
  }

  @Override
  public void setParent(TreesitterAstNode parentOrNull) {
    this.parentOrNull = parentOrNull;
  }

  @Override
  public String getText() {
    return mkTxt();
  }

  @Override
  public void setText(String text) {
    this.txt = text;
  }

  @Override
  public List<TreesitterAstNode> getChildren() {
    // A missing children list is shown as an immutable empty list, so callers must not add to it.
    return null == children ? List.of() : children;
  }

  @Override
  public String getType() {
    return type;
  }

  public String type() {
    return null == type ? "" : type;
  }

  /**
   * An explicit txt takes priority over slicing. Byte offsets are applied to the file's bytes and
   * decoded with the file's charset.
   */
  public String mkTxt() {
    if (null != txt) {
      return txt;
    }
    int startByte = startByte();
    int endByte = endByte();
    int sz = this.file_bytes.length;
    // An out-of-range or inverted span returns "". An end equal to the text length is accepted.
    if (startByte < 0
        || startByte >= sz
        || endByte < 0
        || endByte > sz
        || endByte < startByte) {
      return "";
    }
    return new String(this.file_bytes, startByte, endByte - startByte, this.file_charset);
  }
}
