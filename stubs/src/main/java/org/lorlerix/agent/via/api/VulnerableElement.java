// Stand-in for the agent library's reachability result model (org.lorlerix.agent.via.api), which is not in the tree.
package org.lorlerix.agent.via.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A vulnerable element (method, class or file) and the traces that reach it from the application.
 */
@EqualsAndHashCode
@ToString
public class VulnerableElement {
    private String element;
    @Getter
    private Collection<VulnerabilityTrace> vulnerabilityTraces = new ArrayList<>();

    private VulnerableElement() {
        // for Gson, so the traces stay non-null when missing from the JSON
    }

    public VulnerableElement(String element, Collection<VulnerabilityTrace> vulnerabilityTraces) {
        this.element = element;
        this.vulnerabilityTraces = new ArrayList<>(vulnerabilityTraces);
    }
}
