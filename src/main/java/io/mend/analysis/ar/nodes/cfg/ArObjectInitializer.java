/*
 * Object-initializer node collecting four kinds of entries, each with an add method and a matching
 * getter. They are plain properties in a sorted map from identifier to value node, dynamic
 * property expressions, copy-properties targets, and type declarations.
 */
package io.mend.analysis.ar.nodes.cfg;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;
import java.util.TreeMap;

public interface ArObjectInitializer extends ArCfgNode {

  void addProperty(ArIdentifier name, ArNode value);

  void addDynamicProperty(ArNode expression);

  void addCopyPropertiesTarget(ArNode target);

  void addDeclaration(ArType type);

  /** Contains all plain properties. */
  TreeMap<ArIdentifier, ArNode> getProperties();

  Set<ArNode> getDynamicProperties();

  Set<ArNode> getCopyPropertiesTargets();

  Set<ArType> getDeclarations();
}
