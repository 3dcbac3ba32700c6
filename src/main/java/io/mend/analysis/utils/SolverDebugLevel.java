package io.mend.analysis.utils;

import io.mend.core.util.DoNotObfuscate;

/**
 * If debug level is ON then every procedure state change is not silent but verbose.
 * Procedure returning and calling new procedure is a log message and in case the log-verbosity
 * level allows it gets written onto console.
 */
@DoNotObfuscate("compared with env var value")
public enum SolverDebugLevel {
    /**
     * Constants are matched by name against an environment variable value, so renaming one breaks
     * that setting.
     */
    TRACE, DEBUG, INFO, OFF
}
