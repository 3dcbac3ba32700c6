/*
 * Graph repository for C++ method graphs, delegating storage and DOT conversion to the base class
 * with the injected repository and converter. Its constructor tags graphs with the "cpp" language
 * and "v1.2" version. Optional dependencies are exempted from validation, and graphs are returned
 * without extension.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.service.analysis.repositories.GraphRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CppMethodGraphRepository extends GraphRepository<MethodElement> {

	public static final String GRAPH_LANGUAGE = "cpp";
	public static final String GRAPH_VERSION = "v1.2";

	@Autowired
	public CppMethodGraphRepository(DotGraphRepository<MethodElement> dotGraphRepository,
			DotGraphConverter<MethodElement> dotGraphConverter) {
		super(dotGraphRepository, dotGraphConverter);
		// These fields are set after the super call, since the base constructor runs first and
		// cannot yet see them.
		this.graphLanguage = GRAPH_LANGUAGE;
		this.graphVersion = GRAPH_VERSION;
	}

	@Override
	protected boolean ignoreValidation(Dependency dependency) {
		return dependency.isOptional();
	}

	@Override
	protected void extendGraph(Graph<MethodElement> graph, Dependency dependency) {
	}

}
