/*
 * Supplies C++ vulnerabilities to the inherited Sha1VulRepository logic by converting each
 * VulnerabilityInfo with a CppFileVulInfoConverter.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.Sha1VulRepository;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;

@Component
public class CppFileVulRepository extends Sha1VulRepository<FileElement> {

    /**
     * This is a private instance created here, separate from the Spring-managed
     * CppFileVulInfoConverter bean.
     */
    private final CppFileVulInfoConverter vulInfoConverter = new CppFileVulInfoConverter();

    @Override
    protected Vulnerability<FileElement> convertVulnerability(VulnerabilityInfo vulnerabilityInfo, Dependency dep) {
        return vulInfoConverter.convert(vulnerabilityInfo, dep);
    }

}
