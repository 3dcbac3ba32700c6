/*
 * Control-flow node for an annotation: identifier plus argument nodes.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;

public interface ArAnnotation extends ArCfgNode {

  ArIdentifier getIdentifier();

  List<ArNode> getArguments();
}
