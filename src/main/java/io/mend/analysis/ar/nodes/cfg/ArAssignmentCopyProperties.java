/*
 * Assignment subtype that adds no members of its own.
 */
package io.mend.analysis.ar.nodes.cfg;

public interface ArAssignmentCopyProperties extends ArAssignment {
}
