/*
 * Shared helpers for the pnpm lock parsers. Subclasses hold the parsed state and supply
 * format-specific key parsing (parseDepString) and version trimming (validateVersion). This class
 * turns a name and version into the "name-version" keys used in child and direct sets, locates
 * .modules.yaml and the virtual store, and maps a lock key to a package.json inside that store.
 * buildSystemPath and findDepDir read getVirtualStorePath, so a subclass must set it before
 * calling them. An empty store path makes buildSystemPath do nothing.
 */
package org.lorlerix.agent.dependency.resolver.js.pnpm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.ModulesYaml;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmDependency;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.logger.LoggerFactory;

public abstract class PnpmParser {

    final Logger logger = LoggerFactory.getLogger(PnpmParser.class);

    abstract Set<String> getDirects();

    abstract Map<String, PnpmDependency> getDeps2info();

    abstract boolean isFailedToParse();

    abstract String getVirtualStorePath();

    abstract ModulesYaml getModulesYaml();

    abstract String validateVersion(String version);

    abstract Pair<String, String> parseDepString(String depKey);


    String resolveDepKey(String name, String version) {
        if (name != null && version != null) {
            return name + "-" + validateVersion(version);
        }
        return null;
    }

    /**
     * Records in depPnpmInfo the package.json path inside the virtual store and leaves sysPath
     * unset when nothing is found. It reads depPnpmInfo.getName(), so the name must already be
     * filled. Any exception is logged at debug level and swallowed, so one bad entry does not stop
     * parsing.
     */
    void buildSystemPath(String depPnpmKey, PnpmDependency depPnpmInfo) {
        if (StringUtils.isEmpty(this.getVirtualStorePath())) { // node modules folder doesnt exist or virtual store folder was not found
            return;
        }
        try {
            String dirName = findDepDir(depPnpmKey);
            if (dirName == null) {
                logger.debug("PnpmLockParser - didnt find system path for {}", depPnpmKey);
                return;
            }
            // findDepDir returns the key unchanged when it cannot parse it, and the key is then
            // tried as a directory of its own.
            if (Objects.equals(dirName, depPnpmKey)) {
                if (new File(depPnpmKey, "package.json").exists()) {
                    depPnpmInfo.setSysPath(depPnpmKey);
                }
                return;
            }
            Path path = Paths.get(dirName, "node_modules", depPnpmInfo.getName(), "package.json");
            if (Files.exists(path)) {
                depPnpmInfo.setSysPath(path.toString());
            } else if (!depPnpmInfo.isOptionalDependency()) {
                logger.debug("PnpmLockParser - {}: Could not find system path: {}", depPnpmKey, path);
            }
        } catch (Exception e) {
            logger.debug("PnpmLockParser - {}: Error with finding system path: {}", depPnpmKey, e.getMessage());
        }
    }

    /**
     * Reads <lockDir>/node_modules/.modules.yaml. Returns null on any IOException, including a
     * missing file, so callers must handle null.
     */
    ModulesYaml readModulesYaml(String lockDir) {
        String modulesYaml = ".modules.yaml";

        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        String modulesYamlPath = Paths.get(lockDir, "node_modules", modulesYaml).toString();
        try {
            return yamlMapper.readValue(new File(modulesYamlPath), ModulesYaml.class);
        } catch (IOException e) {
            logger.debug("PnpmLockParser - Failed to read {} file: {}", modulesYaml, modulesYamlPath);
            return null;
        }
    }

    /**
     * Prefers <lockDir>/node_modules/.pnpm. It falls back to the virtualStoreDir from
     * .modules.yaml only when that default is absent and the YAML was read. Returns "" when
     * neither exists, which buildSystemPath treats as no store.
     */
    String findVirtualStoreDir(String lockDir, ModulesYaml modulesYaml) {
        Path virtualStorePath = Paths.get(lockDir, "node_modules", ".pnpm");
        logger.debug("PnpmLockParser - trying to locate virtual store path in {}", virtualStorePath);
        if (!Files.exists(virtualStorePath) && modulesYaml != null) {
            logger.debug("PnpmLockParser - trying to get virtual store path from .modules.yaml");
            virtualStorePath = Paths.get(modulesYaml.getVirtualStoreDir());
        }
        if (!Files.exists(virtualStorePath)) {
            logger.info("PnpmLockParser - virtual store not found");
            return "";
        }
        logger.info("PnpmLockParser - found virtual store in {}", virtualStorePath);
        return virtualStorePath.toString();
    }

    /**
     * Returns the first subdirectory whose name begins with startsWithName, or null when there is
     * no match or the path cannot be listed. listFiles has no fixed order, so with several matches
     * the one chosen can vary.
     */
    String findDepFolder(String startsWithName, String directoryPath) {
        File directory = new File(directoryPath);
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return null;
            }
            for (File file : files) {
                if (file.isDirectory() && file.getName().startsWith(startsWithName)) {
                    return file.getName();
                }
            }
        }
        return null;
    }

    String findDepDir(String depPnpmKey) {
        Pair<String, String> depNameVersion = parseDepString(depPnpmKey);
        if (depNameVersion == null){
            return depPnpmKey;
        }
        String dirPrefix = depNameVersion.getKey().replaceAll("/", "+");
        String dirSuffix = depNameVersion.getValue().replaceAll("\\(", "_")
                .replaceAll("\\)", "").replaceAll("/", "+");
        File dirName = new File(getVirtualStorePath(), dirPrefix + "@" + dirSuffix);
        if (!dirName.exists()) {
            String depDir = findDepFolder(dirPrefix, getVirtualStorePath());
            if (depDir == null) {
                return null;
            }
            dirName = new File(getVirtualStorePath(), depDir);
        }
        return dirName.toString();
    }

    /**
     * Returns null when the package.json cannot be parsed or has an empty name or version, so
     * callers skip that workspace.
     */
    Pair<String, String> extractWSNameVersion(File pkgJsPath) {
        NpmPackageJson parsedJson = JsUtils.parsePackageJson(pkgJsPath);
        if (parsedJson == null || parsedJson.getName().equals("") || parsedJson.getVersion().equals("")){
            return null;
        }
        return new Pair<>(parsedJson.getName(), parsedJson.getVersion());
    }

    /**
     * Only the first character is checked. "4.17.21" counts as semver, while "link:../lib" or a
     * key such as "/foo/1.0.0" does not and is looked up as a package key instead.
     */
    boolean isSemver(String version) {
        if (version == null || version.equals("")) {
            return false;
        }
        return Character.isDigit(version.charAt(0));
    }
}
