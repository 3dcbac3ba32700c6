/*
 * Binds the generic DOT graph repository to method-level elements as a Spring component. The
 * constructor hands the base class its four collaborators: the artifact repository, the method
 * graph generator, the method DOT converter and the CloudS3 helper. All repository behaviour comes
 * from the base class.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.CloudS3;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton is Spring's default scope, so one shared instance serves every injection point, along
 * with any state the base class holds.
 */
@Component
@Scope(value=ConfigurableBeanFactory.SCOPE_SINGLETON)
public class MethodDotGraphRepository extends DotGraphRepository<MethodElement> {

	@Autowired
	public MethodDotGraphRepository(ArtifactRepository artifactRepository, GraphGenerator<MethodElement> graphGenerator,
			DotGraphConverter<MethodElement> dotGraphConverter, CloudS3 cloudS3) {
		// The collaborators pass to the base class unchanged and in the order it declares.
		super(artifactRepository, graphGenerator, dotGraphConverter, cloudS3);
	}

}
