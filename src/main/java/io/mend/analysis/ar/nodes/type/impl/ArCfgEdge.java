/*
 * Directed control-flow edge from a source node to a target node, fixed once built. Equality and
 * hashing use both endpoints, so two edges between the same pair collapse to one in a hash set,
 * while A to B and B to A stay distinct.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNode;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;

@Getter
public class ArCfgEdge implements Serializable {
	private static final long serialVersionUID = 1230112648013096588L;
	private final ArNode source;
	private final ArNode target;

	public ArCfgEdge(final ArNode source, final ArNode target) {
	    	this.source = source;
	    	this.target = target;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ArCfgEdge cfgEdge = (ArCfgEdge) o;
		return Objects.equals(source, cfgEdge.source) && Objects.equals(target, cfgEdge.target);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, target);
	}
}
