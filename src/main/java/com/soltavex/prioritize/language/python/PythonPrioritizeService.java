/*
 * Specializes the generic PrioritizeService for file elements by passing it the Python input
 * converter, vulnerability info converter, entry parser and repository, together with the shared
 * file reachability component.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.file.FileReachability;

import org.springframework.stereotype.Service;

@Service
public class PythonPrioritizeService extends PrioritizeService<FileElement> {

  public PythonPrioritizeService(PythonFileInputConverter inputConverter,
                                PythonFileVulInfoConverter vulInfoConverter,
                                FileReachability reachability,
                                PythonFileEntryParser entryParser,
                                PythonFileVulRepository vulRepository) {
    super(inputConverter, vulInfoConverter, reachability, entryParser, vulRepository);
  }
}
