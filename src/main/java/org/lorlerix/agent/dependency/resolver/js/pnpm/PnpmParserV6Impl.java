/*
 * Parses a pnpm lock already loaded into nested maps, in the layout whose keys look like
 * "/name@version" with peer dependencies in parentheses. The constructor runs four passes in
 * order. Packages become deps2info entries, importers add workspace packages and root directs, and
 * top-level dependency sections add more directs. Last, children whose version is a reference to
 * another lock key are attached once every entry exists. includeDev decides whether
 * devDependencies count for directs and workspace children. Any exception sets failedToParse and
 * leaves the collections partly filled.
 */
package org.lorlerix.agent.dependency.resolver.js.pnpm;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.ModulesYaml;
import org.lorlerix.agent.dependency.resolver.js.pnpm.dto.PnpmDependency;
import org.lorlerix.utils.Pair;

public class PnpmParserV6Impl extends PnpmParser{
    ModulesYaml modulesYaml;
    String defaultRegistry;
    Map<String, Object> pnpmYamlData;
    boolean failedToParse = false;
    Set<String> directs = new HashSet<>();
    Map<String, PnpmDependency> deps2info = new HashMap<>();
    /**
     * Children deferred by parseChildDeps, mapping each parent lock key to (child name, lock key
     * reference) pairs; addNonSemver resolves them.
     */
    Map<String, List<Pair<String, String>>> nonSemverDeps = new HashMap<>();
    String virtualStorePath;
    String lockDir;
    boolean includeDev;


    public PnpmParserV6Impl(String lockDir, Map<String, Object> pnpmYamlData, boolean includeDev) {
        this.pnpmYamlData = pnpmYamlData;
        this.lockDir = lockDir;
        this.includeDev = includeDev;
        this.modulesYaml = readModulesYaml(lockDir);

        try {
            this.virtualStorePath = findVirtualStoreDir(lockDir, this.modulesYaml);
            // Without .modules.yaml the default registry is left empty.
            this.defaultRegistry = modulesYaml != null ? modulesYaml.getRegistries().getDefaultRegistry() : "";

            this.parseDeps2info();
            this.parseWorkspaces();
            this.parseDirects(pnpmYamlData);

            // Runs last so references can reach packages and workspaces added in any earlier pass.
            this.addNonSemver();
        } catch (Exception e) {
            logger.warn("failed to parse dependencies");
            logger.debug("error - {}", e.getMessage());
            failedToParse = true;
        }
    }

    /**
     * Looks up each deferred reference in deps2info and adds its "name-version" key to the
     * parent's child set, the mutable set built by parseChildDeps. A missing parent or target
     * raises NullPointerException, which is caught so only that child is dropped.
     */
    private void addNonSemver() {
        for (Map.Entry<String, List<Pair<String, String>>> dep: nonSemverDeps.entrySet()){
            for (Pair<String, String> child : dep.getValue()) {
                try {
                    PnpmDependency relatedDep = this.getDeps2info().get(child.getValue());
                    String depKey = resolveDepKey(relatedDep.getName(), relatedDep.getVersion());
                    deps2info.get(dep.getKey()).getChildrenSet().add(depKey);
                } catch (NullPointerException npe){
                    logger.debug("addNonSemver - {}: skipping dependency child, unknown version: {} , {}", dep.getKey(), child.getKey(), child.getValue());
                }
            }
        }
    }

    /**
     * Each importer other than "." is treated as a package in its own right. Its package.json
     * supplies the name and version, it is marked direct, and its dependency sections become its
     * children in deps2info.
     */
    private void parseWorkspaces() {
        Map<String, Object> workspaces = (Map<String, Object>) pnpmYamlData.get("importers");
        if (workspaces != null) {
            logger.info("parseWorkspaces - {} workspaces detected", workspaces.size());
            for (Map.Entry<String, Object> entry : workspaces.entrySet()) {
                String wsPath = entry.getKey(); // "." or a workspace directory
                Map<String, Object> workspace = (Map<String, Object>) entry.getValue();
                // The root importer's sections hold the project's direct dependencies.
                if (wsPath.equals(".")) {
                    this.parseDirects(workspace);
                    continue;
                }
                File wsPkgJson = new File(String.valueOf(Paths.get(this.lockDir, wsPath)), "package.json");
                Pair<String, String> wsNameVersion = extractWSNameVersion(wsPkgJson);
                if (wsNameVersion == null){
                    logger.warn("parseWorkspaces - failed to read name / version from workspace, skipping " + wsPkgJson);
                    continue;
                }
                String wsDepKey = resolveDepKey(wsNameVersion.getKey(), wsNameVersion.getValue());
                this.directs.add(wsDepKey);
                Set<String> wsChilds = new HashSet<>();
                for (String depSection : this.getDepSections()) {
                    Map<String, Object> dependencies = (Map<String, Object>) workspace.get(depSection);
                    this.addWorkspaceChildren(dependencies, wsChilds);
                }
                this.addDeps2info(wsDepKey, wsNameVersion, workspace, wsChilds);
            }

        }
    }

    /**
     * Adds the "name-version" key of each workspace dependency to wsChildren. A non-semver version
     * is looked up only as an exact deps2info key, and the dependency is skipped when that key is
     * absent.
     */
    void addWorkspaceChildren(Map<String, Object> dependencies, Set<String> wsChildren){
        if (dependencies != null) {
            for (Map.Entry<String, Object> depEntry : dependencies.entrySet()) {
                Map<String, String> dependencyDetails = (Map<String, String>) depEntry.getValue();
                String version = dependencyDetails.get("version");
                String dep;
                if (!isSemver(version)){
                    PnpmDependency pnpmDepInfo = deps2info.get(version);
                    if (pnpmDepInfo == null){
                        continue;
                    }
                    dep = this.resolveDepKey(pnpmDepInfo.getName(), pnpmDepInfo.getVersion());
                } else {
                    dep = this.resolveDepKey(depEntry.getKey(), version);
                }
                wsChildren.add(dep);
            }
        }
    }

    /**
     * Called for both the "." importer and the lock's top level. directs is a set, so a dependency
     * listed in both places is kept once.
     */
    void parseDirects(Map<String, Object> depsData){
        for (String directSection: this.getDepSections()){
            Map<String, Object> rootDependencies = (Map<String, Object>) depsData.get(directSection);
            if (rootDependencies != null) {
                Set<String> depsSet = this.collectRootDeps(rootDependencies);
                this.directs.addAll(depsSet);
            } else {
                logger.debug("parseDirects - no {} section in this lock", directSection);
            }
        }
    }

    /**
     * devDependencies count only when includeDev is set. Packages entries are not filtered by
     * this; they only carry a "dev" flag.
     */
    String[] getDepSections(){
        if (this.includeDev) {
            return new String[]{"dependencies", "devDependencies", "optionalDependencies"};
        } else {
            return new String[]{"dependencies", "optionalDependencies"};
        }
    }

    void parseDeps2info() {
        Map<String, Object> packages = (Map<String, Object>) pnpmYamlData.get("packages");
        if (packages != null) {
            for (Map.Entry<String, Object> entry : packages.entrySet()) {
                String packageKey = entry.getKey();
                Map<String, Object> packageData = (Map<String, Object>) entry.getValue();
                String name = (String) packageData.get("name");
                String  version = (String) packageData.get("version");
                Pair<String, String> depKeyPair;
                if (name != null && version != null) {
                    depKeyPair = new Pair<>(name, version);
                } else {
                    depKeyPair = parseDepString(packageKey);
                }

                Set<String> childKeys = this.parseChildDeps(packageKey, packageData);
                this.addDeps2info(packageKey, depKeyPair, packageData, childKeys);
            }

        } else {
            logger.warn("parseDeps2info - didnt find packages section in pnpm lock file");
        }
    }

    Set<String> collectRootDeps(Map<String, Object> rootDependencies) {
        Set<String> rootDepsSet = new HashSet<>();

        for (Map.Entry<String, Object> entry : rootDependencies.entrySet()) {
            String rootDep = entry.getKey();
            Map<String, String> dependencyDetails = (Map<String, String>) entry.getValue();
            String version = dependencyDetails.get("version");
            if (version == null || version.startsWith("link:")) {
                logger.debug("collectRootDeps - skipping local library: {}", rootDep);
                continue;
            }

            String depKey;
            if (!isSemver(version)) {
                // dep version isnt a semver, handle it as if its a child dep
                PnpmDependency pnpmDepInfo = deps2info.get(version);
                // The fallbacks try "name@version" and then "/name@version". For example, foo at
                // "abc" is looked up as "abc", then "foo@abc", then "/foo@abc".
                if (pnpmDepInfo == null) {
                    pnpmDepInfo = deps2info.get(rootDep + "@" + version);
                }
                if (pnpmDepInfo == null) {
                    pnpmDepInfo = deps2info.get("/" + rootDep + "@" + version);
                }
                if (pnpmDepInfo == null) {
                    logger.warn("collectRootDeps - dependency was not resolved: {}", rootDep);
                    continue;
                }
                depKey = this.resolveDepKey(pnpmDepInfo.getName(), pnpmDepInfo.getVersion());
            } else {
                depKey = resolveDepKey(rootDep, dependencyDetails.get("version"));
            }
            if (depKey != null) {
                rootDepsSet.add(depKey);
            } else {
                logger.warn("collectRootDeps - direct dependency was not resolved: {}", rootDep);
            }
        }
        return rootDepsSet;
    }

    /**
     * Stores one entry under the raw lock key with its name, trimmed version, children and system
     * path, replacing any entry with the same key. Missing "dev" or "optional" flags count as
     * false. A null pair means the key could not be parsed, and nothing is stored.
     */
    void addDeps2info(String depKey, Pair<String, String> depKeyPair, Map<String, Object> packageData, Set<String> childrenKeys){
        if (depKeyPair == null){
            logger.warn("addDeps2info - failed to parse dependency key from lock: {}", depKey);
            return;
        }
        PnpmDependency pnpmDep = new PnpmDependency();
        Boolean isDev = (Boolean) packageData.get("dev");
        Boolean isOptional = (Boolean) packageData.get("optional");

        pnpmDep.setChildrenSet(childrenKeys);
        pnpmDep.setName(depKeyPair.getKey());
        pnpmDep.setVersion(this.validateVersion(depKeyPair.getValue()));
        this.buildSystemPath(depKey, pnpmDep);
        pnpmDep.setOptional(isOptional != null && isOptional);
        pnpmDep.setDev(isDev != null && isDev);
        this.deps2info.put(depKey, pnpmDep);
    }

    /**
     * Reads only the entry's "dependencies" map. Semver children become keys now. Others are
     * queued under depKey because their targets may not be in deps2info yet. The returned set
     * stays mutable, since addNonSemver adds to it later.
     */
    Set<String> parseChildDeps(String depKey, Map<String, Object> packageData) {
        Map<String, String> dependencies = (Map<String, String>) packageData.get("dependencies");
        if (dependencies == null) {
            return new HashSet<>();
        }
        Set<String> res = new HashSet<>();
        for (Map.Entry<String, String> d : dependencies.entrySet()) {
            String name = d.getKey();
            String version = d.getValue();
            if (!isSemver(version)) {
                nonSemverDeps.computeIfAbsent(depKey, k -> new ArrayList<>()).add(new Pair<>(name, version));
                continue;
            }
            res.add(this.resolveDepKey(name, version));
        }
        return res;
    }

    @Override
    public Set<String> getDirects() {
        return directs;
    }

    @Override
    public Map<String, PnpmDependency> getDeps2info() {
        return deps2info;
    }

    @Override
    public boolean isFailedToParse() {
        return failedToParse;
    }

    @Override
    String getVirtualStorePath() {
        return this.virtualStorePath;
    }

    @Override
    ModulesYaml getModulesYaml() {
        return this.modulesYaml;
    }

    @Override
    String validateVersion(String version) {
        return version.split("\\(")[0];
    }

    @Override
    Pair<String, String> parseDepString(String depKey) {
        int beginIndex = depKey.startsWith("/") ? 1 : 0;
        String parsedDepKey = this.validateVersion(depKey);
        int sepIndex = parsedDepKey.lastIndexOf("@");
        if (sepIndex < 1){
            return null;
        }
        return new Pair<>(depKey.substring(beginIndex, sepIndex), depKey.substring(sepIndex + 1));
    }

}
