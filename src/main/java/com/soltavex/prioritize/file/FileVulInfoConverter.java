/*
 * Converts an agent API vulnerability record into a Vulnerability over file elements, named after
 * the record. Each vulnerable entity, together with the owning dependency, is turned into a name
 * string by the subclass's generateFqn, and that string is wrapped in a FileElement. getMatchValue
 * returns the dependency's additional SHA-1, whereas the class converter uses the primary one.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public abstract class FileVulInfoConverter extends VulInfoConverter<FileElement> {

    protected static final String DASH = "-";

    @Override
    public Vulnerability<FileElement> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency) {
        String name = vulnerabilityInfo.getName();
        Vulnerability<FileElement> fileElementVul = new Vulnerability<>(name);
        // Collecting into a set means entities whose generated names give equal FileElements
        // appear only once in the result.
        Set<FileElement> fileElements = vulnerabilityInfo.getVulnerableEntities().stream()
                .map(vulEntity -> generateFqn(vulEntity, dependency))
                .map(FileElement::new)
                .collect(Collectors.toSet());
        fileElementVul.setElements(fileElements);
        return fileElementVul;
    }

    protected abstract String generateFqn(VulnerableEntity vulnerableEntity, Dependency dependency);

    @Override
    public String getMatchValue(Dependency dependency) {
        return dependency.getAdditionalSha1();
    }
}
