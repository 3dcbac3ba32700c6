package io.mend.analysis.ar.nodes.cfg;

/**
 * Import of everything from a module; always forces the imported file-level
 * code on activation.
 */
public interface ArImportAll extends ArImport {

  /**
   * Importing everything needs the whole module's file-level code, so activation is always forced.
   */
  @Override
  default boolean forceFileLevelCodeOnActivation() {
    return true;
  }
}
