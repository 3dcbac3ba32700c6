package io.mend.javascript.core.imports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TsConfigPathMapper {

    /**
     * One mapper per root directory string, built once and kept for the life of the process; later
     * tsconfig.json changes are not reloaded.
     */
    private static final ConcurrentMap<String, TsConfigPathMapper> cache = new ConcurrentHashMap<>();

    /**
     * Maps each key of "compilerOptions.paths" in tsconfig.json to the first of its target paths
     * (without a leading "./"). A "*" in a key matches any text, which is put in place of the "*"
     * in the target. For example, "@root/*": "./*" lets you include a path from the root,
     * e.g., "@root/file-in-root-directory".
     */
    private Map<String, String> pathMappings;
    private final String rootDir;

    private boolean isPathMappingsEmpty;

    /**
     * Get an instance of TsConfigPathMapper for given root directory.
     *
     * @param rootDir the root directory of the project
     * @return TsConfigPathMapper instance
     */
    public static TsConfigPathMapper getInstance(String rootDir) {
        return cache.computeIfAbsent(rootDir, TsConfigPathMapper::new);
    }

    /**
     * A tsconfig.json that can't be read or parsed is treated as having no path mappings instead
     * of failing construction.
     */
    private TsConfigPathMapper(String rootDir) {
        this.rootDir = rootDir;
        try {
            this.pathMappings = loadPathMappings(rootDir);
            this.isPathMappingsEmpty = pathMappings.isEmpty();
        } catch (IOException e) {
            this.pathMappings = Collections.emptyMap();
            this.isPathMappingsEmpty = true;
        }
    }

    private static Map<String,String> loadPathMappings(String rootDirPath) throws IOException {
        //Load paths from tsconfig.json
        File rootDir = new File(rootDirPath);

        if (!rootDir.isDirectory()) {
            return Collections.emptyMap();
        }

        File tsconfigFile = new File(rootDir, "tsconfig.json");
        if (!tsconfigFile.exists()) {
            return Collections.emptyMap();
        }

        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode rootNode = objectMapper.readTree(tsconfigFile);

        JsonNode compilerOptionsNode = rootNode.path("compilerOptions");
        JsonNode pathsNode = compilerOptionsNode.path("paths");
        // Only "compilerOptions.paths" in the root tsconfig.json is read; "extends" and "baseUrl"
        // are not followed.
        if (pathsNode.isMissingNode() || !pathsNode.isObject()) {
            return Collections.emptyMap();
        }
        log.info("Found paths in tsconfig.json for rootDir: {}", rootDirPath);

        Map<String, String> mappings = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> fields = pathsNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            String key = entry.getKey();
            JsonNode valueArray = entry.getValue();
            if (valueArray.isArray() && valueArray.size() > 0) {
                String value = valueArray.get(0).asText();
                if (value.startsWith("./")) {
                    value = value.substring(2);
                }
                mappings.put(key, value);
            }
        }
        return mappings;
    }

    /**
     * @return true if the path mappings are empty, false otherwise
     */
    public boolean isPathMappingsEmpty() {
        return isPathMappingsEmpty;
    }

    /**
     * Translate path accordingly to the tsconfig.json paths.
     *
     * @param importPath the import path to translate
     * @return the translated path or null if no path mapping is found
     */
    public String translatePathOrNull(String importPath) {

        // HashMap order decides which key wins when several match, so overlapping patterns have no
        // fixed priority.
        for (Map.Entry<String, String> entry : pathMappings.entrySet()) {
            // Everything except "*" is taken literally
            String pattern = Arrays.stream(entry.getKey().split("\\*", -1))
                    .map(Pattern::quote)
                    .collect(Collectors.joining("(.*)"));
            // Every "*" in the target refers to the first capture group, so a key with two stars
            // only ever substitutes the first match.
            String replacement = Arrays.stream(entry.getValue().split("\\*", -1))
                    .map(Matcher::quoteReplacement)
                    .collect(Collectors.joining("$1"));

            if (importPath.matches(pattern)) {
                return rootDir + "/" + importPath.replaceFirst(pattern, replacement);
            }
        }

        return null;
    }
}
