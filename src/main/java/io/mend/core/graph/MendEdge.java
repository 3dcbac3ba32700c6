/*
 * Mutable Lombok bean wrapping a JGraphT DefaultEdge; each instance creates its own.
 */
package io.mend.core.graph;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jgrapht.graph.DefaultEdge;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class MendEdge {
    private DefaultEdge edge = new DefaultEdge();
}
