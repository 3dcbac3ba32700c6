/*
 * Subclasses turn a raw entry string into a graph node of type E, one string at a time.
 */
package com.soltavex.prioritize.common.converters;

import com.soltavex.analysis.reachability.graph.Node;

import org.springframework.stereotype.Component;

@Component
public abstract class EntryNodeConverter<E extends Node> {

    public abstract E convert(String entry);
}
