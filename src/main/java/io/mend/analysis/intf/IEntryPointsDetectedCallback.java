/*
 * Receives newly detected entry points, grouped as a set per file path.
 */
package io.mend.analysis.intf;

import io.mend.analysis.EntryPointDto;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public interface IEntryPointsDetectedCallback {
    void entryPointsDetected(Map<Path, Set<EntryPointDto>> newPoints);
}
