/*
 * Contract for creating, looking up and linking data ports attached to statements, and for
 * querying the protocols each port carries.
 */
package io.mend.analysis.dataports;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Manages "Data Ports", i.e., the information of how and where data flows in the application.
 * TODO: Currently only implemented by {@link io.mend.analysis.dataports.multiproto.MultiProtocolDataPortApi}
 */
public interface IDataPortApi {

    IDataPortData mkData(int scopeId, String varName, String protocolId, int faState);

    /**
     * In MultiProtocolDataPortApi a second add for the same statement and data returns the
     * existing port with the protocols merged, not a new port.
     */
    IDataPort addPreDataPort(ArNode stmt, IDataPortData data, Set<String> protocols);

    IDataPort addPostDataPort(ArNode stmt, IDataPortData data, Set<String> protocols);

    void addDataSourceProtocol(IDataPort dataPort, String protocolId);

    void addDataSinkProtocol(IDataPort dataPort, String protocolId);

    void connectPorts(IDataPort startDataPort, IDataPort endDataPort);

    IDataPort getPreDataPortByVarNameOrNull(ArNode stmt, String varName);

    IDataPort getPostDataPortByVarNameOrNull(ArNode stmt, String varName);

    Collection<IDataPort> getPreDataPorts(ArNode stmt);

    Collection<IDataPort> getPostDataPorts(ArNode stmt);

    /**
     * DataPortConnector feeds each returned port straight into connectPorts, so these ports become
     * predecessors of the given pre data port.
     */
    Set<IDataPort> getRelevantPostDataPortsForPreDataPort(IDataPort preDataPort);

    boolean isDataflowSource(IDataPort dataPort, Set<String> relevantProtocolNames);

    Collection<String> getProtocols(IDataPort dataPort);

    boolean hasDataPortSomeRelevantProtocol(IDataPort dataPort, Set<String> relevantProtocolNames);

    /**
     * Groups protocols under the data key that mkData builds; the FA state sets may be folded
     * away, as MultiProtocolDataPortApi does.
     */
    Map<IDataPortData, Set<String>> mkDataToProtocolsMap(int scopeId, String varName, Map<String, Set<Integer>> protocolToFaStatesMap);
}
