/*
 * Class node in the AR tree: besides what ArTypeImpl holds, it keeps the superclass expressions
 * and an abstract flag. When the language has a super keyword, the constructor adds that name to
 * the class scope, and initialize inserts one super = expression assignment per superclass
 * expression after the entry node before the base initialization runs. A later pass can record
 * statically resolved superclasses, and constructors are found among the directly contained
 * methods.
 */
package io.mend.analysis.ar.nodes.type.impl;

import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArClassProxy;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * ArClass is an implementation of a class node.
 */
@SuppressWarnings("unused")
public class ArClassImpl extends ArTypeImpl implements ArClass {

    private static final long serialVersionUID = -1134998560355024530L;
    /**
     * Set only by setStaticallyResolvedSuperclasses, even when it receives null; being transient,
     * it reads false again after Java deserialization.
     */
    @Getter
    private transient boolean staticSuperclassResolutionWasAttempted;
    /**
     * Null either before any resolution or when resolution gave no list; the flag above tells the
     * two cases apart.
     */
    private transient List<ArType> staticallyResolvedSuperclassesOrNull;
    /**
     * Written and read by Gson under the key superclass_expressions.
     */
    @SerializedName("superclass_expressions")
    private List<ArNode> superclassExpressions;
    
    private final boolean isAbstract;
    
    public ArClassImpl(boolean isAbstract, Language language) {
    	superclassExpressions = Lists.newArrayList();
        String superKeyword = language.getSuperKeywordOrNull();
		if (superKeyword != null) {
        	addNameToScope(superKeyword);
        }
        this.isAbstract = isAbstract;
    }
    
    public ArClassImpl(boolean isAbstract, ArRange arRange, Language language) {
    	this(isAbstract, language);
    	setArRange(arRange);
    }

    @Override
    public boolean isAbstract() {
    	return isAbstract;
    }
    
	@Override
	public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
		return visitor.visit(this, data);
	}

	@Override
	public void initialize(Language language) {
		// Super assignments are added first so they are already in the flow when the base
		// initialization runs.
		addSuperAssignments(language);
		super.initialize(language);
	}
	
	private void addSuperAssignments(Language language) {
		String superKeyword = language.getSuperKeywordOrNull();
		if (superKeyword == null) {
			return;
		}
		// Each superclass expression gets its own assignment to the same super name, so a class
		// with two superclass expressions gets two assignments.
		superclassExpressions.forEach(scExp -> {
			ArAssignment superAssignment = new ArAssignmentImpl(new ArIdentifierImpl(superKeyword, getArRange()), scExp);
			ArUtils.insertArStatementAfterPivot(superAssignment, this, getEntryNode());
		});
	}

    @Override
	public boolean isCallable() {
		return true;
	}

	@Override
	public Set<ArMethod> getConstructors() {
		// Only directly contained ArMethodImpl types flagged as constructors count; a class with
		// none returns an empty set.
		return super.getDirectlyContainedArTypes().stream()
				.filter(t -> t instanceof ArMethodImpl aMethod && aMethod.isConstructor())
				.map(ArMethodImpl.class::cast).collect(Collectors.toSet());
	}

	@Override
	public List<ArNode> getChildren() {
		// Superclass expressions follow the base children, so a walk over the children also
		// reaches them.
		ArrayList<ArNode> result = Lists.newArrayList(super.getChildren());
		if (superclassExpressions != null)
			result.addAll(superclassExpressions);
		return result;
	}
	
	@Override
	public boolean wasStaticSuperclassResolutionAttempted() {
		return staticSuperclassResolutionWasAttempted;
	}

	@Override
	public List<ArType> getStaticallyResolvedSuperclassesOrNull() {
		return staticallyResolvedSuperclassesOrNull;
	}

	@Override
	public void setStaticallyResolvedSuperclasses(List<ArType> staticallyResolvedSuperclassesOrNull) {
		// The flag is set even for null, marking resolution as tried but unresolved; a non-null
		// list is stored as an unmodifiable copy, which rejects null elements.
		staticSuperclassResolutionWasAttempted = true;
		this.staticallyResolvedSuperclassesOrNull = null == staticallyResolvedSuperclassesOrNull
				? null
				: List.copyOf(staticallyResolvedSuperclassesOrNull);
	}
	
	@Override
	public List<ArNode> getSuperClassExpressions() {
		// Returns a fresh copy, so callers cannot change the stored list.
		List<ArNode> result = new LinkedList<>();
		if (superclassExpressions != null)
			result.addAll(superclassExpressions);
		return result;
	}
	
	@Override
	public void addSuperclassExpression(ArNode superExpr) {
		// Null is accepted and stored; the type check runs only when assertions are enabled.
		assert superExpr == null || superExpr instanceof ArNodeImpl;
		superclassExpressions.add(superExpr);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("ArClass{"
				+ "name=" + getName()
				+ ", parent='" + getContainingType() + "'}")
				.toString();
	}

	@Override
	public ArNodeProxy createProxy() {
		return new ArClassProxy(this);
	}
}
