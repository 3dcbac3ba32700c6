package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.type.ArType;

/**
 * Invocation of a synthetic function, as opposed to a method invocation.
 */
public interface ArSyntheticInvocation extends ArInvocation {

  /**
   * Synthetic function type being invoked; container and instance variable name may be null.
   */
  ArType getTarget();

  ArType getContainerObjectOrNull();

  String getInstanceVarNameOrNull();

}
