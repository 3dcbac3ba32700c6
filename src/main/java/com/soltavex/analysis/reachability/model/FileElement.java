/*
 * Graph node for one file, holding only the string value passed to Node.
 */
package com.soltavex.analysis.reachability.model;

import com.soltavex.analysis.reachability.graph.Node;

public class FileElement extends Node {

	public FileElement(String value) {
		super(value);
	}

}
