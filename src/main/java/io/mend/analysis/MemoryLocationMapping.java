package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A cumulative mapping keeping track of which old mapping keys were moved to which new mapping keys.
 */
public class MemoryLocationMapping {

    //------------------------------------------------------------------------------------------------------------------
    // members
    //------------------------------------------------------------------------------------------------------------------

    /**
     * new scope -&gt; new variable name -&gt; old scope -&gt; old variable names.
     */
    private final Map<ArType, Map<String, Map<ArType, Set<String>>>> map = new HashMap<>();

    //------------------------------------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------------------------------------

    public Map<ArType, Map<String, Map<ArType, Set<String>>>> getLiveMap() {
        // Returns the internal map itself and not a copy, so changes made through it alter this
        // mapping.
        return map;
    }

    //------------------------------------------------------------------------------------------------------------------
    // public API
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Adds a mapping, only if it is not yet present.
     *
     * @param newScope scope of the move destination
     * @param newVarName variable name of the move destination
     * @param oldScope scope of the move source
     * @param oldVarName variable name of the move source
     */
    public void addMapping(ArType newScope, String newVarName, ArType oldScope, String oldVarName) {
        // Builds the missing levels as needed; a repeated quadruple leaves the map unchanged
        // because the innermost level is a set.
        map.computeIfAbsent(newScope, x -> new HashMap<>()).computeIfAbsent(newVarName, x -> new HashMap<>()).computeIfAbsent(oldScope, x -> new HashSet<>()).add(oldVarName);
    }
}
