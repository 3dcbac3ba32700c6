/*
 * Builds the body of a synthetic startup method as one straight chain of control-flow nodes
 * running from the method's entry node to its exit node. Callers pass the targets in order to
 * fillInInvocationStatements: a class gets a constructor call whose result is stored in a fresh
 * temporary variable, an instance method is called once on each temporary already recorded for its
 * class, and other targets get a plain synthetic call. Each appended node is linked after the
 * current tail held in last, so the order of the input list is the order of execution.
 */
package io.mend.analysis.utils;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArSyntheticInvocationImpl;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StartupHelperMethodCfgCreator {
    /**
     * Bounds the chain with its entry and exit nodes, supplies the temporary variable names and
     * becomes the parent of every added node.
     */
    private final ArType toBeCreatedStartupMethod;

    /**
     * @see ArStartupHelperMethod#PARAMETER_BOUNDING_METHOD_NAME
     */
    private final Set<String> parameterBoundingMethods = Set.of("__vueUpdateBoundedVariables");

    // new AClass()
    private final Map<ArClass, Set<String>> classToInstanceVarNameMapping = new HashMap<>();
    // last created AR node
    private ArNode last;

    /**
     * The chain starts at the entry node, so the first added statement follows it directly; with
     * nothing added, entry is linked straight to exit.
     */
    public StartupHelperMethodCfgCreator(ArType toBeCreated) {
        this.toBeCreatedStartupMethod = toBeCreated;
        this.last = toBeCreated.getEntryNode();
    }


    /**
     * A class must come before its instance methods in the list, since those methods are only
     * called on temporaries created earlier; an instance method whose class was not initialized
     * yet produces no statement. The link to the exit node is made even when the list is empty.
     */
    public void fillInInvocationStatements(List<ArType> allToBeCalled) {
        for (ArType oneToBeCalled : allToBeCalled) {
            if (oneToBeCalled instanceof ArClass arClass) {
                initClass(arClass);
            } else if (oneToBeCalled instanceof ArMethod method) {
                invokeMethod(method);
            } else {
                defaultInvocation(oneToBeCalled);
            }
        }

        last.connect(toBeCreatedStartupMethod.getExitNode());
    }

    private void defaultInvocation(ArType targetToBeCalled) {
        // Targets with two or fewer statements get no call node.
        if (targetToBeCalled.getStatements().size() > 2) {
            addToStmtList(new ArSyntheticInvocationImpl(targetToBeCalled, null, null));
        }
    }

    private void initClass(ArClass arClass) {
        defaultInvocation(arClass);

        ArInvocation constructorCall;

        // A declaration named new is taken as the constructor; if several exist, findAny may pick
        // any of them.
        ArType constructorOrNull = arClass.getDeclarations().stream()
                .filter(d -> d.getName().equals("new")).findAny().orElse(null);

        if (null != constructorOrNull) {
            constructorCall = new ArSyntheticInvocationImpl(constructorOrNull, arClass, null);
        } else {
            String className = arClass.getTypeFqnOrNullOrEmpty();
            if (null == className || className.isEmpty()) {
                className = arClass.getName();
            }

            ArIdentifier classNameIdent = ArUtils.mkIdentifier(className, SymtabKind.TYPE);

            constructorCall = new ArMethodInvocationImpl(classNameIdent, "new", List.of(),
                    true, null);

            classNameIdent.setParent(constructorCall);
        }
        // Each initialization gets its own temporary, so a class listed twice yields two instances
        // and its instance methods are later called on both.
        String classInstanceVarName = toBeCreatedStartupMethod.getNewTmpVarName();
        classToInstanceVarNameMapping
                .computeIfAbsent(arClass, x -> new HashSet<>())
                .add(classInstanceVarName);
        ArIdentifier lhs = ArUtils.mkIdentifier(classInstanceVarName, SymtabKind.TYPE);
        constructorCall.setIdentifierForResult(lhs);
        lhs.setParent(constructorCall);
        addToStmtList(constructorCall);
    }

    private void invokeMethod(ArMethod method) {
        ArType parent = method.getContainingType();
        if (method.isInstanceMethod()) {
            assert parent instanceof ArClass;
            // One call per temporary of the containing class, each followed by that class's
            // parameter-bounding method if it declares one; an empty set adds no statement at all.
            for (String instanceVarName : classToInstanceVarNameMapping.getOrDefault(parent, Set.of())) {
                var invocation = new ArSyntheticInvocationImpl(
                        method,
                        null,
                        instanceVarName
                );
                addToStmtList(invocation);
                invokeParameterBoundingMethod(parent);
            }
        } else {
            // For non-instance methods the bounding method is still invoked even when
            // defaultInvocation skipped a short body.
            defaultInvocation(method);
            invokeParameterBoundingMethod(parent);
        }
    }

    /**
     * Appends a call to the first-found declaration of parent whose name is in
     * parameterBoundingMethods, or nothing if there is none.
     */
    private void invokeParameterBoundingMethod(ArType parent) {
        parent.getDeclarations()
                .stream()
                .filter(declaration -> parameterBoundingMethods.contains(declaration.getName()))
                .findAny()
                .ifPresent(parameterBoundingMethod -> addToStmtList(
                        new ArSyntheticInvocationImpl(
                                parameterBoundingMethod,
                                parent,
                                null
                        )));
    }

    /**
     * Sets the statement's parent, links it after the current tail and makes it the new tail.
     */
    private void addToStmtList(ArNode stmtToBeAdded) {
        stmtToBeAdded.setParent(toBeCreatedStartupMethod);
        last.connect(stmtToBeAdded);
        last = stmtToBeAdded;
    }
}
