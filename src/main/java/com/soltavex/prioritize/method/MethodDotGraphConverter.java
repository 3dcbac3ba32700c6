/*
 * Specializes the shared DOT graph converter for method-level graphs by giving it the
 * MethodElementGenerator, which creates each node as a MethodElement.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;

import org.springframework.stereotype.Component;

@Component
public class MethodDotGraphConverter extends DotGraphConverter<MethodElement> {

	public MethodDotGraphConverter(MethodElementGenerator nodeGenerator) {
		super(nodeGenerator);
	}

}
