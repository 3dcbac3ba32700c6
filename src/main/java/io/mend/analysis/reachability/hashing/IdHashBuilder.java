/*
 * Returns the type's id, converted with String.valueOf, as its hash, without reading any of the
 * type's content.
 */
package io.mend.analysis.reachability.hashing;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;

public class IdHashBuilder implements TypeHashBuilder {
    @Override
    public String getHashForType(IProjectContext projectContext, ArType type) {
        return String.valueOf(type.getId());
    }
}
