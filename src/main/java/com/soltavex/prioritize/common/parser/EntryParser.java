package com.soltavex.prioritize.common.parser;

import com.soltavex.prioritize.common.model.Dependency;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Interface for parsers producing entry edges (that is edges where vulnerable methods are called). Depending on
 * requirements, several implementations could be provided.
 */
@Component
public interface EntryParser {

  /**
   * Returns edges as method keys mapped to sets of callee keys.
   */
  Map<String, Set<String>> parseEntryEdges(Path path) throws IOException;

  /**
   * Variant that restricts parsing to one module and its given dependencies.
   */
  Map<String, Set<String>> parseEntryEdges(Path modulePath, Collection<Dependency> gradleDeps) throws IOException;

}
