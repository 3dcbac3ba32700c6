/*
 * A data port node in a data-flow graph: one read (pre) or write (post) of one variable at one
 * statement, with the protocols it is relevant for and directed links to other ports. Ports are
 * ordered solely by an id drawn from the same running counter as the analysis nodes, which keeps
 * the TreeSet neighbour sets sorted by creation. Lombok generates the remaining getters, and the
 * protocols getter returns the live set, so MultiProtocolDataPortApi can extend it.
 */
package io.mend.analysis.dataports.multiproto;

import io.mend.analysis.DebugHelper;
import io.mend.analysis.ar.nodes.ArBaseImpl;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortData;
import io.mend.analysis.utils.Configuration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;

@Getter
public class MultiProtocolDataPort implements Comparable<MultiProtocolDataPort>, IDataPort {

    public static void connectPorts(MultiProtocolDataPort startDataPort, MultiProtocolDataPort endDataPort) {
        // The reverse link is added only when the forward one is new, so connecting the same pair
        // twice leaves both sets unchanged.
        if (startDataPort.successors.add(endDataPort)) { // Unidirectional edges from start to end
            endDataPort.predecessors.add(startDataPort);
        }
    }

    private final int id;
    private final MultiProtocolDataPortData data;
    private final boolean isPreDataPort;
    /**
     * Source and sink sets record roles; every protocol added to either also lands in protocols,
     * which may hold more than both together.
     */
    private final Set<String> protocolsThisIsASourceFor = new HashSet<>();
    private final Set<String> protocolsThisIsASinkFor = new HashSet<>();
    private final Set<String> protocols;
    private final ArNode owner;
    private final Set<MultiProtocolDataPort> successors = new TreeSet<>();
    private final Set<MultiProtocolDataPort> predecessors = new TreeSet<>();

    public MultiProtocolDataPort(ArNode owner, MultiProtocolDataPortData data, Set<String> protocols,
            boolean isPreDataPort) {
        this.id = ArBaseImpl.runningId.getAndIncrement();
        DebugHelper.determinismCheck("creating multi-protocol data port {} for var {}@{} and protocols {} at {}", id, data.name(),
                data.scopeId(), protocols.stream().sorted().toList(), owner);

        // With proxies enabled the owner must already be a proxy; MultiProtocolDataPortApi swaps
        // in the proxy before constructing.
        assert !Configuration.getInstance().isUseProxy() || owner instanceof ArNodeProxy;
        this.owner = owner;
        this.data = data;
        // Copied so later source or sink additions do not change the caller's set.
        this.protocols = new HashSet<>(protocols);
        this.isPreDataPort = isPreDataPort;
    }

    @Override
    public boolean isPreDataPort() {
        return isPreDataPort;
    }

    @Override
    public boolean isPostDataPort() {
        return !isPreDataPort;
    }

    /**
     * @param protocolIdToBeAdded the protocol ID which is to be added.
     */
    public void addDataSourceProtocol(String protocolIdToBeAdded) {
        protocolsThisIsASourceFor.add(protocolIdToBeAdded);
        protocols.add(protocolIdToBeAdded);
    }

    public void addDataSinkProtocol(String protocolIdToBeAdded) {
        protocolsThisIsASinkFor.add(protocolIdToBeAdded);
        protocols.add(protocolIdToBeAdded);
    }

    @Override
    public IDataPortData getData() {
        return data;
    }

    public Set<String> getProtocolsThisIsASourceFor() {
        return Collections.unmodifiableSet(protocolsThisIsASourceFor);
    }

    public Set<String> getProtocolsThisIsASinkFor() {
        return Collections.unmodifiableSet(protocolsThisIsASinkFor);
    }

    public ArFile getArFileOrNull() {
        return getOwner().getArFileOrNull();
    }

    @Override
    public Set<IDataPort> getSuccessors() {
        // Read-only views, so edges are added only through connectPorts.
        return Collections.unmodifiableSet(successors);
    }

    @Override
    public Set<IDataPort> getPredecessors() {
        return Collections.unmodifiableSet(predecessors);
    }

    @Override
    public String toString() {
        // Protocol lists are sorted so the text does not depend on hash set order.
        return "{#" + this.getId() + " " + data.name() + "@" + data.scopeId() + (isPreDataPort() ? " pre" : " post") + " '" + getOwner() + "' in " + getOwner().getContainingType() + (protocolsThisIsASourceFor.isEmpty() ? "" : ", source=" + protocolsThisIsASourceFor.stream().sorted().toList()) + (protocolsThisIsASinkFor.isEmpty() ? "" : ", sink=" + protocolsThisIsASinkFor.stream().sorted().toList()) + ", protos=" + getProtocols().stream().sorted().toList() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ArBaseImpl otherBaseImpl) {
            return id == otherBaseImpl.getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 41 * id;
    }

    @Override
    public int compareTo(MultiProtocolDataPort o) {
        // Ascending by id, so with ids 5 and 9 the result is -4 and the older port sorts first.
        return id - o.id;
    }

}
