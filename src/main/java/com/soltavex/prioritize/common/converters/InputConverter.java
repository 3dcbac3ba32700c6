package com.soltavex.prioritize.common.converters;

import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.DependencyUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Per-language conversion of agent dependency infos and entry edges into analysis inputs, plus
 * validation of those inputs before analysis.
 */
@Component
public abstract class InputConverter<N extends Node> {
    private static final Logger logger = LoggerFactory.getLogger(InputConverter.class);

    protected EntryNodeConverter<N> entryNodeConverter;
    protected DepInfoConverter depInfoConverter;

    public InputConverter(EntryNodeConverter<N> entryNodeConverter, DepInfoConverter depInfoConverter) {
        this.entryNodeConverter = entryNodeConverter;
        this.depInfoConverter = depInfoConverter;
    }

    /**
     * Converts and filter the lorlerix dependencies to the sources analysis dependencies
     * @param dependencyInfos the dependencies to convert and filter
     * @return a set of analysis dependencies
     */
    public Set<Dependency> convertDeps(Collection<DependencyInfo> dependencyInfos) throws IOException {
        Set<Dependency> result = new HashSet<>();
        // The tree is flattened first, so nested dependencies are also converted to top-level
        // Dependency objects, each carrying its own children as well.
        Collection<DependencyInfo> flatDepInfos = DependencyUtils.getFlatDepInfos(dependencyInfos, false);
        List<DependencyInfo> eligibleDepInfos = getEligibleDepInfos(flatDepInfos);
        logger.debug("Converting {} dependencies", eligibleDepInfos.size());
        // Module dependencies and unsupported dependencies are filtered out before conversion.
        for (DependencyInfo eligibleDepInfo : eligibleDepInfos) {
            Dependency dependency = depInfoConverter.toAnalysisDep(eligibleDepInfo);
            result.add(dependency);
        }
        return result;
    }

    /**
     * Convert the file-path entries to generic nodes, we expect the caller to provide a class specific converters.
     * E.g., for Java will convert String to Java Classes String -> JavaClass
     * @param originalEntryEdges The original entry edges custom specific (e.g., java, nodejs)
     * @return A set of entry edges nodes
     */
    public Set<Edge<N>> convertEntryEdges(Map<String, Set<String>> originalEntryEdges) {
        logger.debug("Converting entry edges");
        Set<Edge<N>> entryEdges = new HashSet<>();
        // Every source-target pair becomes an edge; a source with an empty target set adds no
        // edges.
        originalEntryEdges.forEach((source, targets) -> {
            N sourceNode = entryNodeConverter.convert(source);
            for (String target : targets) {
                N targetNode = entryNodeConverter.convert(target);
                entryEdges.add(new Edge<>(sourceNode, targetNode));
            }
        });
        return entryEdges;
    }

    public abstract boolean isSupported(DependencyInfo dependencyInfo);

    private List<DependencyInfo> getEligibleDepInfos(Collection<DependencyInfo> dependencyInfos) {
        return dependencyInfos
                .stream()
                .filter(this::isEligible)
                .collect(Collectors.toList());
    }

    /**
     * getIsModule is unboxed here, so a null value throws.
     */
    private boolean isEligible(DependencyInfo dependencyInfo) {
        // don't process module dependencies
        return !dependencyInfo.getIsModule() && isSupported(dependencyInfo);
    }

    /**
     * Predicate defining which dep info that should be ignored.
     * They can either be invalid or not supported, which will cause validateDepInfos to fail.
     * In general, false to all, is the expected default.
     * @return True iff the dependency should not be validated. False otherwise.
     */
    protected abstract Predicate<DependencyInfo> ignoreValidation();

    /**
     * Validate the system path of the dep infos and their children.
     * These are noted as a must requirement for analysis.
     * @throws InvalidDependencyException Will throw if any is missing or invalid
     */
    public void validateDepInfos(Collection<DependencyInfo> dependencyInfos) throws InvalidDependencyException {
        validateDepInfos(dependencyInfos, new HashSet<>());
    }

    /**
     * Validate the system path of the dep infos and their children.
     * These are noted as a must requirement for analysis.
     * @param dependencyInfos the dep infos to validate
     * @param validated visited dep infos, to avoid redundant cycles
     * @throws InvalidDependencyException Will throw if any is missing or invalid
     */
    public void validateDepInfos(Collection<DependencyInfo> dependencyInfos, Set<DependencyInfo> validated) throws InvalidDependencyException {
        // Eligibility is checked both at the roots and for each level of children, so modules and
        // unsupported deps are never validated or traversed.
        List<DependencyInfo> eligibleDepInfos = getEligibleDepInfos(dependencyInfos);
        logger.debug("Validating {} dependencies", eligibleDepInfos.size());
        int invalidDepInfos = 0;
        // breadth-first-search
        Queue<DependencyInfo> worklist = new LinkedList<>(eligibleDepInfos);
        while (!worklist.isEmpty()) {
            DependencyInfo dependencyInfo = worklist.poll();
            // verify that this node wasn't visited already
            if (!DependencyUtils.isVisited(dependencyInfo, validated)) {
                validated.add(dependencyInfo);
                // An ignored dep is marked validated but its children are not queued, so anything
                // reachable only through it goes unchecked.
                if (ignoreValidation().test(dependencyInfo)) {
                    logger.debug("Ignoring validation {}", dependencyInfo);
                    continue;
                }
                boolean validDepInfo = isValidDepInfo(dependencyInfo);
                if (!validDepInfo) {
                    // Children of an invalid dep are not traversed, so the count reflects only the
                    // invalid deps that can be reached.
                    invalidDepInfos++;
                } else { // only traverse the children of valid dep infos
                    Collection<DependencyInfo> children = dependencyInfo.getChildren();
                    List<DependencyInfo> eligibleChildren = getEligibleDepInfos(children);
                    // add the children to the worklist
                    worklist.addAll(eligibleChildren);
                }
            }
        }
        // Throws once after the full walk, so every invalid dep is logged before failing.
        if (invalidDepInfos > 0) {
            throw new InvalidDependencyException("Invalid dependency infos detected: " + invalidDepInfos);
        }
    }

    /**
     * Run the necessary validations to determine if the dep info is in a valid format.
     * Logs a warning on each invalid element.
     * @param dependencyInfo the dep info tested
     * @return True iff all validations are passed.
     */
    private boolean isValidDepInfo(DependencyInfo dependencyInfo) {
        // Both checks always run, even when the first one fails, so each problem gets its own
        // warning.
        boolean validSystemPath = isValidSystemPath(dependencyInfo);
        if (!validSystemPath) {
            String systemPath = dependencyInfo.getSystemPath();
            logger.warn("Invalid systemPath {} for {}", systemPath, dependencyInfo);
        }
        boolean validCoordinates = isValidCoordinates(dependencyInfo);
        if (!validCoordinates) {
            logger.warn("Invalid coordinates {}", dependencyInfo);
        }
        return validSystemPath && validCoordinates;
    }

    /**
     * Determined per language due to expected structure of different systems.
     * @param dependencyInfo the dep info tested
     * @return False iff the system path is invalid, according to formatting and semantics.
     */
    protected abstract boolean isValidSystemPath(DependencyInfo dependencyInfo);

    /**
     * Determined per language due to expected structure of different systems.
     * @param dependencyInfo the dep info tested
     * @return False iff the coordinates are invalid, according to formatting and semantics.
     */

    protected abstract boolean isValidCoordinates(DependencyInfo dependencyInfo);

    /**
     * Split and group the deps according to their relevant modules
     * @param srcRoot the checked project
     * @param dependencies the analysis deps to alter
     * @return a map of each module to its respective dependencies
     */
    public Map<Path, List<Dependency>> groupByModules(Path srcRoot, Collection<Dependency> dependencies) {
        // Default: all dependencies go under srcRoot as a single group; subclasses can split them
        // by sub-module instead.
        Map<Path, List<Dependency>> result = new HashMap<>();
        result.put(srcRoot, new LinkedList<>(dependencies));
        return result;
    }

    /**
     * Split and group the deps according to their relevant module
     */
    protected Map<Path, List<Dependency>> groupBySubModules(Path srcRoot, Collection<Dependency> dependencies) {
        Map<Path, List<Dependency>> result = new HashMap<>();
        logger.info("Grouping {} dependencies by sub-modules", dependencies.size());
        for (Dependency dependency : dependencies) {
            Path subModulePath = getSubModulePath(srcRoot, dependency);
            // Dependencies that share a manifest directory fall into the same group; a HashMap
            // accepts a null key, so a parent-less manifest path forms its own null group.
            result.putIfAbsent(subModulePath, new LinkedList<>());
            result.get(subModulePath).add(dependency);
        }
        return result;
    }

    protected Path getSubModulePath(Path srcRoot, Dependency dependency) {
        String manifestPath = dependency.getManifestPath();
        if (manifestPath != null) {
            // Example: manifest "a/b/pom.xml" groups under "a/b"; a bare "pom.xml" has no parent
            // and gives null.
            return Path.of(manifestPath).getParent(); // might be null
        } else { // otherwise, use the default root path
            return srcRoot;
        }
    }

}
