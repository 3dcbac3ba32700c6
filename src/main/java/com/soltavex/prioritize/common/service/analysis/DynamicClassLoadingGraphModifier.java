/*
 * Adds DYNAMIC_LOAD edges to a class reference graph for classes that may be created without a
 * direct reference, through dependency injection or reflection. Both public entry points run the
 * same steps. First they index superclass to subclasses from SUPERCLASS edges and find the classes
 * that reference an indicator node. Then they keep those classes' edges to non-system types that
 * are not their ancestors and whose concrete subclasses they do not already reference. Finally
 * they link each such source to every transitive subclass of the target. The graph is read and
 * changed in place and the hierarchy is rebuilt per call, so edges added by one call are seen by
 * the next.
 */
package com.soltavex.prioritize.common.service.analysis;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.soltavex.analysis.reachability.GraphModifier;
import com.soltavex.analysis.reachability.graph.Edge;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.java.JavaEdgeAttribute;
import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicClassLoadingGraphModifier implements GraphModifier<ClassElement> {

    private static final Logger logger = LoggerFactory.getLogger(DynamicClassLoadingGraphModifier.class);

    /**
     * These are matched by equality against graph nodes, so a class with an edge to any of these
     * annotation types counts as an injection user.
     */
    private static final Set<ClassElement> dependencyInjectionIndicators =
            Sets.newHashSet(
                new ClassElement("org.springframework.beans.factory.annotation.Autowired"),
                new ClassElement("com.google.inject.Inject"),
                new ClassElement("javax.inject.Inject"),
                new ClassElement("jakarta.inject.Inject"));

    /**
     * A class listed here is dropped from the users set even when it references an indicator, so
     * its outgoing edges never trigger subclass expansion.
     */
    private static final Set<ClassElement> dynamicLoadersExclusions = Sets.newHashSet(
            new ClassElement("org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor")
    );

    @Override
    public void dependencyInjection(Graph<ClassElement> graph) {
        ClassHierarchy classHierarchy = buildClassHierarchy(graph);
        Collection<ClassElement> classesUsingDynamicLoading = getClassesUsingDynamicLoading(graph, dependencyInjectionIndicators);
        Set<Edge<ClassElement>> dynamicallyLoaded = getPotentiallyDynamicLoadEdges(graph, classesUsingDynamicLoading, classHierarchy);
        extendGraphWithDynamicLoadEdges(graph, classHierarchy, dynamicallyLoaded);
    }

    @Override
    public void reflection(Graph<ClassElement> graph) {
        // Unlike dependencyInjection, the indicators come from the graph itself: every node whose
        // ref_loader attribute is true.
        ClassHierarchy classHierarchy = buildClassHierarchy(graph);
        Collection<ClassElement> reflectionLoaders = getReflectionLoaders(graph);
        Collection<ClassElement> classesUsingDynamicLoading = getClassesUsingDynamicLoading(graph, reflectionLoaders);
        Set<Edge<ClassElement>> dynamicallyLoaded = getPotentiallyDynamicLoadEdges(graph, classesUsingDynamicLoading, classHierarchy);
        extendGraphWithDynamicLoadEdges(graph, classHierarchy, dynamicallyLoaded);
    }

    private Collection<ClassElement> computeDynamicLoadIndicators(Graph<ClassElement> graph) {
        // There are two dynamic class loading indicators: dependency injected classes and classes used explicitly
        // for reflection
        Set<ClassElement> dynamicLoadIndicators = new HashSet<>();
        // The union goes into a new set, so the static indicator set is left unchanged.
        dynamicLoadIndicators.addAll(dependencyInjectionIndicators);
        dynamicLoadIndicators.addAll(getReflectionLoaders(graph));

        return dynamicLoadIndicators;
    }

    private Collection<ClassElement> getReflectionLoaders(Graph<ClassElement> graph) {
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing (null)
        // attribute or any other value leaves the node out.
        return graph.getNodes().stream()
                    .filter(node -> Boolean.parseBoolean(node.getAttribute("ref_loader")))
                    .collect(Collectors.toSet());
    }

    private void extendGraphWithDynamicLoadEdges(Graph<ClassElement> graph,
                                                 ClassHierarchy classHierarchy,
                                                 Set<Edge<ClassElement>> dynamicLoadEdges) {
        logger.debug("Adding dynamic class load edges to graph");
        // An AtomicInteger is used because the lambda cannot reassign a local counter. It counts
        // one addEdge call per (source, subclass) pair: an edge S->A where A has subclasses B and
        // C (C extending B) adds S->B and S->C and counts 2.
        AtomicInteger edgeCounter = new AtomicInteger();
        dynamicLoadEdges.forEach(edge -> {
            ClassElement sourceClass = edge.getSource();
            ClassElement superclass = edge.getTarget();
            // Only transitive subclasses are returned, so the superclass itself gets no new edge;
            // the original S->A edge already covers it.
            Set<ClassElement> subclasses = classHierarchy.getAllSubClasses(superclass);
            for (ClassElement subclass : subclasses) {
                graph.addEdge(sourceClass, subclass, JavaEdgeAttribute.DYNAMIC_LOAD);
                edgeCounter.getAndIncrement();
            }
        });
        logger.debug("Added {} edges", edgeCounter);
    }

    public ClassHierarchy buildClassHierarchy(Graph<ClassElement> graph) {
        logger.debug("Building class hierarchy");
        ClassHierarchy classHierarchy = new ClassHierarchy();
        graph.getEdgesStream().forEach(edge -> {
            // hasAttribute is checked first, so edges without an attribute are skipped before
            // getAttribute is compared.
            if (edge.hasAttribute() && edge.getAttribute().equals(JavaEdgeAttribute.SUPERCLASS)) {
                // SUPERCLASS edges point from subclass to superclass, so the index is keyed by the
                // edge target: an edge B->A records B under A.
                classHierarchy.addSubClass(edge.getTarget(), edge.getSource());
            }
        });
        return classHierarchy;
    }

    private Collection<ClassElement> getClassesUsingDynamicLoading(Graph<ClassElement> graph,
                                                                   Collection<ClassElement> dynamicLoadIndicators) {
        logger.debug("Looking for classes that use dynamic loading");
        // The incoming neighbours of an indicator are the classes with an edge to it; collecting
        // into a set merges a class that references several indicators.
        return dynamicLoadIndicators
                .stream()
                .map(graph::getIncomingNeighbors)
                .flatMap(Collection::stream)
                .filter(dynamicLoadUser -> !dynamicLoadersExclusions.contains(dynamicLoadUser))
                .collect(Collectors.toSet());
    }

    private Set<Edge<ClassElement>> getPotentiallyDynamicLoadEdges(Graph<ClassElement> graph,
                                                                   Collection<ClassElement> classesUsingDynamicLoading,
                                                                   ClassHierarchy classHierarchy) {
        logger.debug("Looking for classes that are being loaded dynamically");
        Set<Edge<ClassElement>> dynamicLoadEdges = new HashSet<>();
        // Every edge type is examined, so a user's SUPERCLASS edge to its own parent is also a
        // candidate until targetIsSuperclass removes it.
        graph.getEdgesStream().forEach(edge -> {
            ClassElement sourceClass = edge.getSource();
            ClassElement targetClass = edge.getTarget();
            // The cheap set and package checks run before the two hierarchy walks, each of which
            // computes a transitive subclass set of the target. For example, a user S with an edge
            // to an application type A is kept when A is not an ancestor of S and S references no
            // concrete subclass of A.
            if (classesUsingDynamicLoading.contains(sourceClass)
                    && isRelevantSuperclass(targetClass)
                    && !targetIsSuperclass(targetClass, sourceClass, classHierarchy)
                    && !sourceClassAlreadyUsesConcreteSubclass(sourceClass, targetClass, classHierarchy, graph)) {
                dynamicLoadEdges.add(edge);
            }
        });
        return dynamicLoadEdges;
    }

    /**
     * Checks whether the source class already references a concrete subclass of {@code parentClass}.
     * <br>
     * In that case the full subclass hierarchy is not needed for dynamic class load edge addition.
     *
     * @param sourceClass      class that uses dynamic loading
     * @param parentClass      class referenced by {@code sourceClass}
     * @param classInheritance inheritance data structure
     * @param graph            graph of class references
     * @return {@code true} if {@code sourceClass} references a concrete subclass of {@code parentClass}
     */
    private boolean sourceClassAlreadyUsesConcreteSubclass(ClassElement sourceClass,
                                                           ClassElement parentClass,
                                                           ClassHierarchy classInheritance,
                                                           Graph<ClassElement> graph) {
        // The loop walks all transitive subclasses, not just direct ones. A referenced subclass
        // whose concrete attribute is not "true" does not count, so expansion still happens.
        Set<ClassElement> subclasses = classInheritance.getAllSubClasses(parentClass);
        for (ClassElement subclass : subclasses) {
            if (isConcrete(subclass)) {
                Collection<ClassElement> classesFollowedDynamicLoad = graph.getIncomingNeighbors(subclass);
                if (classesFollowedDynamicLoad.contains(sourceClass)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isConcrete(ClassElement node) {
        // This follows the same parsing rule as ref_loader: only a "true" value, in any letter
        // case, marks a class concrete.
        return Boolean.parseBoolean(node.getAttribute("concrete"));
    }

    /**
     * Is {@code targetClass} a super class of {@code sourceClass}
     *
     * @param targetClass    possible super class
     * @param sourceClass    possible sub class
     * @param classHierarchy hierarchy of classes
     * @return {@code true} if {@code sourceClass} is a sub class of {@code targetClass}
     */
    private boolean targetIsSuperclass(ClassElement targetClass, ClassElement sourceClass, ClassHierarchy classHierarchy) {
        // The transitive set is used, so any ancestor counts, not only the direct parent; with C
        // extends B extends A, an edge C->A is excluded.
        return classHierarchy.getAllSubClasses(targetClass).contains(sourceClass);
    }

    private boolean isRelevantSuperclass(ClassElement maybeDynamicallyLoadedClass) {
        String packageName = maybeDynamicallyLoadedClass.getPackageName();
        // Each prefix gets a trailing dot so that it matches whole package segments: a prefix p
        // excludes packages p.x but not px.y.
        return ValidationUtils.JAVA_SYSTEM_PACKAGE_PREFIXES.stream()
                                                            .map(DynamicClassLoadingGraphModifier::addDot)
                                                            .noneMatch(packageName::startsWith);
    }

    private static String addDot(String packagePrefix) {
        return packagePrefix + ".";
    }

    public static class ClassHierarchy {

        /**
         * Holds direct links only, from superclass to subclass; HashMultimap stores each pair
         * once, so repeated SUPERCLASS edges add nothing.
         */
        private final Multimap<ClassElement, ClassElement> classToSubClasses = HashMultimap.create();

        void addSubClass(ClassElement superclass, ClassElement subclass) {
            classToSubClasses.put(superclass, subclass);
        }

        /**
         * Walks the direct-subclass index breadth first, and the result set also serves as the
         * visited set, so shared or cyclic links end the walk. For example, A->{B} and B->{C, D}
         * returns {B, C, D}; A itself is absent unless a cycle leads back to it. An unknown
         * superclass yields an empty set, since Multimap.get returns an empty collection.
         */
        public Set<ClassElement> getAllSubClasses(ClassElement superClass) {
            Set<ClassElement> result = new HashSet<>();

            Queue<ClassElement> worklist = new LinkedList<>(classToSubClasses.get(superClass));
            while (!worklist.isEmpty()) {
                ClassElement classElement = worklist.poll();
                if (!result.contains(classElement)) {
                    result.add(classElement);
                    worklist.addAll(classToSubClasses.get(classElement));
                }
            }
            return result;
        }
    }
}
