/*
 * Models a callable node on top of ArTypeImpl. It holds a list of parameter names, optional
 * varargs and kwargs names, canonicalized optional parameter names and an optional per-parameter
 * type signature. getParametersWithXArgs appends kwargs and then varargs to the declared names,
 * and getAllParameters merges that list, turned into DataInstance values, with the parent's
 * parameters. Containing method and class names are gathered by walking getContainingType outward
 * until it returns null.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArMethodProxy;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.StringCanonifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ArMethodImpl extends ArTypeImpl implements ArMethod {

    private static final long serialVersionUID = -6837414210330446271L;

    /**
     * Defaults to an immutable empty list. The two-argument constructor stores the caller's list
     * reference as is, so getParameters returns an unmodifiable view over that same list.
     */
    private List<String> parameters = Collections.emptyList();
    private boolean constructor = false;
    private boolean getter = false;
    private boolean setter = false;
    /**
     * A non-null value is all isInvokerHelper checks. The hash content itself is never read in
     * this class.
     */
    private String invokedHashOrNull = null;

    // Whether this method is a member of an anonymous object
    private boolean anonymousObjectMember = false;

    //For methods with more/less parameters than the one signature
    @Setter(AccessLevel.NONE)
    private String varargsOrNull;
    /**
     * The Lombok setter is suppressed because setKwargs overrides the interface setter. The same
     * holds for varargsOrNull with setVarargs.
     */
    @Setter(AccessLevel.NONE)
    private String kwargsOrNull;

    /**
     * Both accessors are suppressed. Writes go through setOptionalParamNamesOrNull, which
     * canonicalizes, and reads go through getOptionalParamNames, which turns null into an empty
     * set.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<String> optionalParamNamesOrNull;

    /**
     * Stays null until setTypeSignature is called. Once set, it can't be reset to null, because
     * the setter rejects null.
     */
    @Setter(AccessLevel.NONE)
    private List<Set<String>> typeSignatureOrNull;

    public ArMethodImpl() {

    }

    public ArMethodImpl(ArRange arRange) {
        this();
        setArRange(arRange);
    }

    public ArMethodImpl(String name) {
        this();
        setName(name);
    }

    public ArMethodImpl(String name, List<String> parameters) {
        this(name);
        this.parameters = parameters;
    }

    /**
     * The entry node is pinned to the start position and the exit node to the end position, both
     * zero-width. This runs after the range is set so it picks the range up. With a null range,
     * whatever positions the parent already holds are used.
     */
    public ArMethodImpl(String name, List<String> parameters, ArRange arRangeOrNull) {
        this(name, parameters);
        if (null != arRangeOrNull) {
            setArRange(arRangeOrNull);
        }
        getEntryNode().setStartPosition(getStartPosition());
        getEntryNode().setEndPosition(getStartPosition());
        getExitNode().setStartPosition(getEndPosition());
        getExitNode().setEndPosition(getEndPosition());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Collection<DataInstance> getAllParameters() {
        // The parent's parameters are copied into a fresh HashSet before adding, so the parent's
        // collection is left untouched. Equal entries from both sources are kept once.
        Collection<DataInstance> params = new java.util.HashSet<>(super.getAllParameters());
        params.addAll(getParametersWithXArgs().stream().map(DataInstance::mkDataInstance).collect(Collectors.toSet()));
        return params;
    }

    @Override
    public void setTypeSignature(List<Set<String>> typeSignature) {
        // A null argument throws NullPointerException.
        typeSignatureOrNull = Objects.requireNonNull(typeSignature);
    }

    @Override
    public List<Set<String>> getTypeSignatureOrNull() {
        return typeSignatureOrNull;
    }

    @Override
    public boolean isCallable() {
        return true;
    }

    @Override
    public List<String> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    @Override
    public List<String> getParametersWithXArgs() {
        // Example: parameters [a, b], kwargs "kw" and varargs "args" give [a, b, kw, args].
        // Varargs is skipped if the name is already in the list (declared or equal to kwargs).
        // Kwargs is added without such a check.
        List<String> parameters = new ArrayList<>(getParameters());
        if (kwargsOrNull != null) {
            parameters.add(kwargsOrNull);
        }
        if (varargsOrNull != null && !parameters.contains(varargsOrNull)) {
            parameters.add(varargsOrNull);
        }
        return parameters;
    }

    @Override
    public boolean isClassMethod() {
        // Tests the concrete ArClassImpl class. A container that only implements ArClass yields
        // false, which also makes isInstanceMethod false.
        return getContainingType() instanceof ArClassImpl;
    }

    @Override
    public String getVarargsOrNull() {
        return varargsOrNull;
    }

    @Override
    public void setVarargs(String varargs) {
        varargsOrNull = varargs;
    }

    @Override
    public String getKwargsOrNull() {
        return kwargsOrNull;
    }

    @Override
    public void setKwargs(String kwargs) {
        kwargsOrNull = kwargs;
    }

    @Override
    public boolean isInstanceMethod() {
        return isClassMethod() && !isStatic();
    }

    @Override
    public boolean isInvokerHelper() {
        return invokedHashOrNull != null;
    }

    /**
     * Recognizes anonymous functions by their name prefix.
     *
     * @return true if this represents an anonymous function.
     */
    @Override
    public boolean isAnonymousFunction() {
        return getName().startsWith("ANONYMOUS_FUNCTION");
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArMethodProxy(this);
    }

    @Override
    public void setOptionalParamNamesOrNull(Collection<String> optionalParamNamesOrNull) {
        // Null clears the set, and getOptionalParamNames then reports an empty set.
        if (null == optionalParamNamesOrNull) {
            this.optionalParamNamesOrNull = null;
            return;
        }
        // A new set is built, so later changes to the argument collection don't affect this
        // method. Names that become equal after StringCanonifier.get are stored once.
        HashSet<String> result = new HashSet<>();
        for (String optionalParamName : optionalParamNamesOrNull) {
            result.add(StringCanonifier.get(optionalParamName));
        }
        this.optionalParamNamesOrNull = result;
    }

    @Override
    public Set<String> getOptionalParamNames() {
        return null == optionalParamNamesOrNull ? Set.of() : optionalParamNamesOrNull;
    }

    @Override
    public Set<String> getContainingMethodNames() {
        Set<String> result = new HashSet<>();
        // The step outward happens before the check, so this method's own name is never included.
        // Example: f inside method g inside class C gives method names {g} and class names {C}.
        // Containers with null names are skipped.
        ArType curr = this;
        while (curr != null) {
            curr = curr.getContainingType();
            if (curr instanceof ArMethod arMethod && arMethod.getName() != null) {
                result.add(arMethod.getName());
            }
        }
        return result;
    }

    @Override
    public Set<String> getContainingClassNames() {
        Set<String> result = new HashSet<>();
        ArType curr = this;
        while (curr != null) {
            curr = curr.getContainingType();
            if (curr instanceof ArClass arClass && arClass.getName() != null) {
                result.add(arClass.getName());
            }
        }
        return result;
    }
}
