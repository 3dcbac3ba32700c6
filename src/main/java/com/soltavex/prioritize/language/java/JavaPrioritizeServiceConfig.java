/*
 * Spring configuration for Java prioritization. It scans the common, klass and Java language
 * packages for components and declares the GraphGenerator<ClassElement> bean.
 */
package com.soltavex.prioritize.language.java;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.java.JavaClassGraphGenerator;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.PrioritizeServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({
  "com.soltavex.prioritize.common", "com.soltavex.prioritize.klass", "com.soltavex.prioritize.language.java"
})
public class JavaPrioritizeServiceConfig extends PrioritizeServiceConfig {

  @Bean
  public GraphGenerator<ClassElement> createGraphGenerator() {
    // This generator can fill the GraphGenerator<ClassElement> parameter of
    // JavaClassDotGraphRepository's constructor.
    return new JavaClassGraphGenerator();
  }
}
