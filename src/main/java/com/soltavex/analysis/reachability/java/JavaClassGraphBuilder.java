/*
 * Fills a class graph from one dependency's artifact by scanning it with ClassGraph. Each class
 * found becomes a source, and each of its direct class dependencies becomes a target, with the
 * edge tagged SUPERCLASS when the target is its direct superclass or one of its interfaces.
 * Classes in system packages are skipped at both ends. Every node that is kept gets three true or
 * false attributes: external, reflective loader and concrete.
 */
package com.soltavex.analysis.reachability.java;

import com.google.common.collect.Sets;
import com.soltavex.analysis.reachability.GraphBuilder;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.MethodParameterInfo;
import io.github.classgraph.ScanResult;
import io.github.classgraph.TypeSignature;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JavaClassGraphBuilder implements GraphBuilder<ClassElement> {

	@Override
	public void loadInto(Graph<ClassElement> graph, Dependency dependency) throws InterruptedException, IOException {
		// The classpath holds only the artifact's canonical path, so the scan covers that one
		// file; getCanonicalPath may throw IOException.
		final Set<String> classpath = new HashSet<>();
		final File artifact = dependency.getArtifact();
		classpath.add(artifact.getCanonicalPath());
		final ClassGraph classGraph = getClassGraph(classpath);

		// Nodes are added inside the block, so every ClassInfo is used before the scan result is
		// closed.
		try (final ScanResult scanResult = classGraph.scan()) {
			final ClassInfoList allClasses = scanResult.getAllClasses();
			allClasses.forEach(node -> addNode(graph, node));
		}
	}

	/**
	 * Inter-class dependencies feed getClassDependencies, external classes let referenced classes
	 * outside the artifact appear, and method info feeds the loader check.
	 */
	private ClassGraph getClassGraph(Set<String> classpath) {
		return new ClassGraph(). //
				enableInterClassDependencies().
				enableExternalClasses(). //
				enableClassInfo(). //
				enableMethodInfo().
				overrideClasspath(classpath);
	}

	private void addNode(Graph<ClassElement> graph, ClassInfo node) {
		// Extract source info
		final String nodeName = node.getName();
		final ClassElement source = rawVertexToClassElement(nodeName);

		// A system-package class adds no edges, even toward non-system dependencies.
		if (isValidClass(source)) {
			// Reference loaders.
			setAttributes(node, source);
			// Dependencies
			final ClassInfoList neighbors = node.getClassDependencies().directOnly();

			// Extract source reference
			for (ClassInfo neighbor : neighbors) {
				final String neighborName = neighbor.getName();
				final ClassElement target = rawVertexToClassElement(neighborName);

				if (isValidClass(target)) {
					// The fresh target element gets attributes too, so both ends of every edge
					// carry them.
					setAttributes(neighbor, target);
					if (isSuperClass(node, neighbor)) {
						graph.addEdge(source, target, JavaEdgeAttribute.SUPERCLASS);
					} else {
						graph.addEdge(source, target);
					}

				}
			}
		}
	}

	private boolean isValidClass(ClassElement classElement) {
		String packageName = classElement.getPackageName();
		return !ValidationUtils.isJavaSystem(packageName);
	}

	private ClassElement rawVertexToClassElement(final String source) {
		String vertexName = cleanVertexName(source);
		return new ClassElement(vertexName);
	}

	/**
	 * Overridable hook for vertex names; here each name passes through unchanged.
	 */
	protected String cleanVertexName(String vertexName) {
		return vertexName;
	}

	private void setAttributes(ClassInfo node, ClassElement classElement) {
		classElement.setAttribute("ext", String.valueOf(node.isExternalClass()));
		classElement.setAttribute("ref_loader", String.valueOf(isReflectionLoader(node)));
		classElement.setAttribute("concrete", String.valueOf(isConcrete(node)));
	}

	private boolean isConcrete(ClassInfo node) {
		// Interfaces and annotations are not standard classes, so they count as not concrete,
		// along with abstract classes.
		return node.isStandardClass() && !node.isAbstract();
	}

	private boolean isReflectionLoader(ClassInfo node) {
		String springBeanPackage = "org.springframework.beans.factory";

		// Names under this package prefix and inner classes never count as loaders, and both are
		// ruled out before any dependency or method check.
		if (node.getName().startsWith(springBeanPackage)) {
			return false;
		}

		if (node.isInnerClass()) {
			return false;
		}

		// A class qualifies if it refers directly to java.util.ServiceLoader or declares a public
		// method that passes isPublicLoadingMethod.
		return isServiceLoader(node) || isClassLoader(node);
	}

	private boolean isServiceLoader(ClassInfo node) {
		ClassInfoList directDependencies = node.getClassDependencies().directOnly();
		return directDependencies.containsName("java.util.ServiceLoader");
	}

	private boolean isClassLoader(ClassInfo node) {
		return node.getDeclaredMethodInfo().stream().anyMatch(JavaClassGraphBuilder::isPublicLoadingMethod);
	}

	/**
	 * Example: public Object create(String name) passes all three checks, while public Object
	 * get(int i) fails the parameter check.
	 */
	private static boolean isPublicLoadingMethod(MethodInfo methodInfo) {
		return Modifier.isPublic(methodInfo.getModifiers()) &&    //
			returnsObject(methodInfo) &&    //
			containsStringOrClassParam(methodInfo);
	}

	private static boolean containsStringOrClassParam(MethodInfo methodInfo) {
		return Arrays.stream(methodInfo.getParameterInfo())
			.map(MethodParameterInfo::getTypeDescriptor)
			.map(TypeSignature::toString)
			.anyMatch(JavaClassGraphBuilder::isStringOrClass);
	}

	private static boolean isStringOrClass(String typeDescriptor){
		// String must match exactly, but Class is a prefix test, so forms such as
		// java.lang.Class<?> also pass.
		return typeDescriptor.equals("java.lang.String") || typeDescriptor.startsWith("java.lang.Class");
	}

	private static boolean returnsObject(MethodInfo methodInfo) {
		// A prefix test on the return type text, so an Object[] return also passes.
		return methodInfo.getTypeDescriptor().toString().startsWith("java.lang.Object");
	}

	/**
	 * Checks whether the neighbor is a super class of node.
	 * This works as follows:
	 * We first get a list of superclass and super interfaces of the subclass maybeSub.
	 * We add them to a set of ClassInfo (the node class).
	 * We then check if the set contains our maybeSuper.
	 *
	 * @param maybeSub - Relation candidate of having superclass relation to maybeSuper
	 * @param maybeSuper - relation candidate of being the superclass/interface of maybeSub
	 * @return true if maybeSuper is an actual super class of maybeSub, otherwise false
	 */
	private boolean isSuperClass(ClassInfo maybeSub, ClassInfo maybeSuper){
		Set<ClassInfo> superclasses = Sets.newHashSet(maybeSub.getInterfaces());
		// If no superclass is returned, the set gains a null element, which HashSet allows and no
		// real neighbor equals.
		superclasses.add(maybeSub.getSuperclass());
		return superclasses.contains(maybeSuper);
	}

}
