/*
 * Describes a method node. It holds its parameter names with and without extra arguments, optional
 * varargs and kwargs names, and optional parameter names. It also holds an optional per-parameter
 * type signature given as a list of type-name sets, and role flags with matching setters:
 * constructor, getter, setter, invoker helper and anonymous object member. It further reports the
 * names of enclosing methods and classes.
 */
package io.mend.analysis.ar.nodes.type;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/*
 * Datatype representing a Method
 */
public interface ArMethod extends ArType {
	void setTypeSignature(final List<Set<String>> s);
	List<Set<String>> getTypeSignatureOrNull();

	List<String> getParameters();

	List<String> getParametersWithXArgs();

	boolean isClassMethod();

	String getVarargsOrNull();
	void setVarargs(final String v);
	String getKwargsOrNull();
	void setKwargs(final String k);

	Set<String> getOptionalParamNames();
	void setOptionalParamNamesOrNull(Collection<String> optionalParamNames);

	boolean isInstanceMethod();

	boolean isConstructor();
	boolean isGetter();
	boolean isSetter();
	boolean isInvokerHelper();
	String getInvokedHashOrNull();
	void setConstructor(final boolean constructor);
	void setGetter(final boolean getter);
	void setSetter(final boolean setter);
	void setInvokedHashOrNull(final String invokedHash);

	void setAnonymousObjectMember(boolean anonymousObjectMember);
	boolean isAnonymousObjectMember();

	boolean isAnonymousFunction();

	Set<String> getContainingMethodNames();
	Set<String> getContainingClassNames();
}
