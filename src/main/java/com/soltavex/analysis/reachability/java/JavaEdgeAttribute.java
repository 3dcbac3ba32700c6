/*
 * Java edge markers; the class graph builder tags superclass edges with SUPERCLASS.
 */
package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.graph.Attribute;

public enum JavaEdgeAttribute implements Attribute {
    SUPERCLASS, DYNAMIC_LOAD
}
