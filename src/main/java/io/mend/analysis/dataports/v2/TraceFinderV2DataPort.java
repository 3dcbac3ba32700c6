/*
 * Represents one node of a dataflow graph, attached to an owning statement either before it (pre)
 * or after it (post), and carrying one TraceFinderV2DataPortData value. connectPorts links ports
 * into mirrored successor and predecessor sets, both ordered by id. A port can be flagged as a
 * source or a sink after it is created.
 */
package io.mend.analysis.dataports.v2;

import io.mend.analysis.ar.nodes.ArBaseImpl;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortData;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class TraceFinderV2DataPort implements Comparable<TraceFinderV2DataPort>, IDataPort {
    private final int id;
    private final ArNode owner;
    private final TraceFinderV2DataPortData data;
    private final boolean isPreDataPort;
    private boolean isSource;
    private boolean isSink;

    /** write connection */
    public static void connectPorts(TraceFinderV2DataPort startDataPort, TraceFinderV2DataPort endDataPort) {
        // The reverse link is added only when the forward link is new, so the two sets stay
        // mirrored. TreeSet detects the repeat through compareTo, that is, by id.
        if(startDataPort.successors.add(endDataPort)) {
            endDataPort.predecessors.add(startDataPort);
        }
    }

    /** read connection */
    private final Set<TraceFinderV2DataPort> successors = new TreeSet<>();
    private final Set<TraceFinderV2DataPort> predecessors = new TreeSet<>();

    public TraceFinderV2DataPort(ArNode owner, TraceFinderV2DataPortData data, boolean isPreDataPort) {
        // Ids come from the shared ArBaseImpl.runningId counter, so a later port gets a larger id
        // and the id-ordered sets list ports in creation order.
        id = ArBaseImpl.runningId.getAndIncrement();
        this.owner = owner;
        this.data = data;
        this.isPreDataPort = isPreDataPort;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Set<IDataPort> getPredecessors() {
        // Returns a read-only view of the live set, so later connections show up in it, but
        // callers cannot add links through it.
        return Collections.unmodifiableSet(predecessors);
    }

    @Override
    public Set<IDataPort> getSuccessors() {
        return Collections.unmodifiableSet(successors);
    }

    @Override
    public ArNode getOwner() { return owner; }

    @Override
    public IDataPortData getData() { return data; }

    @Override
    public boolean isPostDataPort() { return !isPreDataPort; }

    @Override
    public boolean isPreDataPort() { return isPreDataPort; }

    public boolean isSource() { return isSource; }

    public boolean isSink() { return isSink; }

    public void setIsSource(boolean source) { isSource = source; }

    public void setIsSink(boolean sink) { isSink = sink; }

    @Override
    public String toString() {
        // For example, port 7 for variable x in scope 3 with protocol p and state 2 prints as {#7
        // x@3 p/2 pre '<owner>' in <type>}, with source and sink appended when flagged.
        return "{#" + getId() + " " + data.name() + "@" + data.scopeId() + " " + data.protocol() + "/" + data.faState() +
                (isPreDataPort() ? " pre" : " post") + " '" + getOwner() + "' in " + getOwner().getContainingType() +
                (isSource ? " source" : "") + (isSink ? " sink" : "") + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof final ArBaseImpl otherBaseImpl) {
            return id == otherBaseImpl.getId();
        } else return false;
    }

    @Override
    public int hashCode() {
        return 41 * id;
    }

    @Override
    public int compareTo(TraceFinderV2DataPort o) {
        return id - o.id;
    }
}
