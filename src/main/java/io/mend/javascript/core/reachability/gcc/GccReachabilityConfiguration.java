package io.mend.javascript.core.reachability.gcc;

import io.mend.core.util.filedetection.FilePredicatePresets;
import io.mend.core.util.filedetection.RelevantFileDetector;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Settings of one JavaScript reachability run. Inner modules and node_modules are skipped by
 * default, so each module root yields only its own files; a null language type list adds no type
 * filter.
 */
@Builder
@Data
public class GccReachabilityConfiguration {
    @Builder.Default private List<RelevantFileDetector> fileDetectors = List.of();
    @Builder.Default private List<FilePredicatePresets.FileLanguageType> relevantLanguageTypes = null;
    @Builder.Default private boolean skipInnerModules = true;
    @Builder.Default private boolean skipThirdParties = true;
    /**
     * These fields have no builder default, so a plain builder leaves them false and the batch
     * size 0. A batch size of 0 means all files are transpiled in one batch.
     */
    private boolean enableHtml;
    private boolean useBabelTranslator;
    private boolean includeModuleVersion;
    private boolean analyzePackageJsonDependencies;
    private boolean forceExactExternalResolution;
    private boolean resolveLocalNodeModulesImportsAsExternal;
    /**
     * Zero or less transpiles all files in one batch.
     */
    private int transpileBatchSize;
}
