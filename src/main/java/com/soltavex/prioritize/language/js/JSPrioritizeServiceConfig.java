/*
 * Spring configuration that scans the common, file and JavaScript prioritize packages and extends
 * the shared PrioritizeServiceConfig. It also exposes a JSFileGraphGenerator as the
 * GraphGenerator<FileElement> bean, which Spring creates once per context under the default
 * singleton scope.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.GraphGenerator;
import com.soltavex.analysis.reachability.js.JSFileGraphGenerator;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.PrioritizeServiceConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.soltavex.prioritize.common", "com.soltavex.prioritize.file", "com.soltavex.prioritize.language.js"})
public class JSPrioritizeServiceConfig extends PrioritizeServiceConfig {

	@Bean
	public GraphGenerator<FileElement> createGraphGenerator() {
		return new JSFileGraphGenerator();
	}
}
