/*
 * Models a method or constructor call in the control-flow graph. It keeps the receiver node, an
 * optional method name, its own copy of the argument nodes, canonicalized named parameters and
 * type arguments, and flags that are set after construction. Every public constructor funnels
 * through the private one, which fixes the constructor-call flag and creates the named-parameter
 * list; those that take a target, name and arguments also store a trimmed copy of the arguments,
 * and two overloads then set the source range. Children are listed as the arguments, then the
 * target, then the inherited result identifier when it exists. Argument lookups match on the name
 * ArUtils derives from each argument node.
 */
package io.mend.analysis.ar.nodes.cfg.impl;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.proxy.ArMethodInvocationProxy;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;

import java.io.Serial;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

public class ArMethodInvocationImpl extends ArInvocationImpl implements ArMethodInvocation {

    @Serial
    private static final long serialVersionUID = 3028562522443739611L;

    /**
     * Gson writes this list under the key named_parameters. The list object is created once and
     * refilled in place by setNamedParameters, never replaced.
     */
    @SerializedName("named_parameters")
    private final List<String> namedParameters;

    @Getter
    private ArNode target;

    @Getter
    private String methodNameOrNull;

    @Getter
    private String extendedMethodNameOrNull;

    @Getter
    private List<ArNode> arguments;
    @Getter
    private final boolean isConstructorInvocation;

    @Getter
    private List<String> typeArgumentsOrNull;

    @Getter
    private boolean isMethodNameInternal;

    /**
     * Starts as true; only setNormalizeLiteralArguments changes it.
     */
    private boolean normalizeLiteralArguments = true;

    /**
     * Leaves the target, method name and arguments unset, so they are null until assigned.
     */
    public ArMethodInvocationImpl() {
        this(false);
    }
    public ArMethodInvocationImpl(ArNode target, String methodNameOrNull, List<ArNode> arguments) {
        this(target, methodNameOrNull, arguments, false);
    }

    public ArMethodInvocationImpl(ArNode target, String methodNameOrNull, List<ArNode> arguments, boolean constructorInvocation, ArRange arRange) {
        this(target, methodNameOrNull, arguments, constructorInvocation);
        setArRange(arRange);
    }

    public ArMethodInvocationImpl(ArNode target, String methodNameOrNull, List<ArNode> arguments, ArRange arRange) {
        this(target, methodNameOrNull, arguments, false);
        setArRange(arRange);
    }

    public ArMethodInvocationImpl(ArNode target, String methodNameOrNull, List<ArNode> arguments,
                                  boolean isConstructorInvocation) {
        this(isConstructorInvocation);
        this.target = target;
        this.methodNameOrNull = methodNameOrNull;
        // Because the list is copied, later changes to the caller's list do not affect this node;
        // a null arguments list throws here.
        var tmpArguments = new ArrayList<>(arguments);
        tmpArguments.trimToSize();
        this.arguments = tmpArguments;
    }

    private ArMethodInvocationImpl(boolean isConstructurInvocation) {
        isConstructorInvocation = isConstructurInvocation;
        this.namedParameters = new LinkedList<>();
    }

    public void setMethodNameIsInternal() {
        this.isMethodNameInternal = true;
    }

    public void setNormalizeLiteralArguments(boolean flag) {
        this.normalizeLiteralArguments = flag;
    }

    @Override
    public boolean getNormalizeLiteralArguments() {
        return this.normalizeLiteralArguments;
    }

    /**
     * Replaces the current contents rather than appending, and each name passes through
     * StringCanonifier.get before it is stored.
     */
    public void setNamedParameters(List<String> namedParameters) {
        this.namedParameters.clear();
        for (String namedParameter : namedParameters) {
            this.namedParameters.add(StringCanonifier.get(namedParameter));
        }
    }

    @Override
    public void setTargetAndMethodNameOrNull(ArIdentifier target, String methodNameOrNull) {
        assert target instanceof ArIdentifierImpl;
        this.target = target;
        this.methodNameOrNull = methodNameOrNull;
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public List<String> getNamedParameters() {
        // Returns a fresh copy, so callers cannot modify the stored list.
        return new ArrayList<>(namedParameters);
    }

    @Override
    public List<ArNode> getChildren() {
        // Arguments come first in their original order, then the target (added even when null),
        // then the result identifier only if one was set; for x.f(a, b) the list is a, b, x.
        var res = Lists.newArrayList(this.arguments);
        res.add(this.target);
        if (null != this.identifierForResultOrNull) {
            res.add(this.identifierForResultOrNull);
        }
        return res;
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArMethodInvocationProxy(this);
    }

    @Override
    public Integer getIndexOfArg(String variableName) {
        // Returns the index of the first argument whose derived name equals variableName, or null
        // when none does; with arguments named a, b, a and variableName a, the result is 0.
        for (var index = 0; index < this.arguments.size(); index++) {
            if (Objects.equals(variableName, ArUtils.getNameOrNull(this.arguments.get(index)))) {
                return index;
            }
        }
        return null;
    }

    @Override
    public List<Integer> getAllIndicesOfArg(String variableName) {
        // Unlike getIndexOfArg, this collects every match, so the same a, b, a arguments give [0,
        // 2], and no match gives an empty list rather than null.
        List<Integer> indices = new ArrayList<>();
        for (var index = 0; index < this.arguments.size(); index++) {
            if (Objects.equals(variableName, ArUtils.getNameOrNull(this.arguments.get(index)))) {
                indices.add(index);
            }
        }

        return indices;
    }

    public void setTypeArguments(List<String> typeArgumentsOrNull) {
        // A null input keeps the field null; otherwise each entry is canonicalized into an
        // unmodifiable list.
        this.typeArgumentsOrNull = typeArgumentsOrNull == null ? null :
                typeArgumentsOrNull.stream().map(StringCanonifier::get).toList();
    }

    public void setExtendedMethodName(String extendedMethodName) {
        this.extendedMethodNameOrNull = extendedMethodName;
    }

    /**
     * Returns the name of the extended method (if it exists), otherwise the name of the method
     *
     * @return the name of the method that was extended or the name of the method if not extended
     */
    @Override
    public String getExtendedMethodNameOrMethodNameOrNull() {
        return this.extendedMethodNameOrNull != null ? this.extendedMethodNameOrNull : this.methodNameOrNull;
    }
}
