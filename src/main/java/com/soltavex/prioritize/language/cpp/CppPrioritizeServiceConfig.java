/*
 * Spring configuration for C++ prioritization. It scans the common, file and C++ packages for
 * components and provides CppFileGraphGenerator as the GraphGenerator for FileElement graphs.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.cpp.CppFileGraphGenerator;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.PrioritizeServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.soltavex.prioritize.common", "com.soltavex.prioritize.file", "com.soltavex.prioritize.language.cpp"})
public class CppPrioritizeServiceConfig extends PrioritizeServiceConfig {
    @Bean
    public GraphGenerator<FileElement> createGraphGenerator() {
        return new CppFileGraphGenerator();
    }

}
