/*
 * Converts a vulnerability report for a dependency into a method-level Vulnerability, keyed by the
 * report name and the dependency hash. Its elements are the names that generateFqn, supplied by
 * subclasses, builds for each vulnerable entity.
 */
package com.soltavex.prioritize.method;

import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public abstract class MethodVulInfoConverter extends VulInfoConverter<MethodElement> {

	@Override
	public Vulnerability<MethodElement> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency) {
		String name = vulnerabilityInfo.getName();
		String hash = dependency.getHash();
		Vulnerability<MethodElement> methodElementVul = new Vulnerability<MethodElement>(name, hash);
		// Each vulnerable entity maps to one name and then to one MethodElement; collecting into a
		// Set drops elements that are equal.
		Set<MethodElement> methodElements = vulnerabilityInfo.getVulnerableEntities().stream()
				.map((VulnerableEntity vulEntity) -> generateFqn(vulEntity, dependency)).map(MethodElement::new)
				.collect(Collectors.toSet());
		methodElementVul.setElements(methodElements);
		return methodElementVul;
	}

	/**
	 * Gets both the entity and its dependency, so the name can draw on either; the result goes
	 * straight to the MethodElement constructor.
	 */
	protected abstract String generateFqn(VulnerableEntity vulEntity,Dependency dependency);

	@Override
	public String getMatchValue(Dependency dependency) {
		// Matching uses the additional SHA-1, not the hash stored in the Vulnerability above.
		return dependency.getAdditionalSha1();
	}
}
