/*
 * Keeps two per-thread maps behind one static instance, each from statement node id to that
 * statement's post or pre data ports keyed by their data. Getters create an empty
 * insertion-ordered map for an unseen node id and return that live map, so callers add ports by
 * writing into it. The reset empties both maps for the calling thread only.
 */
package io.mend.analysis.dataports;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores information about "Data Ports" per statement per thread in a static map.
 */
public class ThreadLocalDataPortInfo {

    /**
     * Clears all previous data port information for the current thread.
     *
     * @return number of cleared elements
     */
    public static int resetDataForCurrentThread() {
        int result = 0;
        Map<Integer, Map<IDataPortData, IDataPort>> portsById = singleton.postDataPortsByNodeId.get();
        // Counts node id entries, not ports: node 7 with three post ports plus node 9 with two pre
        // ports yields 2.
        result += portsById.size();
        portsById.clear();
        portsById = singleton.preDataPortsByNodeId.get();
        result += portsById.size();
        portsById.clear();
        return result;
    }

    public static Map<IDataPortData, IDataPort> getPostDataPortsForCurrentThread(int nodeId) {
        // Even a pure lookup leaves an empty entry behind, which a later reset then counts.
        return singleton.postDataPortsByNodeId.get().computeIfAbsent(nodeId, x -> new LinkedHashMap<>());
    }

    public static Map<IDataPortData, IDataPort> getPreDataPortsForCurrentThread(int nodeId) {
        return singleton.preDataPortsByNodeId.get().computeIfAbsent(nodeId, x -> new LinkedHashMap<>());
    }

    private static ThreadLocalDataPortInfo singleton = new ThreadLocalDataPortInfo();

    private final ThreadLocal<Map<Integer, Map<IDataPortData, IDataPort>>> postDataPortsByNodeId = ThreadLocal.withInitial(HashMap::new);
    private final ThreadLocal<Map<Integer, Map<IDataPortData, IDataPort>>> preDataPortsByNodeId = ThreadLocal.withInitial(HashMap::new);

    private ThreadLocalDataPortInfo() {
    }
}
