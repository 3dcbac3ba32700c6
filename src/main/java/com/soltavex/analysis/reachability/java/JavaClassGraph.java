/*
 * Class graph for one dependency that fills itself in loadGraph: it passes itself and the
 * inherited dependency to a new JavaClassGraphBuilder, which adds the artifact's non-system
 * classes and their direct dependencies.
 */
package com.soltavex.analysis.reachability.java;

import com.soltavex.analysis.reachability.load.LoadGraph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;

@SuppressWarnings({"NullAway", "UnusedVariable"})
public class JavaClassGraph extends LoadGraph<ClassElement> {

	public JavaClassGraph(Dependency dependency) {
		super(dependency);
	}

	@Override
	protected void loadGraph() throws InterruptedException, IOException {
		JavaClassGraphBuilder graphBuilder = new JavaClassGraphBuilder();
		graphBuilder.loadInto(this,dependency);
	}
}
