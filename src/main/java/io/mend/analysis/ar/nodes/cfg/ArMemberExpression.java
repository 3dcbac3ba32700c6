package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ISymtabKindCarrier;
import io.mend.analysis.ar.nodes.SymtabKind;

/**
 * Member access: an object followed by a member name.
 */
public interface ArMemberExpression extends ArCfgNode, ISymtabKindCarrier {

  // first part of full MemberExpression
  ArNode getObject();

  // second part of full MemberExpression
  String getMember();

  // first part of full MemberExpression
  void setObject(ArNode object);

  /**
   * May return null when no symbol table kind is known.
   */
  @Override
  SymtabKind getSymtabKindOrNull();

  void setExtendedMember(String extention);

  /**
   * Falls back to the plain member when no extended member has been set.
   */
  String getExtendedMemberOrMember();
}
