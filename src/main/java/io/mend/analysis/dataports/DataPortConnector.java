/*
 * Wires data-flow edges inside one analysed type by linking each statement's reads to the writes
 * that reach them. The static entry point unwraps the type to its implementation and skips it when
 * there is no entry node. Otherwise a throwaway connector makes one pass over every statement,
 * asking the port API for each pre data port's reaching post data ports.
 */
package io.mend.analysis.dataports;

import io.mend.analysis.ar.nodes.type.ArType;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DataPortConnector {

    public static void createDataFlowEdges(ArType arType, IDataPortApi dataPortApi) {
        ArType arTypeImpl = (ArType) arType.getArNodeImpl();
        if (arTypeImpl.getEntryNode() != null) {
            log.debug(">>> Connecting data edges for {}", arTypeImpl);
            DataPortConnector connector = new DataPortConnector(arTypeImpl, dataPortApi);
            connector.connectDataEdges();
            log.debug("<<< Connecting data edges for {}", arTypeImpl);
        }
    }

    private final ArType arType;
    private final IDataPortApi dataPortApi;

    private DataPortConnector(ArType arType, IDataPortApi dataPortApi) {
        this.arType = arType;
        this.dataPortApi = dataPortApi;
    }

    private void connectDataEdges() {
        // Start is the post port and end the pre port, so each edge runs from a write to the read
        // it feeds.
        arType.getStatements().forEach(stmt -> dataPortApi.getPreDataPorts(stmt).forEach(preDataPort -> dataPortApi.getRelevantPostDataPortsForPreDataPort(preDataPort).forEach(postDataPortMatchCurrentPreDataPort -> dataPortApi.connectPorts(postDataPortMatchCurrentPreDataPort, preDataPort))));
    }

}
