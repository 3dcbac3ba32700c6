/*
 * Runs the shared reachability analysis on method-level graphs through the injected graph
 * repository. Request configuration goes straight to that repository. A dependency node counts as
 * internal only when its "internal" attribute reads true.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.method.CppMethodNodeMatcher;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.service.analysis.Reachability;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MethodReachability extends Reachability<MethodElement> {

	@Autowired
	public MethodReachability(GraphRepository<MethodElement> graphRepository) {
		this.graphRepository = graphRepository;
		// The matcher is built here rather than injected, so every instance uses C++ method
		// matching.
		this.nodeMatcher = new CppMethodNodeMatcher();
	}

	@Override
	public void configure(PrioritizeRequest.Configuration configuration) {
		graphRepository.configure(configuration);
	}

	@Override
	protected boolean isInternal(MethodElement depNode) {
		String internal = depNode.getAttribute("internal");
		// parseBoolean returns false for null and for any text other than "true" in any letter
		// case, so a missing attribute means external.
		return Boolean.parseBoolean(internal);
	}
}
