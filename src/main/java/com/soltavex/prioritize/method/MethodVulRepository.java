/*
 * Specializes the SHA-1 based vulnerability repository for method elements, passing each report
 * and its dependency to a MethodVulInfoConverter.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.Sha1VulRepository;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

public class MethodVulRepository extends Sha1VulRepository<MethodElement> {

	/**
	 * Must be assigned before convertVulnerability runs, because the converter is dereferenced
	 * there with no check.
	 */
	protected MethodVulInfoConverter converter;
	
	@Override
	protected Vulnerability<MethodElement> convertVulnerability(VulnerabilityInfo vulInfo, Dependency dependency) {
		return converter.convert(vulInfo, dependency);
	}

}
