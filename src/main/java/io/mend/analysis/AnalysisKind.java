/*
 * Lists the three kinds of analysis: type, memory and protocol.
 */
package io.mend.analysis;

import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate
public enum AnalysisKind {

    TYPE,
    MEMORY,
    PROTOCOL
}
