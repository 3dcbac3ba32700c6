/*
 * Accepts a list of user entry point taint source patterns to process.
 */
package io.mend.analysis.intf;

import java.util.List;

public interface IUserEntryPointTaintSourcePatternsProcessor {
    void processUserEntryPointTaintSourcePatterns(List<? extends IUserEntryPointTaintSourcePattern> userEntryPointTaintSourcePatterns);
}
