/*
 * Turns an entry-point string into a MethodElement, so the shared entry-node conversion logic
 * yields method-level nodes.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import org.springframework.stereotype.Component;

@Component
public class MethodEntryNodeConverter extends EntryNodeConverter<MethodElement> {

	@Override
	public MethodElement convert(String entryPointElement) {
		return new MethodElement(entryPointElement);
	}

}
