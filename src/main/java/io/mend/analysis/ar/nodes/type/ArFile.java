/*
 * Describes a file node: its path and optional source root, its node list, the types it contains
 * and the files it imports, the method names it declares and the external ones it uses, lookups by
 * name or position, and a set of startup-helper variable names. The two node-map defaults throw
 * UnsupportedOperationException naming the runtime class, so only implementations that override
 * them can rebuild the id map.
 */
package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;
import java.util.Set;

public interface ArFile extends ArType {
    List<ArType> computeDirectlyContainedArTypes();

    ArType getArTypeAtPosition(int line, int col);

    String getFilepath();

    void setFilepath(String filepath);

    List<ArFile> getImportedAllFiles();

    Set<String> getExternalMethodsUsedByFile();

    Set<String> getMethodsDeclaredByFile();

    void setSourceRootOrNull(String sourceRoot);

    String getSourceRootOrNull();

    List<ArNode> getNodeList();

    void addStartupHelperMethodVariable(String var);

    boolean isStartupHelperMethodVariable(String var);

    List<ArMethod> findMethodsByName(String methodName);

    default void reCalculateNodeIdMap() {
        throw new UnsupportedOperationException("Class " + getClass().getSimpleName() + " does not support method reCalculateNodeIdMap");
    }

    @SuppressWarnings("unused")
    default void updateNodeMapWithChildren(final ArNode node) {
        throw new UnsupportedOperationException("Class " + getClass().getSimpleName() + " does not support method updateNodeMapWithChildren");
    }
}
