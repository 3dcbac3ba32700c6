/*
 * Exposes a source's out-codes, a map from input codes to out-code sets, and a constructor flag.
 */
package io.mend.core;

import java.util.Map;

public interface IDataFlowInfo {
    ISparseIntSet getDataOutCodesForSource();

    Map<Integer, ISparseIntSet> getInToOutCodes();

    boolean isConstructor();
}
