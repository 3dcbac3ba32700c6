/*
 * Exposes a method node through the ArMethod interface by delegating its getters and setters to
 * the wrapped ArMethodImpl that the superclass holds. Each getter casts getArNodeImpl() to
 * ArMethodImpl and reads from it. Each setter writes to that impl and then calls
 * ArFileCache.update with the impl's file, so the cache is told in the same call. List-valued
 * getters hand back unmodifiable copies. The invoker-helper flag is not stored; it is derived from
 * the invoked hash.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.utils.cache.ArFileCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * @see ArMethod
 */
public class ArMethodProxy extends ArTypeProxy implements ArMethod {
	
	private static final long serialVersionUID = -8125840803938637036L;

	/**
	 * Accepts only an ArMethodImpl, which is what the casts in every method below rely on.
	 * Subclasses pass their own impl subtype up through here.
	 */
	public ArMethodProxy(final ArMethodImpl impl) {
		super(impl);
	}
	
	/**
	 * @see ArMethod#accept(ArVisitor, Object)
	 */
	@Override
	public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
		// The visit overload is chosen from the static type ArMethodProxy, so subclasses override
		// accept to reach their own overload.
		return visitor.visit(this, data);
	}

	/**
	 * @see ArMethod#setTypeSignature(List)
	 */
	@Override
	public void setTypeSignature(final List<Set<String>> typeSignature) {
		// The write goes to the impl first, and only then is the impl's file handed to
		// ArFileCache.update, so the cache sees the new signature. Every setter in this class
		// follows the same two steps.
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		node.setTypeSignature(typeSignature);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#getTypeSignatureOrNull()
	 */
	@Override
	public List<Set<String>> getTypeSignatureOrNull() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();

		final List<Set<String>> response = node.getTypeSignatureOrNull();
		// A missing signature is reported as null, not as an empty list. An empty impl list yields
		// an empty unmodifiable list instead.
		if ( null == response ) return null;

		// Copies both levels: each inner set through Set.copyOf and the outer list through
		// List.copyOf, so callers cannot change the impl's signature through the result. For
		// example, [[a,b],[c]] comes back as an unmodifiable list of two unmodifiable sets.
		// Set.copyOf drops duplicates and does not keep element order. Like List.copyOf, it throws
		// NullPointerException on null, so a null inner set or a null string fails here.
		final List<Set<String>> result = new ArrayList<>();
		response.forEach(set -> result.add(Set.copyOf(set)));
		return List.copyOf(result);
	}

	/**
	 * @see ArMethod#getParameters()
	 */
	@Override
	public List<String> getParameters() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		// List.copyOf returns an unmodifiable snapshot. It throws NullPointerException if the
		// impl's list or any parameter name in it is null.
		return List.copyOf(node.getParameters());
	}

	@Override
	public List<String> getParametersWithXArgs() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		// Same snapshot and null rule as getParameters, applied to the impl's
		// getParametersWithXArgs list.
		return List.copyOf(node.getParametersWithXArgs());
	}

	/**
	 * @see ArMethod#isClassMethod()
	 */
	@Override
	public boolean isClassMethod() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		return node.isClassMethod();
	}
	
	/**
	 * @see ArMethod#getVarargsOrNull()
	 */
	@Override
	public String getVarargsOrNull() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		return node.getVarargsOrNull();
	}

	/**
	 * @see ArMethod#setVarargs(String)
	 */
	@Override
	public void setVarargs(final String varargs) {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		node.setVarargs(varargs);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}
	
	/**
	 * @see ArMethod#getKwargsOrNull()
	 */
	@Override
	public String getKwargsOrNull() {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		return node.getKwargsOrNull();
	}

	/**
	 * @see ArMethod#setKwargs(String)
	 */
	@Override
	public void setKwargs(final String kwargs) {
		final ArMethodImpl node = (ArMethodImpl) this.getArNodeImpl();
		node.setKwargs(kwargs);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#isInstanceMethod()
	 */
	@Override
	public boolean isInstanceMethod() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isInstanceMethod();
	}

	/**
	 * @see ArMethod#isConstructor()
	 */
	@Override
	public boolean isConstructor() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isConstructor();
	}
	
	/**
	 * @see ArMethod#isGetter()
	 */
	@Override
	public boolean isGetter() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isGetter();
	}
	
	/**
	 * @see ArMethod#isSetter() 
	 */
	@Override
	public boolean isSetter() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isSetter();
	}

	/**
	 * @see ArMethod#isInvokerHelper()
	 */
	@Override
	public boolean isInvokerHelper() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		// A method counts as an invoker helper exactly when its invoked hash is non-null. So
		// setInvokedHashOrNull("h") makes this true, and setInvokedHashOrNull(null) makes it
		// false.
		return null != node.getInvokedHashOrNull();
	}

	/**
	 * @see ArMethod#getInvokedHashOrNull()
	 */
	@Override
	public String getInvokedHashOrNull() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.getInvokedHashOrNull();
	}

	/**
	 * @see ArMethod#setConstructor(boolean)
	 */
	@Override
	public void setConstructor(final boolean constructor) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setConstructor(constructor);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#setGetter(boolean)
	 */
	@Override
	public void setGetter(final boolean getter) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setGetter(getter);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#setSetter(boolean)
	 */
	@Override
	public void setSetter(final boolean setter) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setSetter(setter);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#setInvokedHashOrNull(String)
	 */
	@Override
	public void setInvokedHashOrNull(final String invokedHash) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setInvokedHashOrNull(invokedHash);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#setAnonymousObjectMember(boolean)
	 */
	@Override
	public void setAnonymousObjectMember(final boolean anonymousObjectMember) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setAnonymousObjectMember(anonymousObjectMember);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}

	/**
	 * @see ArMethod#isAnonymousObjectMember()
	 */
	@Override
	public boolean isAnonymousObjectMember() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isAnonymousObjectMember();
	}

	/**
	 * @see ArMethod#isAnonymousFunction()
	 */
	@Override
	public boolean isAnonymousFunction() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.isAnonymousFunction();
	}
	
	/**
	 * @see ArMethod#getOptionalParamNames()
	 */
	@Override
	public Set<String> getOptionalParamNames() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		// Unlike the list getters, the set comes straight from the impl, with no copy made here.
		return node.getOptionalParamNames();
	}
	
	/**
	 * @see ArMethod#setOptionalParamNamesOrNull(Collection) 
	 */
	@Override
	public void setOptionalParamNamesOrNull(final Collection<String> optionalParamNames) {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		node.setOptionalParamNamesOrNull(optionalParamNames);
		ArFileCache.getInstance().update(node.getArFileOrNull());
	}
	
	/**
	 * @see io.mend.analysis.ar.nodes.type.ArMethod#
	 *      getContainingMethodNames()
	 */
	@Override
	public Set<String> getContainingMethodNames() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.getContainingMethodNames();
	}

	/**
	 * @see io.mend.analysis.ar.nodes.type.ArMethod#
	 *      getContainingClassNames()
	 */
	@Override
	public Set<String> getContainingClassNames() {
		final ArMethodImpl node = (ArMethodImpl)this.getArNodeImpl();
		return node.getContainingClassNames();
	}
}
