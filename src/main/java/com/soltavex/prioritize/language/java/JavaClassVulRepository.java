/*
 * Supplies the conversion step of the generic Sha1VulRepository for ClassElement, turning each
 * VulnerabilityInfo plus its Dependency into a Vulnerability through a ClassVulInfoConverter.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.Sha1VulRepository;
import com.soltavex.prioritize.klass.ClassVulInfoConverter;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

@Component
public class JavaClassVulRepository extends Sha1VulRepository<ClassElement> {

  /**
   * One converter instance per repository, created directly rather than injected.
   */
  private final ClassVulInfoConverter vulInfoConverter = new ClassVulInfoConverter();

  @Override
  protected Vulnerability<ClassElement> convertVulnerability(
      VulnerabilityInfo vulnerabilityInfo, Dependency dep) {
    return vulInfoConverter.convert(vulnerabilityInfo, dep);
  }
}
