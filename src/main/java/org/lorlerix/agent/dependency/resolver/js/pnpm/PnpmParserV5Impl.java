/*
 * Parses a pnpm-lock.yaml in the layout whose package keys look like "/name/version", with peer
 * suffixes after an underscore. The constructor does all the work in a fixed order. It finds
 * .modules.yaml and the virtual store, loads the lock, and fills missing names and versions from
 * the keys. It then attaches system paths and child key sets, and finally collects directs from
 * the root and each workspace. Any exception stops the sequence and sets failedToParse, leaving
 * the collections partly filled; getDirects and getDeps2info return the live collections, not
 * copies.
 */
package org.lorlerix.agent.dependency.resolver.js.pnpm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.ModulesYaml;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmDependency;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmLockDirectDeps;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmLockYaml;
import org.lorlerix.utils.Pair;
import org.lorlerix.utils.files.FilesUtils;

public class PnpmParserV5Impl extends PnpmParser {
    private final String lockDir;
    private boolean failedToParse = false;
    private final Set<String> directs = new HashSet<>();
    private final String virtualStorePath;
    private final ModulesYaml modulesYaml;
    private PnpmLockYaml pnpmLock;
    /**
     * Lock packages are keyed by raw lock key, plus one entry per workspace keyed "name-version".
     */
    private Map<String, PnpmDependency> pnpmPackages;

    public PnpmParserV5Impl(String lockDir) {
        this.modulesYaml = readModulesYaml(lockDir);
        this.virtualStorePath = findVirtualStoreDir(lockDir, modulesYaml);
        this.lockDir = lockDir;
        try {
            String lockPath = Paths.get(lockDir, "pnpm-lock.yaml").toString();
            String lockContent = FilesUtils.readAsString(lockPath);
            // Wraps each tarball value in double quotes, so "{tarball: pkg.tgz}" becomes
            // "{tarball: \"pkg.tgz\"}" and is read as one YAML string. The value ends at a space,
            // comma or closing brace.
            lockContent = lockContent.replaceAll("(?m)^(.*[\\{| ]tarball: )([^ ,\\}]*)(.*)$", "$1\"$2\"$3");

            ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
            pnpmLock = yamlMapper.readValue(lockContent, PnpmLockYaml.class);
            pnpmPackages = pnpmLock.getDep2Children();
            // Names and versions must be filled first: buildSystemPath uses the name, and
            // depsToSet resolves non-semver children through other entries' names and versions.
            this.extractDepsNames();
            this.handleDeps2Childs();
            this.handleDirects();
            this.handleWorkspaces();
        } catch (Exception e) {
            failedToParse = true;
        }
    }

    private void handleDirects() {
        directs.addAll(depsToSet(pnpmLock.getAllDirect()));
    }

    private void handleWorkspaces() {
        for (Map.Entry<String, PnpmLockDirectDeps> dep : pnpmLock.getWorkspaces().entrySet()) {
            logger.info("PnpmLockParser - parsing workspaces from {}", this.lockDir);
            // The "." importer is the root project, whose dependencies are direct ones.
            boolean isMainWorkspace = dep.getKey().equals(".");
            if (isMainWorkspace) {
                directs.addAll(depsToSet(dep.getValue().getAllDirect()));
                continue;
            }
            try {
                // Every other workspace becomes a synthetic package that is itself direct, with
                // its declared dependencies as its children.
                File wsPath = new File(String.valueOf(Paths.get(this.lockDir, dep.getKey())), "package.json");
                Pair<String, String> wsNameVersion = extractWSNameVersion(wsPath);
                if (wsNameVersion == null){
                    logger.warn("PnpmLockParser - failed to read name / version from workspace, skipping " + dep.getKey());
                    continue;
                }

                String wsDepKey = resolveDepKey(wsNameVersion.getKey(), wsNameVersion.getValue());
                directs.add(wsDepKey);

                PnpmDependency workspaceDep =
                        new PnpmDependency(wsNameVersion.getKey(), wsNameVersion.getValue(), wsPath.toString(), dep.getValue().getAllDirect());
                workspaceDep.setChildrenSet(depsToSet(workspaceDep.getAllChildren()));
                pnpmPackages.put(wsDepKey, workspaceDep);
            } catch (NullPointerException npe) {
                logger.warn("PnpmLockParser - could not resolve workspace dependencies from {}", dep.getKey());
            }
        }
    }

    /**
     * Values the lock already gives are kept; only a missing name or version is taken from the
     * key, with the version trimmed. Keys that parseDepString rejects are left untouched.
     */
    private void extractDepsNames() {
        for (Map.Entry<String, PnpmDependency> dep : pnpmPackages.entrySet()) {
            Pair<String, String> depKey = parseDepString(dep.getKey());
            if (depKey == null){
                logger.warn("PnpmLockParser - Invalid dependency version. Skipping " + dep.getKey());
                continue;
            }
            if (dep.getValue().getName() == null) {
                dep.getValue().setName(depKey.getKey());
            }
            if (dep.getValue().getVersion() == null) {
                dep.getValue().setVersion(validateVersion(depKey.getValue()));
            }
        }
    }

    private void handleDeps2Childs() {
        for (Map.Entry<String, PnpmDependency> dep : pnpmPackages.entrySet()) {
            this.buildSystemPath(dep.getKey(), dep.getValue());
            Map<String, String> childs = dep.getValue().getAllChildren();
            Set<String> depsSet = depsToSet(childs);
            dep.getValue().setChildrenSet(depsSet);
        }
    }

    /**
     * Converts a name-to-version map into "name-version" keys. A semver version is used directly.
     * Any other value is taken as a lock key such as "/foo/2.0.0", and that package's name and
     * trimmed version are used. A reference missing from the packages map raises a
     * NullPointerException, which is caught so only that child is skipped.
     */
    Set<String> depsToSet(Map<String, String> childs) {
        Set<String> res = new HashSet<>();
        for (Map.Entry<String, String> d : childs.entrySet()) {
            String name = d.getKey();
            String version = d.getValue();
            if (!isSemver(version)) {
                try {
                    PnpmDependency relatedDep = this.getDeps2info().get(version);
                    name = relatedDep.getName();
                    version = this.validateVersion(relatedDep.getVersion());
                } catch (NullPointerException npe) {
                    logger.debug("PnpmLockParser - skipping dependency child, unknown version: {} , {}", name, version);
                    continue;
                }
            }
            res.add(this.resolveDepKey(name, version));
        }
        return res;
    }

    @Override
    public boolean isFailedToParse() {
        return failedToParse;
    }

    @Override
    String getVirtualStorePath() {
        return virtualStorePath;
    }

    @Override
    ModulesYaml getModulesYaml() {
        return modulesYaml;
    }

    @Override
    public Set<String> getDirects() {
        return directs;
    }

    @Override
    public Map<String, PnpmDependency> getDeps2info() {
        return pnpmPackages;
    }

    @Override
    String validateVersion(String version) {
        return version.split("_")[0];
    }

    @Override
    Pair<String, String> parseDepString(String depKey) {
        int beginIndex = depKey.startsWith("/") ? 1 : 0;
        int sepIndex = depKey.lastIndexOf("/");
        if (sepIndex < 1){
            return null;
        }
        return new Pair<>(depKey.substring(beginIndex, sepIndex), depKey.substring(sepIndex + 1));
    }

}
