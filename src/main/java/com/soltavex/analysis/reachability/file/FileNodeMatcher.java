/*
 * Two file elements match when their fully qualified names are equal; a null name on the first
 * element throws.
 */
package com.soltavex.analysis.reachability.file;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.FileElement;

public class FileNodeMatcher implements NodeMatcher<FileElement> {
    @Override
    public boolean isMatch(FileElement node1, FileElement node2) {
        String fqn1 = node1.getFullyQualifiedName();
        String fqn2 = node2.getFullyQualifiedName();
        return fqn1.equals(fqn2);
    }
}
