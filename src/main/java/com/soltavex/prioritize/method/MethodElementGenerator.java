/*
 * Builds a method node straight from its string value, so generic graph code can create
 * MethodElement instances without knowing the concrete type.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.NodeGenerator;

import org.springframework.stereotype.Component;

@Component
public class MethodElementGenerator implements NodeGenerator<MethodElement> {

	@Override
	public MethodElement get(String value) {
		return new MethodElement(value);
	}

}
