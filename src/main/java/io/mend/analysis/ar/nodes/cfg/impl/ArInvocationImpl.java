/*
 * Base for invocation nodes that may have an identifier holding the call's result. Setting that
 * identifier makes this node its parent. The inherited read sets leave out the result's name,
 * because the result is written here rather than read.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;

import java.util.Set;

public abstract class ArInvocationImpl extends ArCfgNodeImpl implements ArInvocation
{
    protected ArIdentifier identifierForResultOrNull;

    @Override
    public ArIdentifier getIdentifierForResultOrNull()
    {
        return identifierForResultOrNull;
    }

    @Override
    public void setIdentifierForResult(ArIdentifier identifierForResult)
    {
        this.identifierForResultOrNull = identifierForResult;
        // The argument must be non-null, since its parent is set right after the field is
        // assigned.
        identifierForResult.setParent(this);
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data)
    {
        return visitor.visit(this, data);
    }

    /**
     * Consider the identifier for result
     */
    @Override
    public Set<String> getReadIdentifiersOrMemberNames(final boolean onlyIdentifiers)
    {
        var result = super.getReadIdentifiersOrMemberNames(onlyIdentifiers);
        if (null != identifierForResultOrNull) {
            // For example, if the superclass reports {a, r} and the result identifier is r, {a} is
            // returned.
            result.remove(identifierForResultOrNull.getName());
        }
        return result;
    }

    /**
     * Consider the identifier for result
     */
    @Override
    public Set<DataInstance> getReadDataInstances(boolean alsoTemp)
    {
        var result = super.getReadDataInstances(alsoTemp);
        if (null != identifierForResultOrNull) {
            // This matches by name alone, so every data instance with the result's name is dropped
            // whatever its other properties are.
            result.removeIf(dataInstance -> identifierForResultOrNull.getName().equals(dataInstance.getName()));
        }
        return result;
    }
}
