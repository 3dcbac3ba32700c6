/*
 * Control-flow node returning an expression node; a settable flag marks it as a yield.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

public interface ArReturn extends ArCfgNode {

  ArNode getExpression();

  boolean isYield();

  void setExpression(ArNode expression);

  void setYield(boolean yield);

}
