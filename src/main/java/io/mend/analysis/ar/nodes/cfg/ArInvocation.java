/*
 * Control-flow invocation whose result may be bound to an identifier, which can be null.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArInvocation extends ArCfgNode {

  ArIdentifier getIdentifierForResultOrNull();

  public void setIdentifierForResult(ArIdentifier identifierForResult);

}
