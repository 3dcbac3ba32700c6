/*
 * Implements the data port API on ThreadLocalDataPortInfo, so the port maps are per thread until
 * that thread resets them. Ports are keyed per statement by MultiProtocolDataPortData, so only
 * scope id and variable name decide whether an add creates a port or merges protocols into an
 * existing one. The backward search finds the writes reaching a read, and DataPortConnector turns
 * those into edges.
 */
package io.mend.analysis.dataports.multiproto;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.dataports.IDataPortData;
import io.mend.analysis.dataports.ThreadLocalDataPortInfo;
import io.mend.analysis.utils.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

/**
 * Manages "Data Ports", i.e., the information of how and where data flows in the application.
 * Note that the whole class is stateless and just uses {@link ThreadLocalDataPortInfo}
 */
@Slf4j
public class MultiProtocolDataPortApi implements IDataPortApi {

    @Override
    public IDataPortData mkData(int scopeId, String varName, String protocolId, int faState) {
        // protocolId and faState are dropped, so one variable under different protocols maps to
        // one port.
        return new MultiProtocolDataPortData(scopeId, varName);
    }

    @Override
    public IDataPort addPostDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        // Join nodes hold no ports: adding one throws, while the getters below return an empty set
        // for them.
        if (stmt instanceof ArJoin) {
            throw new RuntimeException("ArJoin has no data ports");
        } else {
            return addOrExtendDataPorts(stmt, getPostDataPortMapAccu(stmt), (MultiProtocolDataPortData) data, protocols, false);
        }
    }

    @Override
    public IDataPort addPreDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        if (stmt instanceof ArJoin) {
            throw new RuntimeException("ArJoin has no data ports");
        } else {
            return addOrExtendDataPorts(stmt, getPreDataPortMapAccu(stmt), (MultiProtocolDataPortData) data, protocols, true);
        }
    }

    private IDataPort addOrExtendDataPorts(ArNode stmt, Map<IDataPortData, IDataPort> dataPortsAccu, MultiProtocolDataPortData data, Set<String> protocols, boolean isPreDataPort) {
        // Lookup uses record equality on scope id and name: a second add of x@3 with {q} onto a
        // port made with {p} returns that port, now holding {p, q}. The pre/post flag matters only
        // when the port is first created.
        IDataPort foundDataPort = dataPortsAccu.get(data);
        if (foundDataPort == null) {
            // With proxies on, a plain statement is replaced by its proxy as owner, but the map
            // stays keyed by the given statement's id.
            ArNode dataPortOwner = Configuration.getInstance().isUseProxy() && !(stmt instanceof ArNodeProxy) ? (ArNode) stmt.getOrCreateProxy() : stmt;
            MultiProtocolDataPort port = new MultiProtocolDataPort(dataPortOwner, data, protocols, isPreDataPort);
            dataPortsAccu.put(data, port);
            return port;
        } else {
            getProtocols(foundDataPort).addAll(protocols);
            return foundDataPort;
        }
    }

    @Override
    public IDataPort getPreDataPortByVarNameOrNull(ArNode stmt, String varName) {
        return getDataPortByVarName(stmt, varName, getPreDataPortMapAccu(stmt));
    }

    @Override
    public IDataPort getPostDataPortByVarNameOrNull(ArNode stmt, String varName) {
        return getDataPortByVarName(stmt, varName, getPostDataPortMapAccu(stmt));
    }

    private static IDataPort getDataPortByVarName(ArNode arNode, String varName, Map<IDataPortData, IDataPort> dataPorts) {
        // Matches on name only, in insertion order, so if x exists in two scopes at this statement
        // the first one added wins.
        return dataPorts.values().stream().filter(dataPort -> dataPort.getData().name().equals(varName)).findFirst().orElse(null);
    }

    @Override
    public Collection<IDataPort> getPreDataPorts(ArNode stmt) {
        if (stmt instanceof ArJoin) {
            return Set.of();
        } else {
            // Returns the live values view; this also creates an empty entry for a statement
            // without ports.
            return getPreDataPortMapAccu(stmt).values();
        }
    }

    private Map<IDataPortData, IDataPort> getPreDataPortMapAccu(ArNode stmt) {
        return ThreadLocalDataPortInfo.getPreDataPortsForCurrentThread(stmt.getId());
    }

    @Override
    public Collection<IDataPort> getPostDataPorts(ArNode stmt) {
        if (stmt instanceof ArJoin) {
            return Set.of();
        } else {
            return getPostDataPortMapAccu(stmt).values();
        }
    }

    private Map<IDataPortData, IDataPort> getPostDataPortMapAccu(ArNode stmt) {
        return ThreadLocalDataPortInfo.getPostDataPortsForCurrentThread(stmt.getId());
    }

    /**
     * Performs a backward search along the predecessors of the owner of the given pre data port and returns, per
     * protocol, the nearest post data ports for the same data.
     *
     * @param dataPort current node of interest, must be a pre data port
     * @return set of data port definitions for the current data port.
     */
    @Override
    public TreeSet<IDataPort> getRelevantPostDataPortsForPreDataPort(IDataPort dataPort) {
        MultiProtocolDataPort preDataPort = (MultiProtocolDataPort) dataPort;
        IDataPortData data = preDataPort.getData();
        Set<String> protocols = preDataPort.getProtocols();
        int ownerId = preDataPort.getOwner().getId();
        // Result is ordered by port id and merges hits from all protocols. For A -> B -> C, where
        // C reads x with {p, q}, A writes x with {p, q} and B writes x with {q}, the p search
        // passes B and finds A. The q search stops at B, giving both ports.
        TreeSet<IDataPort> result = new TreeSet<>();

        // Each protocol is searched separately in sorted order; a port with no protocols gets one
        // unfiltered search under the empty string.
        for (String protocol : protocols.isEmpty() ? Set.of("") : protocols.stream().sorted().toList()) {
            ArrayList<ArNode> toBeVisited = new ArrayList<>();
            toBeVisited.addAll(preDataPort.getOwner().getPredecessors());
            HashSet<Integer> alreadyVisited = new HashSet<>();
            boolean foundSomething = false;
            while (!toBeVisited.isEmpty()) {
                // Taking from the end makes this a depth-first walk; the visited set stops control
                // flow loops from repeating.
                ArNode cur = toBeVisited.remove(toBeVisited.size() - 1);
                if (alreadyVisited.add(cur.getId())) {
                    IDataPort postDataPortForVarOrNull = getPostDataPortMapAccu(cur).get(data);
                    // A hit stops this path, so only the nearest write on each path counts. A
                    // write owned by the reading statement itself, as on a loop back to x = x + 1,
                    // is passed over and the walk continues above it.
                    if (null != postDataPortForVarOrNull && (protocol.isEmpty() || getProtocols(postDataPortForVarOrNull).contains(protocol)) && postDataPortForVarOrNull.getOwner().getId() != ownerId) {
                        result.add(postDataPortForVarOrNull);
                        foundSomething = true;
                    } else {
                        var predecessors = cur.getPredecessors();
                        if (!predecessors.isEmpty()) {
                            if (predecessors.size() == 1) {
                                toBeVisited.add(predecessors.iterator().next());
                            } else {
                                // Sorting several predecessors keeps the visiting order
                                // independent of set iteration order.
                                predecessors.stream().sorted().forEachOrdered(toBeVisited::add);
                            }
                        }
                    }
                }
            }
            if (!foundSomething) {
                log.trace("Couldn't find the definition of variable {} for protocol {}", data, protocol);
            }
        }

        return result;
    }

    @Override
    public void connectPorts(IDataPort startDataPort, IDataPort endDataPort) {
        MultiProtocolDataPort.connectPorts((MultiProtocolDataPort) startDataPort, (MultiProtocolDataPort) endDataPort);
    }

    @Override
    public void addDataSourceProtocol(IDataPort dp, String ruleId) {
        ((MultiProtocolDataPort) dp).addDataSourceProtocol(ruleId);
    }

    @Override
    public void addDataSinkProtocol(IDataPort dp, String ruleId) {
        ((MultiProtocolDataPort) dp).addDataSinkProtocol(ruleId);
    }

    /**
     * A data port is a data flow source if it is a source for at least one of the relevant protocols.
     *
     * @param dataPort              post data port
     * @param relevantProtocolNames filtered set
     * @return if this data port is a data flow source for some relevant protocol.
     */
    @Override
    public boolean isDataflowSource(IDataPort dataPort, Set<String> relevantProtocolNames) {
        // An empty relevant set, or a port with no source protocols, gives false.
        return !Collections.disjoint(relevantProtocolNames, getProtocolsThisIsASourceFor(dataPort));
    }

    @Override
    public boolean hasDataPortSomeRelevantProtocol(IDataPort dataPort, Set<String> relevantProtocolNames) {
        return !Collections.disjoint(relevantProtocolNames, getProtocols(dataPort));
    }

    private Set<String> getProtocolsThisIsASourceFor(IDataPort dp) {
        return ((MultiProtocolDataPort) dp).getProtocolsThisIsASourceFor();
    }

    @Override
    public Collection<String> getProtocols(IDataPort dp) {
        return ((MultiProtocolDataPort) dp).getProtocols();
    }

    @Override
    public Map<IDataPortData, Set<String>> mkDataToProtocolsMap(int scopeId, String varName, Map<String, Set<Integer>> protocolToFaStatesMap) {
        // Collapses to one entry: {p: {1, 2}, q: {3}} for x in scope 4 becomes {x@4: {p, q}},
        // losing the FA states.
        return Map.of(mkData(scopeId, varName, "", 0), protocolToFaStatesMap.keySet());
    }
}
