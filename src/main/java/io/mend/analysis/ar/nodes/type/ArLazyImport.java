package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.imports.ImportUtils;

import java.nio.file.Path;
import java.util.Set;

/**
 * Import kept unresolved, with the analysis state at its entry, so it can be resolved later.
 */
public interface ArLazyImport extends ArType {
    ArImport getImportNode();

    AnalysisState<TypeAnalysisValue> getStateAtEntry();

    Path getPathOrNull();

    /**
     * The identifiers imported through this import.
     *
     * <p>Note: non null only for 2nd style lazy imports
     */
    Set<ImportUtils.IdentifierWithImportedName> getIdentifiersFor2ndStyleOrNullFor1stStyle();
}
