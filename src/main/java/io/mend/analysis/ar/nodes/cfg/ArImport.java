/*
 * Invocation importing a name, with an optional imported file path and a file-level-code flag.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArImport extends ArInvocation {

  String getImportedFilepathOrNull();

  String getName();

  @Override
  String getFilepathOrNull();

  boolean forceFileLevelCodeOnActivation();
}
