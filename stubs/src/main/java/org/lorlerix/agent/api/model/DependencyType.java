// Stand-in for the agent library's dependency model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

/**
 * The package system a dependency comes from.
 */
public enum DependencyType {
    JAVA, MAVEN, GRADLE, NPM, PYTHON, CONDA, GO, NUGET, CONAN
}
