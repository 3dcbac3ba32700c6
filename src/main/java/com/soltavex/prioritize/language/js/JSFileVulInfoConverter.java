/*
 * Builds the fully qualified name of a vulnerable JavaScript entity: groupId-version, then a
 * slash-bounded namespace path, then the class name. This matches the name-version prefix
 * JSFileGraphUtils gives internal graph nodes.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileVulInfoConverter;

import java.io.File;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public class JSFileVulInfoConverter extends FileVulInfoConverter {

    private static final String SLASH = "/";
    private static final String DOT_LITERAL_REGEX = "\\.";

    @Override
    protected String generateFqn(VulnerableEntity vulEntity, Dependency dependency) {
        String namespace = normalizeNamespace(vulEntity.getNamespace());
        String relativePath = namespace + vulEntity.getClassName();
        String groupId = dependency.getGroupId();
        String version = dependency.getVersion();
        return groupId + "-" + version + relativePath;
    }

    private String normalizeNamespace(String namespace) {
        // Dots become slashes, and slashes are added at both ends. Example: namespace lib.util,
        // class name index.js, group lodash and version V give lodash-V/lib/util/index.js, while
        // an empty namespace becomes just /.
        String normalized = new File(namespace).getPath().replaceAll(DOT_LITERAL_REGEX, SLASH);

        if (normalized.equals(SLASH)) {
            return SLASH;
        }

        if (!normalized.startsWith(SLASH)) {
            normalized = SLASH + normalized;
        }

        if (!normalized.endsWith(SLASH)) {
            normalized = normalized + SLASH;
        }

        return normalized;
    }
}
