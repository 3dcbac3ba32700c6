/*
 * Two class elements match only when both package name and class name are equal; a null package
 * name on the first element throws.
 */
package com.soltavex.analysis.reachability.dotnet;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;

public class DotnetClassNodeMatcher implements NodeMatcher<ClassElement> {
    @Override
    public boolean isMatch(ClassElement node1, ClassElement node2) {
        if (!node1.getPackageName().equals(node2.getPackageName())) return false;
        return node1.getClassName().equals(node2.getClassName());
    }
}
