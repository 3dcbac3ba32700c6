package io.mend.analysis.ar.nodes.type;

/**
 * Class that delegates all functions of an encapsulated ArType
 */
public interface ArTypeWrapper extends ArType
{
}
