// Stand-in for the agent library's reachability result model (org.lorlerix.agent.via.api), which is not in the tree.
package org.lorlerix.agent.via.api;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One step of a trace: the method called, where (line, or -1 when unknown), in which declaring
 * type or file, and its place in the trace.
 */
@EqualsAndHashCode
@ToString
public class CodeInvocation {
    @Getter
    @Setter
    private InvocationType invocationType;
    @Getter
    private String methodName;
    private int lineNumber;
    private String declaringType;
    private int order;

    public CodeInvocation(InvocationType invocationType, String methodName, int lineNumber, String declaringType, int order) {
        this.invocationType = invocationType;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
        this.declaringType = declaringType;
        this.order = order;
    }
}
