package io.mend.analysis.ar.nodes.cfg;

/**
 * Reference to a type by name together with its path.
 */
public interface ArTypeIdentifier extends ArCfgNode {

  String getName();

  /*
   * The (file-internal) AR-path of the type referred to by the name.
   */
  String getPath();

}
