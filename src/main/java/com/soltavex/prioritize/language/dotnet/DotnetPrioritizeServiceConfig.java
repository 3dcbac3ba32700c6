/*
 * Spring configuration for the .NET service. It scans the common, klass and dotnet packages so the
 * components above are found, and it declares the class graph generator bean.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.dotnet.DotnetClassGraphGenerator;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.PrioritizeServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({
        "com.soltavex.prioritize.common",
        "com.soltavex.prioritize.klass",
        "com.soltavex.prioritize.language.dotnet"
})
public class DotnetPrioritizeServiceConfig extends PrioritizeServiceConfig {

    // This bean fills the GraphGenerator<ClassElement> parameter of
    // DotnetClassDotGraphRepository's constructor.
    @Bean
    public GraphGenerator<ClassElement> createGraphGenerator() {
        return new DotnetClassGraphGenerator();
    }

}
