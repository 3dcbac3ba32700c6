/*
 * Sets the inherited converter to the Python converter, so repository entries use its path-based
 * identifiers.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.prioritize.file.FileVulRepository;

import org.springframework.stereotype.Component;

@Component
public class PythonFileVulRepository extends FileVulRepository {
  public PythonFileVulRepository(PythonFileVulInfoConverter converter) {
    this.converter = converter;
  }
}
