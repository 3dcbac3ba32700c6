package io.mend.analysis.ar;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArJoinImpl;

import java.util.List;
import java.util.Set;

public class JoinBuilder {
    /**
     * This method adds {@link ArJoin} node for each statement that has more than
     * one predecessor.
     *
     * @param statements the statements to process
     */
    public static void extendGraphWithJoins(List<ArNode> statements) {
        // Iterating a snapshot list is fine even though the graph changes, since new joins are not
        // in statements.
        for (ArNode stmt : statements) {
            if (stmt instanceof ArJoin) { // join nodes get no join of their own
                continue;
            }

            Set<ArNode> predecessors = stmt.getPredecessors();
            // insert a JOIN node for statements with multiple preds
            if (predecessors.size() > 1) {
                ArJoinImpl join = new ArJoinImpl(stmt.getContainingType());
                // An order one less than stmt places the join just before it.
                join.setExecutionOrder(stmt.getExecutionOrder() - 1);

                // connect join node to predecessors
                join.addToPredecessors(predecessors);

                // connect join node to current stmt node successor
                join.addToSuccessors(stmt);

                // disconnect predecessors from current stmt node, and reconnect to the new join node
                // reconnect also any ArTest nodes
                for (ArNode pred : predecessors) {
                    // Removing before adding rewires every incoming edge to go through the join.
                    pred.removeFromSuccessors(stmt);
                    pred.addToSuccessors(join);

                    // Test nodes also keep named branch targets apart from the successor set, and
                    // those must be moved to the join too.
                    if (pred instanceof ArTest arTest) {
                        // reconnect ON_TRUE branch
                        if (arTest.getOnTrueNode().getId() == stmt.getId()) {
                            arTest.connect(join, Set.of(ArNode.SuccessorType.ON_TRUE));
                        }
                        //reconnect ON_FALSE branch
                        if (arTest.getOnFalseNode().getId() == stmt.getId()) {
                            arTest.connect(join, Set.of(ArNode.SuccessorType.ON_FALSE));
                        }
                    }
                }

                // reconnect current stmt node predecessors to the new join node
                stmt.setPredecessors(Set.of(join));
            }
        }
    }
}
