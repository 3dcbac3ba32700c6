/*
 * Turns an entry-point string straight into a ClassElement of that name, for example
 * "com.acme.Foo" or "java.util.*", with no parsing or checks.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import org.springframework.stereotype.Component;

@Component
public class JavaClassEntryNodeConverter extends EntryNodeConverter<ClassElement> {

  @Override
  public ClassElement convert(String entryPointElement) {
    return new ClassElement(entryPointElement);
  }
}
