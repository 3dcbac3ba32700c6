package io.mend.analysis.dataports;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.Set;

/**
 * A node in the data flow graph, attached to one owning statement.
 */
public interface IDataPort {

    int getId();

    /**
     * Ports that flow into this one; only pre data ports get predecessors from connectPorts.
     */
    Set<IDataPort> getPredecessors();

    Set<IDataPort> getSuccessors();

    ArNode getOwner();

    IDataPortData getData();

    /**
     * A "post data port" is associated with a write (or potential write in the case of pointers or C# ref)
     * operation. The next statement(s) in the Control Flow Graph will use the outcome from the data port.
     *
     * @return if this is a post data port
     */
    boolean isPostDataPort();

    /**
     * "pre data port" is the opposite of a "post data port". It is associated with a read (or potential read in the case of pointers or C# ref)
     * operation. The previous statement(s) in the Control Flow Graph generate the data in the data port. In a data
     * flow graph, a "pre data port" is at the connecting edges, i.e., it has predecessors.
     *
     * @return if this is a pre data port
     */
    boolean isPreDataPort();
}
