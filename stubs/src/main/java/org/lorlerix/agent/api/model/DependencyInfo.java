// Stand-in for the agent library's dependency model (org.lorlerix.agent.api.model), which is not in the tree.
package org.lorlerix.agent.api.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One dependency found by the scan, with its children. Only strings and model types are held (no
 * File or Path), so Gson can copy it on JDK 17. Equality leaves out the children and the analysis
 * result: nodes sit in visited sets while their children are replaced, and linked trees may hold
 * cycles.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DependencyInfo {
    private String groupId;
    private String artifactId;
    private String version;
    private String sha1;
    private String additionalSha1;
    private String type;
    private String scope;
    private boolean optional;
    private Boolean isModule = false;
    private String systemPath;
    private String dependencyFile;
    private DependencyType dependencyType;

    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<DependencyInfo> children = new ArrayList<>();

    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    /**
     * The children are copied into a new list, so they stay a mutable List whatever is passed.
     */
    public void setChildren(Collection<DependencyInfo> children) {
        this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
