/*
 * Binds the generic prioritization service to Java classes. It passes the superclass the Java
 * input converter, the class vulnerability converter, the reachability analysis, the entry parser
 * and the vulnerability repository.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.klass.ClassVulInfoConverter;

import org.springframework.stereotype.Service;

@Service
public class JavaPrioritizeService extends PrioritizeService<ClassElement> {

  public JavaPrioritizeService(
      JavaClassInputConverter inputConverter,
      ClassVulInfoConverter vulInfoConverter,
      JavaClassReachability reachability,
      JavaClassEntryParser entryParser,
      JavaClassVulRepository vulRepository) {
    super(inputConverter, vulInfoConverter, reachability, entryParser, vulRepository);
  }
}
