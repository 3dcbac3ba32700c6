/*
 * SHA-1 keyed vulnerability repository for file graphs that hands each record's conversion to its
 * FileVulInfoConverter field. That protected field has to be assigned before convertVulnerability
 * runs.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.repositories.Sha1VulRepository;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

public class FileVulRepository extends Sha1VulRepository<FileElement> {

    protected FileVulInfoConverter converter;

    @Override
    protected Vulnerability<FileElement> convertVulnerability(VulnerabilityInfo vulInfo, Dependency dependency) {
        return converter.convert(vulInfo, dependency);
    }
}
