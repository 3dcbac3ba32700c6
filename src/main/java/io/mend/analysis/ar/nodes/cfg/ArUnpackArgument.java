/*
 * Control-flow node wrapping a replaceable expression unpacked as an argument.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

public interface ArUnpackArgument extends ArCfgNode {

  ArNode getExpression();

  void setExpression(ArNode expression);

}
