/*
 * Graph node for a method, built from one string value.
 */
package com.soltavex.analysis.reachability.model;

import com.soltavex.analysis.reachability.graph.Node;

public class MethodElement extends Node {

    public MethodElement(String value) {
        super(value);
    }
}
