/*
 * Matches class elements by package and then class name, where the class name * acts as a wildcard
 * within its package.
 */
package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.graph.NodeMatcher;
import com.soltavex.analysis.reachability.model.ClassElement;

public class JavaClassNodeMatcher implements NodeMatcher<ClassElement> {
    public static final String STAR = "*";
    @Override
    public boolean isMatch(ClassElement node1, ClassElement node2) {
        if (!node1.getPackageName().equals(node2.getPackageName())) return false;

        // Example: a node with package p and class name * matches every class in p, but nothing in
        // another package, because the package test runs first.
        if (isWildcard(node1) || isWildcard(node2)) return true;

        return node1.getClassName().equals(node2.getClassName());
    }

    private static boolean isWildcard(ClassElement node1) {
        return node1.getClassName().equals(STAR);
    }
}
