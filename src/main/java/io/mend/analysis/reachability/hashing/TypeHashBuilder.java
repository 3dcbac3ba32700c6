/*
 * Contract for turning an analysis type, given its project context, into a hash string.
 */
package io.mend.analysis.reachability.hashing;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;

public interface TypeHashBuilder {
    String getHashForType(IProjectContext projectContext, ArType type);
}
