/*
 * Uses the vulnerable entity's method name, unchanged, as the fully qualified name, without regard
 * to the dependency.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.method.MethodVulInfoConverter;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public class CppMethodVulInfoConverter extends MethodVulInfoConverter {

    @Override
    protected String generateFqn(VulnerableEntity vulEntity, Dependency dependency) {
        return vulEntity.getMethod();
    }
}
