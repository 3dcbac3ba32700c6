/*
 * A member access node, made of an object node and a member name. An optional extended member name
 * takes precedence over the plain member in getExtendedMemberOrMember. The node also holds an
 * optional symbol-table kind, which cannot be set back to null. The object is the only child and
 * can be replaced, or set to null, through setObject.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.proxy.ArMemberExpressionProxy;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;

import java.util.List;
import java.util.Objects;

import lombok.Getter;

public class ArMemberExpressionImpl extends ArCfgNodeImpl implements ArMemberExpression
{
    private static final long serialVersionUID = 8620630076362885272L;

    @Getter
    private ArNode object;

    @Getter
    private final String member;

    /**
     * see ArMemberExpression#setExtendedMember
     */
    @Getter
    private String extendedMember;

    /**
     * Null until setSymtabKind is called, and that setter rejects null.
     */
    private SymtabKind symtabKindOrNull;

    /**
     * This form copies its range from the object, so the object must be non-null here. The other
     * constructor takes an explicit range and does not read the object.
     */
    public ArMemberExpressionImpl(final ArNode object, final String member)
    {
        this.object = object;
        // A null member throws NullPointerException before StringCanonifier is called.
        this.member = StringCanonifier.get(Objects.requireNonNull(member));
        setArRange(object.getArRange());
    }

    public ArMemberExpressionImpl(final ArNode object, final String member, final ArRange arRange)
    {
        this.object = object;
        this.member = StringCanonifier.get(Objects.requireNonNull(member));
        setArRange(arRange);
    }

    @Override
    public SymtabKind getSymtabKindOrNull()
    {
        return this.symtabKindOrNull;
    }

    @Override
    public void setSymtabKind(SymtabKind kind)
    {
        this.symtabKindOrNull = Objects.requireNonNull(kind);
    }

    @Override
    public void setObject(final ArNode object)
    {
        // This check runs only when assertions are enabled; otherwise any ArNode is accepted.
        assert (object == null) || (object instanceof ArNodeImpl);

        this.object = object;
    }

    @Override
    public void setExtendedMember(final String extendedMember)
    {
        this.extendedMember = extendedMember;
    }

    @Override
    public String getExtendedMemberOrMember()
    {
        // For example, with member "x" this returns "x" until setExtendedMember("y") is called,
        // and "y" after that. Passing null restores "x".
        return null != extendedMember ? extendedMember : member;
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data)
    {
        return visitor.visit(this, data);
    }

    @Override
    public List<ArNode> getChildren()
    {
        // List.of throws on null, so an empty list is returned while object is null, which
        // setObject allows.
        return (object == null) ? List.of() : List.of(object);
    }

    @Override
    public ArNodeProxy createProxy()
    {
        return new ArMemberExpressionProxy(this);
    }
}
