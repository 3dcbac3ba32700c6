/*
 * Implements the data port API on top of TraceFinderV2DataPort. It builds data values, creates or
 * reuses one port per data value on each statement's pre or post side, marks ports as sources or
 * sinks, and links them. It also searches backward through the statement graph for the post ports
 * that a pre port depends on. Port lookups go through per-statement maps from
 * ThreadLocalDataPortInfo, keyed by statement id, so adding and querying ports for a statement
 * share those maps. The casts require callers to pass ports and data made by this class.
 */
package io.mend.analysis.dataports.v2;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.dataports.IDataPortData;
import io.mend.analysis.dataports.ThreadLocalDataPortInfo;
import io.mend.analysis.utils.Configuration;
import io.mend.core.util.SynchronizedCanonifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TraceFinderV2DataPortApi implements IDataPortApi {
    /**
     * Static, so every instance of this API builds its data through one shared canonifier.
     */
    private static final SynchronizedCanonifier<TraceFinderV2DataPortData> DATA_CANONIFIER = new SynchronizedCanonifier<>();

   @Override
    public IDataPortData mkData(int scopeId, String varName, String effectProtocol, int effectFaState) {
        return DATA_CANONIFIER.get(new TraceFinderV2DataPortData(scopeId, varName, effectProtocol, effectFaState));
    }

    @Override
    public IDataPort addPreDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        // ArJoin statements carry no ports: adding a port throws here, while the getters below
        // return an empty set for them.
        if (stmt instanceof ArJoin) throw new RuntimeException("ArJoin has no data ports");
        // add to map for given stmt if it does not exists already and then get the data port of the
        // stmt for the given varname and the effect
        return addOrExtendDataPorts(stmt, getPreDataPortMapAccu(stmt), (TraceFinderV2DataPortData) data, true);
    }

    @Override
    public IDataPort addPostDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        if (stmt instanceof ArJoin) throw new RuntimeException("ArJoin has no data ports");
        // add to map for given stmt if it does not exists already and then get the data port of the
        // stmt for the given varname and the effect
        return addOrExtendDataPorts(stmt, getPostDataPortMapAccu(stmt), (TraceFinderV2DataPortData) data, false);
    }

    @Override
    public void addDataSourceProtocol(IDataPort postDataPortForEffect, String ruleId) {
        ((TraceFinderV2DataPort) postDataPortForEffect).setIsSource(true);
    }

    @Override
    public void addDataSinkProtocol(IDataPort postDataPortForEffect, String ruleId) {
        ((TraceFinderV2DataPort) postDataPortForEffect).setIsSink(true);
    }

    @Override
    public void connectPorts(IDataPort startDataPort, IDataPort endDataPort) {
        TraceFinderV2DataPort.connectPorts((TraceFinderV2DataPort) startDataPort, (TraceFinderV2DataPort) endDataPort);
    }

    @Override
    public IDataPort getPreDataPortByVarNameOrNull(ArNode stmt, String varName) {
        for (IDataPort dataPort : getPreDataPortMapAccu(stmt).values()) {
            // Matches on name only. Several ports can share a name with a different protocol or
            // state, and the first one in the map's iteration order wins.
            if(dataPort.getData().name().equals(varName)) return dataPort;
        }
        return null;
    }

    @Override
    public IDataPort getPostDataPortByVarNameOrNull(ArNode stmt, String varName) {
        for (IDataPort dataPort : getPostDataPortMapAccu(stmt).values()) {
            if(dataPort.getData().name().equals(varName)) return dataPort;
        }
        return null;
    }

    @Override
    public Collection<IDataPort> getPreDataPorts(ArNode stmt) {
        if (stmt instanceof ArJoin) return Set.of();
        // return set of all pre data port infos of a stmt
        return getPreDataPortMapAccu(stmt).values();
    }

    @Override
    public Collection<IDataPort> getPostDataPorts(ArNode stmt) {
        if (stmt instanceof ArJoin) return Set.of();
        return getPostDataPortMapAccu(stmt).values();
    }

    @Override
    public Set<IDataPort> getRelevantPostDataPortsForPreDataPort(IDataPort dataPort) {
        final var preDataPort = (TraceFinderV2DataPort) dataPort;
        final var data = preDataPort.getData();
        final var ownerId = preDataPort.getOwner().getId();

        // Walks the statement graph backward, depth first, starting from the predecessors of the
        // pre port's owner. On each path it stops at the first statement that has a post port for
        // exactly the same data (scope, name, protocol and state). Those ports form the result,
        // ordered by port id.
        final var result = new TreeSet<IDataPort>();
        // used as a stack: elements are removed from the end
        final var toBeVisited = new ArrayList<ArNode>();
        toBeVisited.addAll(preDataPort.getOwner().getPredecessors());
        final var alreadyVisited = new HashSet<Integer>();
        boolean foundSomething = false;
        while (!toBeVisited.isEmpty()) {
            final var cur = toBeVisited.remove(toBeVisited.size()-1);
            // check if we didn't visit already visited node
            if(!alreadyVisited.add(cur.getId())) continue;
            // at the cause?
            IDataPort postDataPortForDataAtAncestorOrNull = getPostDataPortMapAccu(cur).get(data);
            // A post port on the pre port's own owner is not counted as a cause, so when a loop
            // reaches the owner the walk goes on past it instead of stopping.
            if(null != postDataPortForDataAtAncestorOrNull && postDataPortForDataAtAncestorOrNull.getOwner().getId() != ownerId) {
                result.add(postDataPortForDataAtAncestorOrNull);
                foundSomething = true;
                continue;
            }

            final var predecessors = cur.getPredecessors();
            if (!predecessors.isEmpty()) {
                if(predecessors.size() == 1) {
                    toBeVisited.add(predecessors.iterator().next());
                } else {
                    // Predecessors are sorted ascending and pushed in that order, so the greatest
                    // one is popped first.
                    predecessors.stream().sorted().forEachOrdered(toBeVisited::add);
                }
            }
        }
        // An empty result is only logged at trace level; callers get an empty set, not null.
        if(!foundSomething) log.trace("Couldn't find the cause for data {} at {}", data, preDataPort.getOwner());
        return result;
    }

    @Override
    public boolean isDataflowSource(IDataPort dataPort, Set<String> relevantProtocolNames) {
        return ((TraceFinderV2DataPort) dataPort).isSource();
    }

    @Override
    public Collection<String> getProtocols(IDataPort dp) {
        // Each data value has exactly one protocol, so the collection always holds one element.
        return Set.of( dp.getData().protocol() );
    }

    @Override
    public boolean hasDataPortSomeRelevantProtocol(IDataPort dataPort, Set<String> relevantProtocolNames) {
        return relevantProtocolNames.contains( dataPort.getData().protocol() );
    }

    @Override
    public Map<IDataPortData, Set<String>> mkDataToProtocolsMap(int scopeId, String varName,
                                                                        Map<String, Set<Integer>> protocolToFaStatesMap) {
        // Keys are ordered by TraceFinderV2DataPortData.compareTo and every value is an empty set.
        // For example, protocol p with states {1, 2} yields two keys that differ only in state.
        final var result = new TreeMap<IDataPortData, Set<String>>();
        for (final Map.Entry<String, Set<Integer>> e : protocolToFaStatesMap.entrySet()) {
            final String protocol = e.getKey();
            for (final Integer faState : e.getValue()) {
                result.put(mkData(scopeId, varName, protocol, faState), Set.of());
            }
        }
        return result;
    }

    private Map<IDataPortData, IDataPort> getPreDataPortMapAccu(ArNode stmt) {
        return ThreadLocalDataPortInfo.getPreDataPortsForCurrentThread(stmt.getId());
    }

    private Map<IDataPortData, IDataPort> getPostDataPortMapAccu(ArNode stmt) {
        return ThreadLocalDataPortInfo.getPostDataPortsForCurrentThread(stmt.getId());
    }

    private IDataPort addOrExtendDataPorts(ArNode stmt, Map<IDataPortData, IDataPort> dataPortsAccu,
                                           TraceFinderV2DataPortData data, boolean isPreDataPort) {
        IDataPort foundDataPort = dataPortsAccu.get(data);
        if (foundDataPort == null) {
            // When proxies are configured, a non-proxy statement's proxy becomes the owner, so
            // getOwner can differ from the statement the port was added to. The map used is still
            // the one keyed by the original statement id.
            final var dataPortOwner = (Configuration.getInstance().isUseProxy() && !(stmt instanceof ArNodeProxy)) ?
                    (ArNode) stmt.getOrCreateProxy() : stmt;
            final var port = new TraceFinderV2DataPort(dataPortOwner, data, isPreDataPort);
            // Stored under its data, so a later add with equal data returns this same port instead
            // of creating a new one.
            dataPortsAccu.put(data, port);
            return port;
        } else {
            // a data port for this data already exists
            return foundDataPort;
        }
    }
}
