/*
 * Builds one VulnerabilityAnalysisResult for a dependency from reachability traces. Each given
 * vulnerability is marked SUCCESS and mapped to vulnerable elements. Each element is built from
 * one of at most ten traces and named after that trace's last node. Every trace becomes a reversed
 * list of code invocations, with the application node last. Subclasses supply the
 * per-vulnerability conversion and the match value.
 */
package com.soltavex.prioritize.common.converters;

import com.google.common.collect.Multimap;
import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.model.analysis.Trace;
import com.soltavex.prioritize.common.model.analysis.Vulnerability;
import com.soltavex.prioritize.common.service.analysis.Reachability;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.via.api.CodeInvocation;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.agent.via.api.VulnerabilityTrace;
import org.lorlerix.agent.via.api.VulnerableElement;

@Component
public abstract class VulInfoConverter<E extends Node> {

    public abstract Vulnerability<E> convert(VulnerabilityInfo vulnerabilityInfo, Dependency dependency);

    /**
     *
     * @param vuls - vulnerabilities found on the dependency
     * @param dependency - apply the vuls on the node's dependency
     * @param analysisResults - the analysis result
     * @return a new analysis result holding the vulnerable elements of each vulnerability
     */
    public VulnerabilityAnalysisResult convertVuls(Collection<Vulnerability<E>> vuls, Dependency dependency, Reachability<E>.AnalysisResults analysisResults) {
        // The map may hold traces for many vulnerabilities, but only those in vuls are reported.
        Multimap<Vulnerability<E>, Trace<E>> vulToTraces = analysisResults.getVulToTraces();
        VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
        result.setMatchValue(getMatchValue(dependency));
        for (Vulnerability<E> vul : vuls) {
            String vulName = vul.getName();
            Map<String, VulnerabilityAnalysisResult.Status> vulElementsStatus = result.getVulnerableElementsStatus();
            Map<String, Collection<VulnerableElement>> vulElements = result.getVulnerableElements();

            // Every listed vulnerability gets SUCCESS, even one with no traces. For Guava's get on
            // an absent key, that vulnerability then gets an empty element set.
            vulElementsStatus.put(vulName, VulnerabilityAnalysisResult.Status.SUCCESS);
            vulElements.put(vulName, getVulElements(vulToTraces, vul));
        }
        return result;
    }

    private Set<VulnerableElement> getVulElements(Multimap<Vulnerability<E>, Trace<E>> vulToTraces, Vulnerability<E> vul) {
        Set<VulnerableElement> result = new HashSet<>();
        List<Trace<E>> traces = getTruncatedTraces(vulToTraces, vul);
        for (Trace<E> trace : traces) {
            // The trace's final node names the vulnerable element, and each element carries
            // exactly one trace.
            E node = trace.last();
            VulnerabilityTrace vulTrace = new VulnerabilityTrace();
            vulTrace.setCodeInvocations(getCodeInvocations(trace));
            Set<VulnerabilityTrace> vulTraces = Collections.singleton(vulTrace);
            VulnerableElement vulnerableElement = new VulnerableElement(node.getFullyQualifiedName(), vulTraces);
            result.add(vulnerableElement);
        }
        return result;
    }

    private List<Trace<E>> getTruncatedTraces(Multimap<Vulnerability<E>, Trace<E>> vulToTraces, Vulnerability<E> vul) {
        // Copying the multimap's values into a list gives a stable order for the cut below.
        List<Trace<E>> traces = new LinkedList<>(vulToTraces.get(vul));
        // For example, 14 traces keep only the first ten in the multimap's iteration order.
        if (traces.size() > 10) {
            return traces.subList(0, 10);
        }
        return traces;
    }

    private List<CodeInvocation> getCodeInvocations(Trace<E> trace) {
        List<CodeInvocation> result = new LinkedList<>();
        int orderIndex = 0;
        // orderIndex counts from 0 along the trace, in forward order.
        for (E node : trace.getTrace()) {
            result.add(new CodeInvocation(InvocationType.EXTENSION, node.getFullyQualifiedName(), -1,
                    node.getFullyQualifiedName(), orderIndex)
            );
            orderIndex++;
        }
        // An empty trace would make get(0) throw, so each trace must hold at least one node.
        result.get(0).setInvocationType(InvocationType.APPLICATION); // mark the first invocation as the application
        // For example, the trace A to B to C yields C with index 2, then B with 1, then A with 0
        // marked APPLICATION. The list runs from the vulnerable node back to the application,
        // while the indices keep the forward order.
        Collections.reverse(result);
        return result;
    }

    public abstract String getMatchValue(Dependency dependency);
}
