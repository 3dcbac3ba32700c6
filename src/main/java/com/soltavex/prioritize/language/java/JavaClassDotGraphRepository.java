/*
 * Specializes the generic dot-graph repository to ClassElement graphs as an explicit Spring
 * singleton. It passes the superclass the artifact repository, the graph generator, the Java class
 * dot converter and the CloudS3 client.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.artifacts.ArtifactRepository;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.CloudS3;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class JavaClassDotGraphRepository extends DotGraphRepository<ClassElement> {
  /**
   * The GraphGenerator<ClassElement> parameter can be filled by the JavaClassGraphGenerator bean
   * that JavaPrioritizeServiceConfig declares.
   */
  @Autowired
  public JavaClassDotGraphRepository(
      ArtifactRepository artifactRepository,
      GraphGenerator<ClassElement> graphGenerator,
      JavaClassDotGraphConverter dotGraphConverter,
      CloudS3 cloudS3) {
    super(artifactRepository, graphGenerator, dotGraphConverter, cloudS3);
  }
}
