/*
 * Two method nodes match only when they are equal and have the same set of files in their
 * semicolon-separated "files" attribute.
 */
package com.soltavex.analysis.reachability.method;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.MethodElement;

import java.util.HashSet;
import java.util.Set;

public class CppMethodNodeMatcher implements NodeMatcher<MethodElement> {

    @Override
    public boolean isMatch(MethodElement node1, MethodElement node2) {
        Set<String> files1 = getFiles(node1);
        Set<String> files2 = getFiles(node2);
        // Sets are compared, so order in the attribute is ignored: "a;b" and "b;a" match.
        return node1.equals(node2) && files1.equals(files2);
    }

    private Set<String> getFiles(MethodElement node) {
        String files = node.getAttribute("files");
        if (files != null){
            return Set.of(files.split(";"));
        }
        // A missing attribute gives an empty set, so two nodes that both lack it match on files.
        return new HashSet<>();
    }
}
