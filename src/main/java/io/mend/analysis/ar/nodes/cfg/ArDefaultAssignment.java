package io.mend.analysis.ar.nodes.cfg;

/**
 * Assignment of a function's default parameter value.
 */
public interface ArDefaultAssignment extends ArAssignment {
}
