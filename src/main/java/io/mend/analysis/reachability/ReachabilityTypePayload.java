/*
 * Pairs a ReachabilityTypeCore with the source positions, name, fqn and id of an analyzed type.
 * fromCore yields a payload holding only the core, with placeholder positions; fromType fills
 * every field from an ArType through Lombok's all-args constructor. All fields except core are
 * @JsonIgnore, so JSON keeps only the core.
 */
package io.mend.analysis.reachability;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.core.parser.mapping.ArPosition;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
@AllArgsConstructor
public class ReachabilityTypePayload {

    private final ReachabilityTypeCore core;
    @JsonIgnore
    private ArPosition startPosition;
    @JsonIgnore
    private ArPosition endPosition;

    @JsonIgnore
    private List<ArPosition> extraStarts;
    @JsonIgnore
    private List<ArPosition> extraEnds;
    
    @JsonIgnore
    private String typeName;
    @JsonIgnore
    private String fqn;
    @JsonIgnore
    private int id;

    /**
     * Placeholders for a core-only payload: both positions at ArPosition.head(), immutable empty
     * lists, id -1 and fqn left null.
     */
    private ReachabilityTypePayload(final ReachabilityTypeCore core) {
        this.core = core;
        this.startPosition = ArPosition.head();
        this.endPosition = ArPosition.head();
        this.extraStarts = List.of();
        this.extraEnds = List.of();
        this.typeName = null;
        this.id = -1;
    }

    public static ReachabilityTypePayload fromCore(final ReachabilityTypeCore core) {
        return new ReachabilityTypePayload(core);
    }

    public static ReachabilityTypePayload fromType(final ArType type, final IProjectContext projectContext) {
        // Arguments must follow the field declaration order, since Lombok's all-args constructor
        // takes the fields in that order.
        return new ReachabilityTypePayload(ReachabilityTypeCore.fromArType(projectContext, type),
                type.getStartPosition(), type.getEndPosition(),
                getExtraStarts(type), getExtraEnds(type),
                type.getName(), type.calcFqn(projectContext), type.getId());
    }

    /**
     * Returns the entry node's start and end position, in that order, as a mutable list.
     */
    private static List<ArPosition> getExtraStarts(final ArType type) {
        final List<ArPosition> extraStarts = new ArrayList<>();
        
        extraStarts.add(type.getEntryNode().getStartPosition());
        extraStarts.add(type.getEntryNode().getEndPosition());
        
        return extraStarts;
    }

    private static List<ArPosition> getExtraEnds(final ArType type) {
        final List<ArPosition> extraEnds = new ArrayList<>();
        
        extraEnds.add(type.getExitNode().getStartPosition());
        extraEnds.add(type.getExitNode().getEndPosition());
        
        // With at least three statements, the start of the second-to-last one is added, e.g. five
        // statements add index 3; a null start is skipped.
        if (type.getStatements().size() >= 3) {
            var lastStatementStart
                    = type.getStatements().get(type.getStatements().size() - 2).getStartPosition();
            if (lastStatementStart != null) {
                extraEnds.add(lastStatementStart);
            }
        }
        return extraEnds;
    }
}
