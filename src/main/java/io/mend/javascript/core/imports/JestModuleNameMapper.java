/*
 * Reads Jest moduleNameMapper entries from a root's package.json and rewrites matching import
 * paths with them. One instance per root is created lazily and cached statically, so package.json
 * is parsed once per root. The constructor loads the entries, records whether there were any, then
 * strips the <rootDir> prefix from the replacements. translatePathOrNull then applies each key as
 * a regular expression and prefixes the result with the root.
 */
package io.mend.javascript.core.imports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JestModuleNameMapper {
    /**
     * Keyed by the exact root string, so differently written paths to one directory get separate
     * instances.
     */
    private static final ConcurrentMap<String, JestModuleNameMapper> cache = new ConcurrentHashMap<>();

    public static JestModuleNameMapper getInstance(String rootDir) {
        return cache.computeIfAbsent(rootDir, JestModuleNameMapper::new);
    }

    private Map<String, String> moduleNameMapper;
    private final String rootDir;
    private boolean isModuleNameMapperEmpty;

    private JestModuleNameMapper(String rootDir) {
        try {
            moduleNameMapper = getModuleNameMapper(rootDir);
            isModuleNameMapperEmpty = moduleNameMapper.isEmpty();
            // Clean <rootDir> placeholder
            cleanRootPlaceholder();
        } catch (IOException e) {
            // An unreadable or invalid package.json leaves the mapper empty instead of failing
            // construction.
            moduleNameMapper = Collections.emptyMap();
            isModuleNameMapperEmpty = true;
        }
        this.rootDir = rootDir;
    }

    private void cleanRootPlaceholder() {
        moduleNameMapper.forEach((key, value) -> {
            if (value.startsWith("<rootDir>")) {
                // Only values that start with the placeholder are changed, and replace removes
                // every occurrence; overwriting an existing key is not a structural change, so
                // doing it inside forEach is allowed.
                moduleNameMapper.put(key, value.replace("<rootDir>", ""));
            }
        });
    }

    public boolean isModuleNameMapperEmpty() {
        return isModuleNameMapperEmpty;
    }

    public static Map<String, String> getModuleNameMapper(String rootDirPath) throws IOException {
        File rootDir = new File(rootDirPath);
        if (!rootDir.isDirectory()) {
            return Collections.emptyMap();
        }

        File packageJsonFile = new File(rootDir, "package.json");
        if (!packageJsonFile.exists()) {
            return Collections.emptyMap();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode rootNode = objectMapper.readTree(packageJsonFile);

        JsonNode jestNode = rootNode.path("jest");
        JsonNode moduleNameMapperNode = jestNode.path("moduleNameMapper");

        // A missing jest section and a moduleNameMapper that is not an object both give an empty
        // map.
        if (moduleNameMapperNode.isMissingNode() || !moduleNameMapperNode.isObject()) {
            // No moduleNameMapper object found in jest configuration
            return Collections.emptyMap();
        }
        log.info("Found Jest moduleNameMapper in package.json for rootDir: {}", rootDirPath);
        Map<String, String> moduleNameMapper = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = moduleNameMapperNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            moduleNameMapper.put(entry.getKey(), entry.getValue().asText());
        }
        return moduleNameMapper;
    }

    public String translatePathOrNull(String requirePath) {
        for (Map.Entry<String, String> entry : moduleNameMapper.entrySet()) {
            String pattern = entry.getKey();
            String replacement = entry.getValue();

            // matches requires the whole path to match; for example, key ^@/(.*)$ with cleaned
            // value /src/$1 turns @/utils into /src/utils, returned as rootDir followed by
            // /src/utils. When several keys match, the first in HashMap order wins.
            if (requirePath.matches(pattern)) {
                String relativePath = requirePath.replaceFirst(pattern, replacement);
                return rootDir + relativePath;
            }
        }
        // If no match is found, return null
        return null;
    }
}
