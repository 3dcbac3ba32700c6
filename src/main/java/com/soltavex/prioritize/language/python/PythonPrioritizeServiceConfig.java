/*
 * Spring configuration for Python prioritization that scans the common, file and Python packages
 * for components and adds a graph generator for file elements.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.analysis.reachability.python.PythonFileGraphGenerator;
import com.soltavex.prioritize.common.service.PrioritizeServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({
  "com.soltavex.prioritize.common",
  "com.soltavex.prioritize.file",
  "com.soltavex.prioritize.language.python"
})
public class PythonPrioritizeServiceConfig extends PrioritizeServiceConfig {

  @Bean
  public GraphGenerator<FileElement> createGraphGenerator() {
    // Declared as GraphGenerator<FileElement>, so components asking for that type receive the
    // Python implementation.
    return new PythonFileGraphGenerator();
  }
}
