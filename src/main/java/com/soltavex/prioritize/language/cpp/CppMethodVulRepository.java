/*
 * Supplies method-level C++ vulnerabilities to the Sha1VulRepository base by passing each
 * conversion to its own CppMethodVulInfoConverter.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.Sha1VulRepository;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

@Component
public class CppMethodVulRepository extends Sha1VulRepository<MethodElement> {

    /**
     * Created with new rather than injected, so this is a separate instance from the
     * Spring-managed converter bean.
     */
    private final CppMethodVulInfoConverter vulInfoConverter = new CppMethodVulInfoConverter();

    @Override
    protected Vulnerability<MethodElement> convertVulnerability(VulnerabilityInfo vulnerabilityInfo, Dependency dep) {
        return this.vulInfoConverter.convert(vulnerabilityInfo, dep);
    }
}
