/*
 * Holds one transition as public fields that Gson writes as one JSON line; states appear as S-n
 * IDs, and fanOut and pushedNodesAndStates stay null when unrecorded.
 */
package io.mend.analysis.utils.logger;

import io.mend.core.util.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public class SolverDebugTransitionDto {
    public int transition;
    public int nodeId;
    public String node;
    public String stateAtEntry;
    public String startState;
    public String endState;
    public int workListSize;
    public Integer fanOut;
    public List<Object> pushedNodesAndStates;
    public long timeStamp;
    public long usedMemory;

}
