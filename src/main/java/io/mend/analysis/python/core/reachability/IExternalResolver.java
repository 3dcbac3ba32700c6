/*
 * Strategy that turns an imported module name into an external package resolution.
 */
package io.mend.analysis.python.core.reachability;

public interface IExternalResolver {
    ExternallyResolved resolve(String module);
}
