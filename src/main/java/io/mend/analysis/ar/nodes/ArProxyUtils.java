/*
 * Converts analysis nodes between their implementation objects and their proxy objects, in both
 * directions, one element or a whole collection at a time. The implToProxy methods call
 * getOrCreateProxy on each element, and the proxyToImpl methods call getArNodeImpl. Every method
 * returns null for a null argument rather than throwing. Every method also asserts the runtime
 * class of its non-null inputs, so those checks run only with assertions enabled; otherwise an
 * element of the wrong kind goes straight to the conversion call. The collection converters build
 * a new container and leave the input container unchanged.
 */
package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArTypeIdentifier;
import io.mend.analysis.ar.nodes.cfg.impl.ArAnnotationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArEntryNodeImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArExitNodeImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArTypeIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.proxy.ArAnnotationProxy;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArClassImpl;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArTypeImpl;
import io.mend.analysis.ar.nodes.type.proxy.ArClassProxy;
import io.mend.analysis.ar.nodes.type.proxy.ArTypeProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Has only static methods; the element type a method is named for decides which Impl or Proxy
 * class its assert expects.
 */
public class ArProxyUtils {

    /**
     * Returns an ArrayList in the input's iteration order with null elements dropped, so [a, null,
     * b] becomes [proxy of a, proxy of b]; the result can be shorter than the input.
     */
    public static Collection<ArNode> implToProxyCollectionOfArNodes(Collection<ArNode> arNodes) {
        if (arNodes == null) {
            return null;
        }
        // Nulls are filtered out before the check because the loop below skips them instead of
        // rejecting them.
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> (x instanceof ArNodeImpl));

        ArrayList<ArNode> result = new ArrayList<>();

        for (ArNode arNode : arNodes) {
            if (null != arNode) {
                result.add((ArNode) arNode.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Picks the result container by size: up to four elements give an immutable Set.of, and five
     * or more give a mutable TreeSet ordered by ArNode's natural ordering. A 3-element input
     * therefore yields an unmodifiable set, while a 6-element input yields a set the caller may
     * add to.
     */
    public static Set<ArNode> implToProxySetOfArNodes(Set<ArNode> arNodes) {
        if (arNodes == null) {
            return null;
        }
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> (x instanceof ArNodeImpl));

        Set<ArNode> result;

        // The fixed-size branches use each element as it is, with no null check, and Set.of
        // rejects duplicates. They therefore expect non-null elements whose proxies are all
        // distinct; only the default branch skips nulls.
        switch (arNodes.size()) {
            case 0:     result = Set.of();
                        break;
            case 1:     result = Set.of((ArNode) arNodes.iterator().next().getOrCreateProxy());
                        break;
            case 2:
                        {
                            // Each branch calls next() exactly as many times as its case number,
                            // which equals size(), so the iterator never runs past the end.
                            Iterator<ArNode> it = arNodes.iterator();
                            result = Set.of(
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy())
                            );
                        }
                        break;
            case 3:
                        {
                            Iterator<ArNode> it = arNodes.iterator();
                            result = Set.of(
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy())
                            );
                        }
                        break;
            case 4:
                        {
                            Iterator<ArNode> it = arNodes.iterator();
                            result = Set.of(
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy()),
                                (ArNode) (it.next().getOrCreateProxy())
                            );
                        }
                        break;
            default:
                        {
                            // TreeSet needs the proxies to be mutually comparable; here equal
                            // proxies merge into one entry instead of throwing.
                            TreeSet<ArNode> s = new TreeSet<>();

                            for (ArNode arNode : arNodes) {
                                if (null != arNode) {
                                    s.add((ArNode) arNode.getOrCreateProxy());
                                }
                            }

                            result = s;
                        }
                        break;
        }

        return result;
    }

    /**
     * Same conversion as implToProxyCollectionOfArNodes, typed as a List: order is kept and nulls
     * are dropped.
     */
    public static List<ArNode> implToProxyListOfArNodes(List<ArNode> arNodes) {
        if (arNodes == null) {
            return null;
        }
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> (
                x instanceof ArNodeImpl));

        ArrayList<ArNode> result = new ArrayList<>();

        for (ArNode arNode : arNodes) {
            if (null != arNode) {
                result.add((ArNode) arNode.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Collects into a HashSet, so the result has no defined order and proxies that are equal under
     * equals merge into one entry.
     */
    public static Set<ArType> implToProxySetOfArTypes(Set<ArType> arTypes) {
        if (arTypes == null) {
            return null;
        }
        assert arTypes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeImpl);

        HashSet<ArType> result = new HashSet<>();

        for (ArType arType : arTypes) {
            if (null != arType) {
                result.add((ArType) arType.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Keeps the input order and drops null methods.
     */
    public static List<ArMethod> implToProxyListOfArMethods(List<ArMethod> arMethods) {
        if (arMethods == null) {
            return null;
        }
        assert arMethods.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArMethodImpl);

        ArrayList<ArMethod> result = new ArrayList<>();

        for (ArMethod arMethod : arMethods) {
            if (null != arMethod) {
                result.add((ArMethod) arMethod.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Unordered HashSet result; null methods are dropped.
     */
    public static Set<ArMethod> implToProxySetOfArMethods(Set<ArMethod> arMethods) {
        if (arMethods == null) {
            return null;
        }
        assert arMethods.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArMethodImpl);

        HashSet<ArMethod> result = new HashSet<>();

        for (ArMethod arMethod : arMethods) {
            if (null != arMethod) {
                result.add((ArMethod) arMethod.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Unordered HashSet result; null classes are dropped.
     */
    public static Set<ArClass> implToProxySetOfArClasses(Set<ArClass> arClasses) {
        if (arClasses == null) {
            return null;
        }
        assert arClasses.stream().filter(Objects::nonNull).allMatch(x -> (x instanceof ArClassImpl));

        HashSet<ArClass> result = new HashSet<>();

        for (ArClass arClass : arClasses) {
            if (null != arClass) {
                result.add((ArClass) arClass.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Unlike the other set converters, this returns a TreeSet, so identifiers come back sorted by
     * their natural ordering and must be mutually comparable.
     */
    public static Set<ArIdentifier> implToProxySetOfArIdentifiers(Set<ArIdentifier> arIdentifiers) {
        if (arIdentifiers == null) {
            return null;
        }
        assert arIdentifiers.stream().filter(Objects::nonNull).allMatch(x -> (
                x instanceof ArIdentifierImpl));

        TreeSet<ArIdentifier> result = new TreeSet<>();

        for (ArIdentifier arIdentifier : arIdentifiers) {
            if (null != arIdentifier) {
                result.add((ArIdentifier) arIdentifier.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Keeps the input order and drops null types.
     */
    public static List<ArType> implToProxyListOfArTypes(List<ArType> arTypes) {
        if (arTypes == null) {
            return null;
        }
        assert arTypes.stream().filter(Objects::nonNull).allMatch(
                x -> (x instanceof ArTypeImpl));

        ArrayList<ArType> result = new ArrayList<>();

        for (ArType arType : arTypes) {
            if (null != arType) {
                result.add((ArType) arType.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Keeps the input order and drops null files.
     */
    public static List<ArFile> implToProxyListOfArFiles(List<ArFile> arFiles) {
        if (arFiles == null) {
            return null;
        }
        assert arFiles.stream().filter(Objects::nonNull).allMatch(
            x -> (x instanceof ArFileImpl)
        );

        ArrayList<ArFile> result = new ArrayList<>();

        for (ArFile arFile : arFiles) {
            if (null != arFile) {
                result.add((ArFile) arFile.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Handles a mixed set: ArNode elements are replaced by their proxies, any other object such as
     * a String is copied in unchanged, and nulls are dropped.
     */
    public static Set<Object> implToProxySetOfObjects(Set<Object> objects) {
        if (objects == null) {
            return null;
        }
        // Allows any non-ArNode object but rejects an ArNode that is not an ArNodeImpl.
        assert objects.stream().filter(Objects::nonNull).allMatch(
            x -> (x instanceof ArNodeImpl || !(x instanceof ArNode))
        );

        HashSet<Object> result = new HashSet<>();

        for (Object object : objects) {
            if (null != object) {
                result.add((object instanceof ArNode arNode)
                        ? (Object) arNode.getOrCreateProxy()
                        : object
                );
            }
        }

        return result;
    }

    /**
     * Keeps the input order and drops null annotations.
     */
    public static List<ArAnnotation> implToProxyListOfArAnnotations(List<ArAnnotation> arAnnotations) {
        if (arAnnotations == null) {
            return null;
        }
        assert arAnnotations.stream().filter(Objects::nonNull).allMatch(
            x -> (x instanceof ArAnnotationImpl)
        );

        ArrayList<ArAnnotation> result = new ArrayList<>();

        for (ArAnnotation arAnnotation : arAnnotations) {
            if (null != arAnnotation) {
                result.add((ArAnnotation) arAnnotation.getOrCreateProxy());
            }
        }

        return result;
    }

    /**
     * Converts keys and values through the single-element overloads into a TreeMap that orders
     * entries by the natural ordering of the key proxies.
     */
    public static TreeMap<ArIdentifier, ArNode> implToProxyOfMapIdentifierToArNode(
            Map<ArIdentifier, ArNode> map) {
        if (map == null) {
            return null;
        }
        assert map.keySet().stream().filter(Objects::nonNull).allMatch(
            x -> (x instanceof ArIdentifierImpl)
        );
        assert map.values().stream().filter(Objects::nonNull).allMatch(
            x -> (x instanceof ArNodeImpl)
        );

        TreeMap<ArIdentifier, ArNode> result = new TreeMap<>();

        // k and v have the static types ArIdentifier and ArNode, which selects
        // implToProxy(ArIdentifier) and implToProxy(ArNode); a null value therefore stays null in
        // the result instead of being dropped.
        map.forEach((k, v) -> result.put(implToProxy(k), implToProxy(v)));

        return result;
    }

    /**
     * The single-element overloads are chosen by the argument's declared type, not its runtime
     * class; this one asserts only ArNodeImpl and casts the proxy to ArNode.
     */
    public static ArNode implToProxy(ArNode arNode) {
        ArNode result = null;

        if (arNode != null) {
            assert arNode instanceof ArNodeImpl;
            result = (ArNode) arNode.getOrCreateProxy();
        }

        return result;
    }

    /**
     * Same pattern as the ArNode overload: null stays null, otherwise the proxy is cast back to
     * the parameter's interface.
     */
    public static ArImport implToProxy(ArImport anImport) {
        ArImport result = null;

        if (anImport != null) {
            assert anImport instanceof ArImportImpl;
            result = (ArImport) anImport.getOrCreateProxy();
        }

        return result;
    }

    public static ArType implToProxy(ArType arType) {
        ArType result = null;

        if (arType != null) {
            assert arType instanceof ArTypeImpl;
            result = (ArType) arType.getOrCreateProxy();
        }

        return result;
    }

    public static ArFile implToProxy(ArFile arFile) {
        ArFile result = null;

        if (arFile != null) {
            assert arFile instanceof ArFileImpl;
            result = (ArFile) arFile.getOrCreateProxy();
        }

        return result;
    }

    public static ArClass implToProxy(ArClass arClass) {
        ArClass result = null;

        if (arClass != null) {
            assert arClass instanceof ArClassImpl;
            result = (ArClass) arClass.getOrCreateProxy();
        }

        return result;
    }

    /**
     * The entry-node and exit-node overloads follow the same pattern with their own Impl assert.
     */
    public static ArEntryNode implToProxy(ArEntryNode entryNode) {
        ArEntryNode result = null;

        if (entryNode != null) {
            assert entryNode instanceof ArEntryNodeImpl;
            result = (ArEntryNode) entryNode.getOrCreateProxy();
        }

        return result;
    }

    public static ArExitNode implToProxy(ArExitNode exitNode) {
        ArExitNode result = null;

        if (exitNode != null) {
            assert exitNode instanceof ArExitNodeImpl;
            result = (ArExitNode) exitNode.getOrCreateProxy();
        }

        return result;
    }

    public static ArTypeIdentifier implToProxy(ArTypeIdentifier typeIdentifier) {
        ArTypeIdentifier result = null;

        if (typeIdentifier != null) {
            assert typeIdentifier instanceof ArTypeIdentifierImpl;
            result = (ArTypeIdentifier) typeIdentifier.getOrCreateProxy();
        }

        return result;
    }

    public static ArIdentifier implToProxy(ArIdentifier identifier) {
        ArIdentifier result = null;

        if (identifier != null) {
            assert identifier instanceof ArIdentifierImpl;
            result = (ArIdentifier) identifier.getOrCreateProxy();
        }

        return result;
    }

    public static ArAssignment implToProxy(ArAssignment arNode) {
        ArAssignment result = null;

        if (arNode != null) {
            assert arNode instanceof ArAssignmentImpl;
            result = (ArAssignment) arNode.getOrCreateProxy();
        }

        return result;
    }

    public static ArExternalType implToProxy(ArExternalType externalType) {
        ArExternalType result = null;

        if (externalType != null) {
            assert externalType instanceof ArExternalTypeImpl;
            result = (ArExternalType) externalType.getOrCreateProxy();
        }

        return result;
    }

    /**
     * Replaces each proxy with its impl, in iteration order. There is no per-element null check,
     * so no element is skipped and the input is expected to hold only proxies.
     */
    public static List<ArNode> proxyToImplListOfArNodes(List<ArNode> arNodes) {
        if (arNodes == null) {
            return null;
        }
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeProxy);

        List<ArNode> result = new ArrayList<>();
        arNodes.forEach(node -> result.add(node.getArNodeImpl()));

        return result;
    }

    /**
     * Accepts any Collection but returns a HashSet, so duplicates collapse and order is lost:
     * three proxies, two of which share an impl, give a two-element set.
     */
    public static Set<ArNode> proxyToImplCollectionOfArNodes(Collection<ArNode> arNodes) {
        if (arNodes == null) {
            return null;
        }
        assert arNodes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArNodeProxy);

        Set<ArNode> result = new HashSet<>();
        arNodes.forEach(node -> result.add(node.getArNodeImpl()));

        return result;
    }

    /**
     * Although this takes a Collection, it returns an ArrayList that keeps iteration order and
     * duplicates; the cast expects each type proxy's impl to be an ArType.
     */
    public static List<ArType> proxyToImplCollectionOfArTypes(Collection<ArType> arTypes) {
        if (arTypes == null) {
            return null;
        }
        assert arTypes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeProxy);

        List<ArType> result = new ArrayList<>();
        arTypes.forEach(type -> {
            assert type instanceof ArTypeProxy;
            result.add((ArType) type.getArNodeImpl());
        });

        return result;
    }

    /**
     * Returns the impl behind a type proxy; null stays null.
     */
    public static ArType proxyToImpl(ArType arType) {
        if (arType == null) {
            return null;
        }
        assert arType instanceof ArTypeProxy;
        return (ArType) arType.getArNodeImpl();
    }

    /**
     * Returns the impl behind any node proxy; null stays null.
     */
    public static ArNode proxyToImpl(ArNode arNode) {
        if (arNode == null) {
            return null;
        }
        assert arNode instanceof ArNodeProxy;
        return arNode.getArNodeImpl();
    }

    /**
     * List version: order and duplicates are kept.
     */
    public static List<ArType> proxyToImplListOfArTypes(List<ArType> arTypes) {
        if (arTypes == null) {
            return null;
        }
        assert arTypes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeProxy);

        List<ArType> result = new ArrayList<>();
        arTypes.forEach(type -> result.add((ArType) type.getArNodeImpl()));

        return result;
    }

    /**
     * Set version: equal impls merge into one entry in a HashSet.
     */
    public static Set<ArType> proxyToImplSetOfArTypes(Set<ArType> arTypes) {
        if (arTypes == null) {
            return null;
        }
        assert arTypes.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArTypeProxy);

        Set<ArType> result = new HashSet<>();
        arTypes.forEach(type -> result.add((ArType) type.getArNodeImpl()));

        return result;
    }

    /**
     * Keeps annotation order; each element's impl is cast to ArAnnotation.
     */
    public static List<ArAnnotation> proxyToImplListOfArAnnotations(List<ArAnnotation> annotations) {
        if (annotations == null) {
            return null;
        }
        assert annotations.stream().filter(Objects::nonNull).allMatch(x -> x instanceof ArAnnotationProxy);

        List<ArAnnotation> result = new ArrayList<>();
        annotations.forEach(annotation -> result.add((ArAnnotation) annotation.getArNodeImpl()));

        return result;
    }

    /**
     * Unordered HashSet of the class impls.
     */
    public static Set<ArClass> proxyToImplSetOfArClasses(Set<ArClass> arClasses) {
        if (arClasses == null) {
            return null;
        }
        assert arClasses.stream().allMatch(x -> x instanceof ArClassProxy);

        Set<ArClass> result = new HashSet<>();
        arClasses.forEach(arClass -> {
            assert arClass instanceof ArClassProxy;
            result.add((ArClass) arClass.getArNodeImpl());
        });

        return result;
    }

}
