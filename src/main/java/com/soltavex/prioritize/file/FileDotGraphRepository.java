/*
 * Registers a singleton Spring bean that binds the generic DOT graph repository to FileElement
 * graphs. All behaviour is inherited from DotGraphRepository. This class only forwards its four
 * collaborators to the superclass constructor: the artifact repository, the graph generator, the
 * DOT converter and the CloudS3 client.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.CloudS3;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class FileDotGraphRepository extends DotGraphRepository<FileElement> {

    /**
     * Spring resolves DotGraphConverter<FileElement> by its generic type, so FileDotGraphConverter
     * fills this slot when it is the only bean of that type.
     */
    @Autowired
    public FileDotGraphRepository(ArtifactRepository artifactRepository,
                                  GraphGenerator<FileElement> graphGenerator,
                                  DotGraphConverter<FileElement> dotGraphConverter,
                                  CloudS3 cloudS3) {
        super(artifactRepository, graphGenerator, dotGraphConverter, cloudS3);
    }

}
