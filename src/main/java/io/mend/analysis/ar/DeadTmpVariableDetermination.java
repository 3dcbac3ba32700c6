package io.mend.analysis.ar;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArCfgNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * This class holds methods that can be used for inferring whether the current variable/node
 * (in case of ArNodes) is DeadTmpVariable or not.
 */
@Slf4j
public class DeadTmpVariableDetermination {

    /**
     * Only temporaries named with the _ws_tmp_var_: or _ws_tmp_import_: prefixes can count as
     * dead; any other name is always treated as live.
     */
    public static boolean isDeadNonReturnTmpVariableAfterStmt(String varName, ArNode arStmt) {
        if (!(varName.startsWith("_ws_tmp_var_:") || varName.startsWith("_ws_tmp_import_:")))
            return false;

        // The return variables must survive as import expressions
        if (varName.equals("_ws_tmp_var_:ret"))
            return false;

        // Relies on liveness that was already computed; a node that is not an ArCfgNode is treated
        // as live.
        return arStmt instanceof ArCfgNode arCfgNode && arCfgNode.isDyingVar(varName);
    }

    /**
     * Determines whether the provided variable is dead on this
     * node during JOIN construction. We cannot reply on the calculated {@link ArCfgNode#isDyingVar(String)}
     * at this point because the information is not available yet. Instead, we should search whether there are any
     * successors of the `arStmt` that read the provide `varName`.
     * @param varName the variable name
     * @param arStmt the statement after which the variable is checked
     * @return whether the variable is dead on this node during JOIN construction.
     */
    public static boolean isDeadNonReturnTmpVariableAfterStmtDuringJoinBuilding(String varName, ArNode arStmt) {
        if (!(varName.startsWith("_ws_tmp_var_:") || varName.startsWith("_ws_tmp_import_:")))
            return false;

        // The return variables must survive as import expressions
        if (varName.equals("_ws_tmp_var_:ret"))
            return false;

        // Search successors of arStmt
        ArrayList<ArNode> workList = new ArrayList<>();
        workList.add(arStmt);
        // Seen holds the start node, so a loop back to arStmt does not search it again.
        HashSet<ArNode> seen = new HashSet<>(workList);
        while (!workList.isEmpty()) {
            ArNode cur = workList.remove(workList.size() - 1);
            Set<ArNode> successors;
            try {
                successors = cur.getSuccessors();
            } catch (Exception err) {
                // Avoid crash during JOIN calculation when the successors cannot be determined
                log.error("Cannot find successors for node. node={}, file:{}", cur, cur.getFilepathOrNull());
                // If successors can't be found, the variable is treated as live, which is the
                // cautious answer.
                return false;
            }
            for (ArNode successor : successors) {
                if (seen.add(successor)) { // not seen
                    // The check for a read comes before the check for a write, so a successor that
                    // reads and redefines the variable keeps it live.
                    if (successor.getReadIdentifiersOrMemberNames(true).contains(varName)) { // successor is reading varName
                        return false;
                    } else if (!successor.getDefinedVariables().contains(varName)) { // successor is not overwriting varName, so we should continue
                        // Paths where the variable is redefined are cut off because later reads
                        // see the new value.
                        workList.add(successor);
                    }
                }
            }
        }
        // Reached when no successor path reads the variable before it is redefined or the graph
        // ends.
        return true;
    }
}
