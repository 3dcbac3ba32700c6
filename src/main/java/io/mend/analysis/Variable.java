package io.mend.analysis;

import io.mend.analysis.ar.nodes.type.ArType;

import java.io.Serializable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Represents an internal-to-analysis reference to an entity, such as a local variable, or a namespace-qualified
 * identifier such as class properties or static variables.
 * <p>
 * Qualified entities are specified by means of {@link #scope()}, for example, class name or namespace
 * artifact.
 */
@RequiredArgsConstructor
@Getter
public class Variable implements Serializable {
    private static final long serialVersionUID = 2030882567389950753L;

    /**
     * The scope qualifies the name, for example a class for a property; an unqualified local may
     * hold no scope here.
     */
    private final ArType scope;

    private final String variableName;

    /**
     * Record-style accessors next to the Lombok getters; both return the same field.
     */
    public String variableName() { return this.variableName; }

    public ArType scope() { return this.scope; }
}
