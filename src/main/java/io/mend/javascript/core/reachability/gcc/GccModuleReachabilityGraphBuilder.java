/*
 * Builds the local reachability graph for one JavaScript module root. The constructor composes a
 * file detector from the configuration and maps it to a GCC path graph builder; when package.json
 * analysis is enabled, it also maps a package.json detector to a builder that shares the same
 * modules storage. The superclass is given this map through the submodule splitter. Before
 * delegating to the superclass, getLocalReachabilityGraph detects the root's files and, if Babel
 * is enabled, transpiles the JavaScript ones.
 */
package io.mend.javascript.core.reachability.gcc;

import com.google.common.collect.Lists;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.impl.AbstractMergeReachabilityGraphBuilder;
import io.mend.core.reachability.builder.impl.FileReachabilitySubtaskSplitter;
import io.mend.core.reachability.builder.interfaces.FileReachabilityGraphBuilder;
import io.mend.core.reachability.builder.interfaces.ReachabilitySubtasksSplitter;
import io.mend.core.reachability.model.LocalReachabilityGraph;
import io.mend.core.util.filedetection.CompositeRelevantFileDetector;
import io.mend.core.util.filedetection.FilePredicatePresets;
import io.mend.core.util.filedetection.PredicateRelevantFileDetector;
import io.mend.core.util.filedetection.RelevantFileDetector;
import io.mend.javascript.core.ast.transpiler.BabelTranspiler;
import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;
import io.mend.javascript.core.reachability.model.JavascriptModulesStorage;
import io.mend.javascript.core.utils.SkipJsInnerModulesRelevantFileDetector;
import io.mend.javascript.core.utils.SkipNodeModulesRelevantFileDetector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GccModuleReachabilityGraphBuilder extends AbstractMergeReachabilityGraphBuilder<Path, Path> {
    private final GccReachabilityConfiguration configuration;
    private final ReachabilitySubtasksSplitter<Path, Path> submoduleSplitter;
    /**
     * Combined detector for the files parsed by the path builder; the same instance is also the
     * key for that builder in the splitter map.
     */
    private final RelevantFileDetector jsFileDetector;

    public GccModuleReachabilityGraphBuilder(final Path moduleRoot,
                                             final Set<JavascriptModuleInformation> modulesInformation,
                                             final GccReachabilityConfiguration configuration) {
        this.configuration = configuration;
        // Must be assigned before the splitter is created, because createSubmoduleSplitterMap
        // reads this field as a map key and would otherwise store a null key.
        this.jsFileDetector = buildJsRelevantFileDetector(configuration);
        this.submoduleSplitter = new FileReachabilitySubtaskSplitter(
                createSubmoduleSplitterMap(moduleRoot, modulesInformation, configuration));
    }

    @Override
    public ReachabilitySubtasksSplitter<Path, Path> getSubmoduleSplitter() {
        return submoduleSplitter;
    }

    @Override
    public WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(final Path root) {
        // The detected files are used only to choose what to transpile; the superclass then builds
        // the graph for the same root.
        final Set<Path> moduleFiles = jsFileDetector.detectRelevantFiles(root);
        preprocessFiles(root, moduleFiles);
        return super.getLocalReachabilityGraph(root);
    }

    private void preprocessFiles(final Path root, final Set<Path> moduleFiles) {
        // Paths are made relative to root and kept only if they are JS files, since the detector
        // may also accept other types such as HTML, which are not passed to Babel.
        final List<String> relativePaths = moduleFiles.stream()
                .map(root::relativize)
                .map(Objects::toString)
                .filter(f -> FilePredicatePresets.isFileOfType(f, FilePredicatePresets.FileLanguageType.JS))
                .toList();

        if (configuration.isUseBabelTranslator()) {
            final int chunkSize = configuration.getTranspileBatchSize();
            // A positive batch size transpiles the files in batches, otherwise all at once
            if (chunkSize > 0) {
                // Lists.partition splits in order with a shorter last chunk, so 250 files with a
                // batch size of 100 give three transpile calls of 100, 100 and 50 files.
                for (final List<String> chunk : Lists.partition(relativePaths, chunkSize)) {
                    BabelTranspiler.getInstance().transpile(root.toAbsolutePath().toString(), chunk);
                }
            } else {
                BabelTranspiler.getInstance().transpile(root.toAbsolutePath().toString(), relativePaths);
            }
        }
    }

    private Map<RelevantFileDetector, FileReachabilityGraphBuilder> createSubmoduleSplitterMap(
            final Path moduleRoot,
            final Set<JavascriptModuleInformation> modulesInformation,
            final GccReachabilityConfiguration configuration) {
        final Map<RelevantFileDetector, FileReachabilityGraphBuilder> graphBuilders = new HashMap<>();

        // A single storage is shared by the JS path builder and the package.json builder, so both
        // resolve modules against the same data.
        final JavascriptModulesStorage modulesStorage = new JavascriptModulesStorage(
                moduleRoot, modulesInformation, configuration.isIncludeModuleVersion());
        final GccPathReachabilityGraphBuilder pathReachabilityGraphBuilder =
                new GccPathReachabilityGraphBuilder(moduleRoot, modulesStorage, configuration);

        graphBuilders.put(jsFileDetector, pathReachabilityGraphBuilder);

        // Without this flag, only JavaScript sources are analysed and package.json files have no
        // builder.
        if (configuration.isAnalyzePackageJsonDependencies()) {
            final PackageJsonReachabilityGraphBuilder packageJsonReachabilityGraphBuilder =
                    new PackageJsonReachabilityGraphBuilder(modulesStorage);
            // Matches files named package.json and also applies the inner-module skipping
            // detector.
            final RelevantFileDetector packageJsonFileDetector = new CompositeRelevantFileDetector(List.of(
                    new SkipJsInnerModulesRelevantFileDetector(),
                    new PredicateRelevantFileDetector(path -> FilePredicatePresets.isFileOfName(path, "package.json"))));
            graphBuilders.put(packageJsonFileDetector, packageJsonReachabilityGraphBuilder);
        }

        return graphBuilders;
    }

    private static RelevantFileDetector buildJsRelevantFileDetector(final GccReachabilityConfiguration configuration) {
        // Copied into a new list, so the detectors added below do not change the configuration's
        // own list.
        final List<RelevantFileDetector> detectors = new ArrayList<>(configuration.getFileDetectors());

        // A null list of language types adds no language filter, leaving selection to the
        // configured detectors and the skip options.
        if (configuration.getRelevantLanguageTypes() != null) {
            detectors.add(new PredicateRelevantFileDetector(f -> FilePredicatePresets.isFileOfTypes(f,
                    configuration.getRelevantLanguageTypes())));
        }
        if (configuration.isSkipInnerModules()) {
            detectors.add(new SkipJsInnerModulesRelevantFileDetector());
        }
        if (configuration.isSkipThirdParties()) {
            detectors.add(new SkipNodeModulesRelevantFileDetector());
        }
        return new CompositeRelevantFileDetector(detectors);
    }
}
