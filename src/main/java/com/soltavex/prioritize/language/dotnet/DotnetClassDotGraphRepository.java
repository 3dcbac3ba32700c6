/*
 * Wires the shared DOT graph repository for .NET class graphs as a Spring singleton. It gets the
 * artifact store, the ClassElement graph generator, the .NET DOT converter and the S3 client. All
 * storage and loading behaviour is inherited from DotGraphRepository.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.CloudS3;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class DotnetClassDotGraphRepository extends DotGraphRepository<ClassElement> {

    /**
     * The GraphGenerator<ClassElement> argument is the DotnetClassGraphGenerator bean declared in
     * DotnetPrioritizeServiceConfig.
     */
    @Autowired
    public DotnetClassDotGraphRepository(ArtifactRepository artifactRepository,
                                         GraphGenerator<ClassElement> graphGenerator,
                                         DotnetClassDotGraphConverter dotGraphConverter,
                                         CloudS3 cloudS3) {
        super(artifactRepository, graphGenerator, dotGraphConverter, cloudS3);
    }
}
