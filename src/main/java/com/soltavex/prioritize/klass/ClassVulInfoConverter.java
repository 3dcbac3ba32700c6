/*
 * Converts an agent API vulnerability record into a Vulnerability over class elements, named after
 * the record. Each vulnerable entity becomes a name built from its namespace and class name, with
 * dots in the class name turned into dollar signs. The resulting ClassElements are collected into
 * a set, so entries that come out equal appear once. getMatchValue matches dependencies by their
 * primary SHA-1.
 */
package com.soltavex.prioritize.klass;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.VulInfoConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public class ClassVulInfoConverter extends VulInfoConverter<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(ClassVulInfoConverter.class);
    public static final String DOT_SEPARATOR = ".";
    public static final String INNER_CLASS_SEPARATOR = "$";

    @Override
    public Vulnerability<ClassElement> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency) {
        String name = vulnerabilityInfo.getName();
        Vulnerability<ClassElement> classElementVul = new Vulnerability<>(name);
        Set<ClassElement> classElements = vulnerabilityInfo.getVulnerableEntities().stream()
                .map(this::generateFqn)
                .map(ClassElement::new)
                .collect(Collectors.toSet());
        classElementVul.setElements(classElements);
        return classElementVul;
    }

    private String generateFqn(VulnerableEntity vulnerableEntity) {
        // Namespace and class name are joined with no separator added, so the namespace is used
        // exactly as given. For example, namespace "com.acme." with class name "Outer.Inner" gives
        // "com.acme.Outer$Inner".
        return vulnerableEntity.getNamespace() + getProperClassName(vulnerableEntity);
    }

    private static String getProperClassName(VulnerableEntity vulnerableEntity) {
        // Dotted class names only trigger a warning here; the replacement below runs either way
        // and leaves names without dots unchanged.
        if (vulnerableEntity.getClassName().contains(DOT_SEPARATOR)) {
            logger.warn("Element className of '{}' contains '.' separator, replacing to '$' separator", vulnerableEntity.getElement());
        }
        return vulnerableEntity.getClassName().replace(DOT_SEPARATOR, INNER_CLASS_SEPARATOR);
    }

    @Override
    public String getMatchValue(Dependency dependency) {
        return dependency.getSha1();
    }

}
