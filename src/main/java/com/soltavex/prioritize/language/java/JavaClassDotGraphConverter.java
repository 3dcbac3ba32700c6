/*
 * Specializes the generic dot-graph converter to ClassElement nodes by handing it the injected
 * ClassElementGenerator, and adds no behaviour of its own.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.klass.ClassElementGenerator;

import org.springframework.stereotype.Component;

@Component
public class JavaClassDotGraphConverter extends DotGraphConverter<ClassElement> {
  public JavaClassDotGraphConverter(ClassElementGenerator nodeGenerator) {
    super(nodeGenerator);
  }
}
