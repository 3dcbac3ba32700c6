/*
 * Static helpers for dependency graphs that walk them breadth-first with worklists, convert
 * between Dependency, DependencyInfo, ModuleInfo and JavascriptModuleInformation, rebuild child
 * links by hash, attach vulnerability analysis results and size a thread pool. Identity is keyed
 * by getHash, which uses sha1 and falls back to additionalSha1 only when sha1 is null.
 * getConnectedClone first deep-copies the DependencyInfo graph through Gson and then relinks
 * children on that copy, so the relinking mutates the copies rather than the caller's objects. The
 * class holds no mutable state; only the logger and two constants are shared.
 */
package com.soltavex.prioritize.common.utils;

import com.google.gson.Gson;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.ModuleInfo;

import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

public class DependencyUtils {

    private static final Logger logger = LoggerFactory.getLogger(DependencyUtils.class);

    /**
     * Key handed to InputUtils.parseInteger in enrichDepThreads; when it yields a number, that
     * number replaces the computed thread count.
     */
    private static final String MEND_SCA_REACHABILITY_ENRICH_DEP_THREADS = "MEND_SCA_REACHABILITY_ENRICH_DEP_THREADS";

    /**
     * Caps only the computed thread count; an override read through the key above is returned
     * without this cap.
     */
    private static final int MAX_ENRICH_DEP_THREADS = 16;

    public static Set<Dependency> getFlatDeps(Collection<Dependency> dependencies) {
        // With isTree false, each node already in the result is not expanded again, so shared
        // subtrees are walked once.
        return getFlatDeps(dependencies, false);
    }

    /**
     * As getFlatDepInfos: with isTree set, the visited lookup is skipped.
     */
    public static Set<Dependency> getFlatDeps(Collection<Dependency> dependencies, boolean isTree) {
        Set<Dependency> result = new HashSet<>();
        if (dependencies != null) {
            Queue<Dependency> worklist = new LinkedList<>(dependencies);
            while (!worklist.isEmpty()) {
                Dependency dependency = worklist.poll();
                // Membership uses Dependency equality. With isTree set, the set still drops
                // duplicate adds, but the children of a node reached twice are queued again.
                if (isTree || !isVisited(dependency, result)) {
                    result.add(dependency);
                    List<Dependency> children = dependency.getChildren();
                    // A null children list is treated as a leaf.
                    if (children != null) {
                        worklist.addAll(children);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same walk as getFlatDeps, but getChildren is not null-checked, so every node must return a
     * non-null collection.
     */
    public static Set<DependencyInfo> getFlatDepInfos(Collection<DependencyInfo> dependencyInfos, boolean isTree) {
        Set<DependencyInfo> result = new HashSet<>();
        if (dependencyInfos != null) {
            Queue<DependencyInfo> worklist = new LinkedList<>(dependencyInfos);
            while (!worklist.isEmpty()) {
                DependencyInfo dependencyInfo = worklist.poll();
                if (isTree || !isVisited(dependencyInfo, result)) {
                    result.add(dependencyInfo);
                    worklist.addAll(dependencyInfo.getChildren());
                }
            }
        }
        return result;
    }

    public static boolean isVisited(Dependency dependency, Collection<Dependency> visited) {
        return visited.contains(dependency);
    }

    public static boolean isVisited(DependencyInfo dependencyInfo, Collection<DependencyInfo> visited) {
        return visited.contains(dependencyInfo);
    }

    public static Set<ModuleInfo> toModuleInfos(Set<Dependency> dependencies) {
        Set<ModuleInfo> result = new HashSet<>();
        for (Dependency dependency : dependencies) {
            String groupId = dependency.getGroupId();
            // The name is groupId when present, otherwise artifactId; for example, groupId null
            // and artifactId "core" give the name "core".
            String name = groupId != null ? groupId : dependency.getArtifactId();
            String version = dependency.getVersion();
            String systemPath = dependency.getSystemPath();
            ModuleInfo moduleInfo = new ModuleInfo(name, version, systemPath);
            result.add(moduleInfo);
        }
        return result;
    }

    /**
     * The DependencyInfo form of toModuleInfos, by the same rule.
     */
    public static Set<ModuleInfo> toModuleInfos(Collection<DependencyInfo> dependencyInfos) {
        Set<ModuleInfo> result = new HashSet<>();
        for (DependencyInfo dependencyInfo : dependencyInfos) {
            String groupId = dependencyInfo.getGroupId();
            String name = groupId != null ? groupId : dependencyInfo.getArtifactId();
            result.add(new ModuleInfo(name, dependencyInfo.getVersion(), dependencyInfo.getSystemPath()));
        }
        return result;
    }

    /**
     * Unlike toModuleInfos, the module name is groupId with no artifactId fallback. The
     * four-argument constructor is used only when a dot graph file exists.
     */
    public static JavascriptModuleInformation toJSModuleInfo(Dependency dependency) {
        String groupId = dependency.getGroupId();
        String version = dependency.getVersion();
        Path modulePath = dependency.getPath();
        File dotGraph = dependency.getDotGraph();
        if (dotGraph != null) {
            return new JavascriptModuleInformation(groupId, version, modulePath, dotGraph.toPath());
        } else {
            return new JavascriptModuleInformation(groupId, version, modulePath);
        }
    }

    public static JavascriptModuleInformation toJSModuleInfo(ModuleInfo moduleInfo) {
        String name = moduleInfo.getName();
        String version = moduleInfo.getVersion();
        // Both paths pass through getValidPath, so a value that ValidationUtils rejects reaches
        // the constructor as null.
        Path modulePath = getValidPath(moduleInfo.getSystemPath());
        Path dotFilePath = getValidPath(moduleInfo.getDotFilePath());
        return new JavascriptModuleInformation(name, version, modulePath, dotFilePath);
    }

    public static ModuleInfo toModuleInfo(JavascriptModuleInformation jsModuleInfo) {
        String name = jsModuleInfo.getModuleName();
        String version = jsModuleInfo.getVersion();
        // Reverse of the conversion above: a path that fails ValidationUtils.isValidPath is stored
        // as a null string.
        String systemPath = getValidPath(jsModuleInfo.getModuleConfigurationPath());
        String dotFilePath = getValidPath(jsModuleInfo.getDotFilePath());
        return new ModuleInfo(name, version, systemPath, dotFilePath);
    }

    /**
     * String-to-Path direction, checked with isValidFile; the overload below goes Path-to-String
     * and uses isValidPath instead.
     */
    private static Path getValidPath(String path) {
        return ValidationUtils.isValidFile(path) ? Paths.get(path) : null;
    }

    private static String getValidPath(Path path) {
        return ValidationUtils.isValidPath(path) ? path.toString() : null;
    }

    /**
     * Fills in leaves: a node without children gets the union of children recorded for its hash
     * anywhere in the graph. For example, if hash "x" appears once with children {B} and once as a
     * leaf, the leaf gets {B}. Children set here are not queued from this node.
     */
    private static Collection<DependencyInfo> connectDepInfoChildren(Collection<DependencyInfo> dependencyInfos) {
        Map<String, Set<DependencyInfo>> depInfoToChildren = getDepInfoToChildren(dependencyInfos);
        Queue<DependencyInfo> worklist = new LinkedList<>(dependencyInfos);
        Set<DependencyInfo> visited = new HashSet<>();
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.poll();
            if (!dependencyInfo.hasChildren()) {
                String depHash = getDepHash(dependencyInfo);
                if (depInfoToChildren.containsKey(depHash)) {
                    Set<DependencyInfo> children = depInfoToChildren.get(depHash);
                    // Every hash reached by the walk already has a set in the map, so a leaf whose
                    // hash has no children anywhere receives an empty set.
                    if (children != null) {
                        dependencyInfo.setChildren(children);
                    }
                }
            } else if (!isVisited(dependencyInfo, visited)) {
                visited.add(dependencyInfo);
                worklist.addAll(dependencyInfo.getChildren());
            }
        }
        return dependencyInfos;
    }

    /**
     * Unions the children of every occurrence of a hash. There is no visited set, so a subtree
     * reached through several parents is walked once per path. Nodes whose sha1 and additionalSha1
     * are both null share the null key.
     */
    private static Map<String, Set<DependencyInfo>> getDepInfoToChildren(Collection<DependencyInfo> dependencyInfos) {
        Map<String, Set<DependencyInfo>> result = new HashMap<>();
        Queue<DependencyInfo> workList = new LinkedList<>(dependencyInfos);
        while (!workList.isEmpty()) {
            DependencyInfo dependencyInfo = workList.poll();
            String depHash = getDepHash(dependencyInfo);
            result.putIfAbsent(depHash, new HashSet<>());
            if (dependencyInfo.hasChildren()) {
                Collection<DependencyInfo> children = dependencyInfo.getChildren();
                result.get(depHash).addAll(children);
                workList.addAll(children);
            }
        }
        return result;
    }

    private static String getDepHash(DependencyInfo dependencyInfo) {
        String sha1 = dependencyInfo.getSha1();
        String additionalSha1 = dependencyInfo.getAdditionalSha1();
        return getHash(sha1, additionalSha1);
    }

    public static String getHash(String sha1, String additionalSha1) {
        return sha1 != null ? sha1 : additionalSha1;
    }

    /**
     * The JSON round trip copies each node together with its serialized children. A node shared by
     * two parents becomes two separate copies, and order is kept through the LinkedList.
     */
    public static Collection<DependencyInfo> cloneDepInfos(Collection<DependencyInfo> dependencyInfos) {
        Collection<DependencyInfo> result = new LinkedList<>();
        Gson gson = new Gson();
        dependencyInfos.forEach(dependencyInfo ->
                result.add(gson.fromJson(gson.toJson(dependencyInfo), DependencyInfo.class)));
        return result;
    }

    public static Collection<DependencyInfo> getConnectedClone(Collection<DependencyInfo> dependencyInfos) {
        Collection<DependencyInfo> cloneDepInfos = cloneDepInfos(dependencyInfos);
        return connectDepInfoChildren(cloneDepInfos);
    }

    public static void enrichDepInfos(Set<VulnerabilityAnalysisResult> vulAnalysisResults,
                                      Collection<DependencyInfo> dependencyInfos) {
        // Only a null dependency collection short-circuits; the results set is used as given.
        if (dependencyInfos == null) {
            logger.info("No dependencies found to enrich with analysis results");
            return;
        }
        logger.info("Enriching dependencies with analysis results");
        Map<String, VulnerabilityAnalysisResult> resultMap = getResultsMap(vulAnalysisResults);
        Queue<DependencyInfo> worklist = new LinkedList<>(dependencyInfos);
        // There is no visited set, so a node reached through several parents is polled again.
        // setVulAnalysisResult then leaves it unchanged because its result is already set.
        // getChildren must be non-null.
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.poll();
            setVulAnalysisResult(resultMap, dependencyInfo);
            worklist.addAll(dependencyInfo.getChildren());
        }
    }

    private static void setVulAnalysisResult(Map<String, VulnerabilityAnalysisResult> resultMap, DependencyInfo dependencyInfo) {
        // An existing result is never overwritten, including one set before this call.
        if (dependencyInfo.getVulnerabilityAnalysisResult() != null) {
            logger.debug("Analysis result already set for {}", dependencyInfo);
        } else {
            VulnerabilityAnalysisResult vulAnalysisResult = getVulAnalysisResult(resultMap, dependencyInfo);
            if (vulAnalysisResult != null) {
                dependencyInfo.setVulnerabilityAnalysisResult(vulAnalysisResult);
            }
        }
    }

    private static VulnerabilityAnalysisResult getVulAnalysisResult(
            Map<String, VulnerabilityAnalysisResult> resultMap, DependencyInfo dependencyInfo) {
        String sha1 = dependencyInfo.getSha1();
        // Looks up the match value by sha1 first and by additionalSha1 only on a miss. A null sha1
        // is a valid HashMap lookup for the null key.
        VulnerabilityAnalysisResult vulAnalysisResult = resultMap.get(sha1);
        if (vulAnalysisResult == null) {
            String additionalSha1 = dependencyInfo.getAdditionalSha1();
            vulAnalysisResult = resultMap.get(additionalSha1);
        }
        return vulAnalysisResult;
    }

    private static Map<String, VulnerabilityAnalysisResult> getResultsMap(Set<VulnerabilityAnalysisResult> vulAnalysisResults) {
        Map<String, VulnerabilityAnalysisResult> result = new HashMap<>();
        for (VulnerabilityAnalysisResult vulAnalysisResult : vulAnalysisResults) {
            String matchValue = vulAnalysisResult.getMatchValue();
            // Results sharing a match value overwrite one another, so the one iterated last wins,
            // which depends on the Set's iteration order.
            result.put(matchValue, vulAnalysisResult);
        }
        return result;
    }

    /**
     * Keeps one module per name, the one with the shortest systemPath. Modules with a null name
     * are dropped.
     */
    public static Set<ModuleInfo> shortestModulePaths(Set<ModuleInfo> moduleInfos) {
        Map<String, ModuleInfo> moduleInfosMap = new HashMap<>();
        for (ModuleInfo moduleInfo : moduleInfos) {
            String moduleName = moduleInfo.getName();
            if (moduleName != null) {
                moduleInfosMap.putIfAbsent(moduleName, moduleInfo);
                // putIfAbsent guarantees an entry, so computeIfPresent always runs. On the first
                // occurrence it compares the module with itself and keeps it. For example,
                // "/p/node_modules/x" (17 chars) and then "/x" (2 chars) leave "/x".
                moduleInfosMap.computeIfPresent(moduleName, shortestModulePath(moduleInfo));
            }
        }
        return new HashSet<>(moduleInfosMap.values());
    }

    private static BiFunction<String, ModuleInfo, ModuleInfo> shortestModulePath(ModuleInfo newModuleInfo) {
        return (moduleName, oldModuleInfo) -> {
            if (oldModuleInfo == null || newModuleInfo == null) {
                return oldModuleInfo;
            }
            String oldModulePath = oldModuleInfo.getSystemPath();
            String newModulePath = newModuleInfo.getSystemPath();
            if (oldModulePath != null && newModulePath != null) {
                int oldPathLength = oldModulePath.length();
                int newPathLength = newModulePath.length();
                // Strictly shorter wins, so on equal lengths the module seen first stays.
                return newPathLength < oldPathLength ? newModuleInfo : oldModuleInfo;
            }
            // If either path is null, the stored module is kept.
            return oldModuleInfo;
        };
    }

    /**
     * Copies only hashes, coordinates and type; children, system path and analysis result stay
     * unset.
     */
    public static DependencyInfo toFlatDepInfo(Dependency dependency) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setSha1(dependency.getSha1());
        dependencyInfo.setAdditionalSha1(dependency.getAdditionalSha1());
        dependencyInfo.setArtifactId(dependency.getArtifactId());
        dependencyInfo.setGroupId(dependency.getGroupId());
        dependencyInfo.setVersion(dependency.getVersion());
        dependencyInfo.setDependencyType(dependency.getDependencyType());
        return dependencyInfo;
    }

    /**
     * Relinks children in place by hash and returns the same collection. Only top-level entries
     * are indexed, so a child is linked only if some top-level dependency has its hash. For each
     * hash, the first top-level dependency in iteration order is the link target.
     */
    public static Collection<Dependency> enrichDepChildren(Collection<Dependency> dependencies) {
        Map<String, Dependency> hashToDep = getHashToDep(dependencies);
        Map<String, Set<String>> depToChildren = getDepToChildren(dependencies);
        for (Dependency dependency : dependencies) {
            String depHash = dependency.getHash();
            if (depToChildren.containsKey(depHash)) {
                Set<String> children = depToChildren.get(depHash);
                if (children != null) {
                    List<Dependency> childDeps = getChildDeps(children, hashToDep);
                    // Existing children are replaced only when at least one child hash resolves;
                    // otherwise the current list is left as it is.
                    if (!childDeps.isEmpty()) {
                        dependency.setChildren(childDeps);
                    }
                }
            }
        }
        return dependencies;
    }

    private static List<Dependency> getChildDeps(Set<String> children, Map<String, Dependency> hashToDep) {
        List<Dependency> result = new LinkedList<>();
        for (String child : children) {
            Dependency childDep = hashToDep.get(child);
            if (childDep != null) {
                result.add(childDep);
            }
        }
        return result;
    }

    private static Map<String, Dependency> getHashToDep(Collection<Dependency> dependencies) {
        Map<String, Dependency> result = new HashMap<>();
        for (Dependency dependency : dependencies) {
            String depHash = dependency.getHash();
            result.putIfAbsent(depHash, dependency);
        }
        return result;
    }

    /**
     * Children of all top-level dependencies sharing a hash are merged into one set of child
     * hashes. Only direct children are read, not deeper levels.
     */
    private static Map<String, Set<String>> getDepToChildren(Collection<Dependency> dependencies) {
        Map<String, Set<String>> result = new HashMap<>();
        for (Dependency dependency : dependencies) {
            String depHash = dependency.getHash();
            result.putIfAbsent(depHash, new HashSet<>());
            if (dependency.hasChildren()) {
                Collection<Dependency> children = dependency.getChildren();
                for (Dependency child : children) {
                    String childHash = child.getHash();
                    result.get(depHash).add(childHash);
                }
            }
        }
        return result;
    }

    public static int enrichDepThreads(Collection<Dependency> dependencies) {
        Integer enrichDepThreads = InputUtils.parseInteger(MEND_SCA_REACHABILITY_ENRICH_DEP_THREADS);
        if (enrichDepThreads != null) {
            return enrichDepThreads;
        }
        // The computed count is min(cores, dependency count, 16): 8 cores and 3 dependencies give
        // 3, and 32 cores and 100 dependencies give 16. An empty collection gives 0.
        int minDepsCores = Math.min(Runtime.getRuntime().availableProcessors(), dependencies.size());
        return Math.min(MAX_ENRICH_DEP_THREADS, minDepsCores);
    }
}
