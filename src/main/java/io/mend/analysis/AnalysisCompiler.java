/*
 * Runs the shared side of an abstract-interpretation style analysis over Ar nodes. Subclasses
 * supply value-specific parts: the bottom and initial states, the per-node transformers, and the
 * mapping and call-site resolvers. The constructor builds the solver state, the worklist and a
 * canonified bottom state. Two pipelines prune state with the same keep-only-mappings predicate.
 * For a call, getStateWithParameterBindings binds arguments to parameters and then keeps only what
 * the callee can reach. For a summary, cleanStateToCreateSummary trims a type's end state to its
 * parameters, closures, statics and return value. File parsing is filtered through the project's
 * source, core and skipped file sets.
 */
package io.mend.analysis;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArSyntheticInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.entries.EntryPointInfo;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ITypeAnalysisSolution;
import io.mend.analysis.solver.impl.CachingCallSiteResolver;
import io.mend.analysis.solver.impl.CallSiteResolver;
import io.mend.analysis.solver.impl.MappingsResolver;
import io.mend.analysis.solver.impl.SolverState;
import io.mend.analysis.solver.impl.StatePropagationListener;
import io.mend.analysis.solver.impl.WorkList;
import io.mend.analysis.transformers.Transformer;
import io.mend.analysis.types.compilers.ParameterBinding;
import io.mend.analysis.types.targetSelectors.ScopeTargetSelectorUsingState;
import io.mend.analysis.types.targetSelectors.TargetsSelector;
import io.mend.analysis.types.util.Memoization;
import io.mend.analysis.types.util.ScopeUtils;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.StaticTypeFqnResolutionManager;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.ISymbolTable;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * V is the abstract value stored in state mappings under a scope type and variable name.
 */
public abstract class AnalysisCompiler<V extends Serializable> {
    /**
     * Default widening: it yields null for every type and entry state, and getWidening returns it
     * unless a subclass overrides.
     */
    private final Widening<V> noWidening = (type, stateAtEntry) -> null;
    /**
     * One canonifier instance is shared by the bottom-state copy built in the constructor and by
     * the worklist.
     */
    private final UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier = new UnsynchronizedAnalysisStateCanonifier();
    private final TargetsSelector<V> targetsSelector;
    protected final IParser parser;
    /**
     * Filled by subclasses through addStatePropagationListener; the getter hands out this same
     * mutable list.
     */
    private final List<StatePropagationListener<V>> statePropagationListeners = new LinkedList<>();
    private final WorkList<V> worklist;
    private final SolverState<V> solverState;

    private final List<IOnNodeTransformedListener<V>> onNodeTransformListeners = new LinkedList<>();
    @Getter
    protected final IProjectContext projectContext;
    /**
     * Built once in the constructor as a deeply canonified unmodifiable copy, then shared with
     * SolverState and returned by constBottomState.
     */
    private final AnalysisState<V> bottom;
    /**
     * Stays null until setInitialState is called.
     */
    protected Map<ArType, AnalysisState<V>> initialState;
    @Getter
    private final AnalysisKind analysisKind;
    private final ArExternalTypeImpl.ExternalTypeCache externalTypeCache;
    private final StaticTypeFqnResolutionManager staticTypeFqnResolutionManager;
    /**
     * Read once from the project language; mkArgIdxFromParamIdxOrMinus2 uses it to decide whether
     * a parameter index must be shifted down by one.
     */
    private final boolean callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam;
    private final int batchId;
    private final int subBatchId;

    protected AnalysisCompiler(int batchId, int subBatchId, IProjectContext projectContext, TargetsSelector<V> targetsSelector, IParser parser,
                               StateCacheManager<V> stateCacheManager, AnalysisKind analysisKind,
                               ArExternalTypeImpl.ExternalTypeCache externalTypeCache, StaticTypeFqnResolutionManager staticTypeFqnResolutionManager) {
        this.batchId = batchId;
        this.subBatchId = subBatchId;
        this.projectContext = Objects.requireNonNull(projectContext);
        this.targetsSelector = targetsSelector;
        this.parser = parser;
        this.externalTypeCache = externalTypeCache;
        this.staticTypeFqnResolutionManager = staticTypeFqnResolutionManager;
        // The selector receives this compiler while the constructor is still running, before
        // bottom, solverState, worklist and analysisKind are assigned.
        if (targetsSelector instanceof ScopeTargetSelectorUsingState) {
            ((ScopeTargetSelectorUsingState<V>) targetsSelector).setCompiler(this);
        }
        // newBottomState is abstract and is invoked from this constructor, so a subclass
        // implementation runs before the subclass's own field initializers and constructor body.
        // It must not depend on them.
        this.bottom = newBottomState().mkDeeplyCanonifiedUnmodifiableCopy(analysisStateCanonifier);
        // Receives the constructor parameter analysisKind, because the field is assigned only two
        // lines later.
        this.solverState = new SolverState<>(bottom, analysisKind, projectContext.getProjectStateCache(), stateCacheManager);
        // The worklist's call-depth cap comes from the project's heuristic limits.
        this.worklist = new WorkList<>(analysisStateCanonifier, projectContext.getHeuristicLimits().getMaxWorkListLevelCallDepth());
        this.analysisKind = analysisKind;
        // A parser that already has a root path keeps it; only a parser without one gets the
        // project root.
        if(parser.getRootPathOrNull() == null) {
            parser.setRootPath(projectContext.getRootPath());
        }
        this.callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam = projectContext.getLanguage().getCallsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam();
    }

    /**
     * Override if it should be different than natural ordering
     */
    public Comparator<ArType> getArTypeComparator() {
        return Comparator.naturalOrder();
    }

    public int getBatchId() {
        return batchId;
    }

    public int getSubBatchId() {
        return subBatchId;
    }

    public ArExternalTypeImpl.ExternalTypeCache getExternalTypeCache() {
        return externalTypeCache;
    }

    public StaticTypeFqnResolutionManager getStaticTypeFqnResolutionManager() {
        return staticTypeFqnResolutionManager;
    }

    protected void addStatePropagationListener(StatePropagationListener<V> statePropagationListener) {
        statePropagationListeners.add(statePropagationListener);
    }

    public UnsynchronizedAnalysisStateCanonifier getAnalysisStateCanonifier() {
        return this.analysisStateCanonifier;
    }

    public SolverState<V> getSolverState() {
        return this.solverState;
    }

    public List<StatePropagationListener<V>> getStatePropagationListeners() {
        return this.statePropagationListeners;
    }

    public TargetsSelector<V> getTargetsSelector() {
        return targetsSelector;
    }

    /**
     * Creates state for analysis for call target, by applying parameter bindings and copying values of remaining variables from state on invocation.
     *
     * @param invocationState {@link AnalysisState} on invocation.
     * @param invocation      {@link ArInvocation} that is being processed.
     * @param target          call target.
     * @return copy of {@code invocationState} with applied parameter bindings.
     */
    public AnalysisState<V> getStateWithParameterBindings(AnalysisState<V> invocationState, ArInvocation invocation, ICallTarget target,
            MemoryLocationMapping memoryLocationMappingAccu) {
        // Every binding and all pruning go through cow, and the method returns the state it wraps.
        // The cleanActiveLazy hook runs first, before any binding is added.
        CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(invocationState);
        cleanActiveLazy(cow);
        // Plain method target: for an ordinary method invocation, the instance and explicit
        // argument values are bound to the method's parameters through the project's parameters
        // binder. Each binding is stored under its (method, parameter) pair.
        if (target instanceof ArTypeCallTarget atct && atct.getArType() instanceof ArMethod arMethod) {
            if (invocation instanceof ArMethodInvocation mi) {
                ArgumentValues<V> argVals = getArgumentValues(invocationState, mi, arMethod);
                List<ParameterBinding<V>> parameterBindings = getParameterBindings(arMethod, mi, argVals, memoryLocationMappingAccu);
                for (ParameterBinding<V> pm : parameterBindings) {
                    cow.addMappings(pm.method(), pm.param(), pm.values());
                }
            }
            // Synthetic invocations bind only the instance variable, then prune and return at
            // once, so the isolating-target handling below is not reached for them.
            if (invocation instanceof ArSyntheticInvocation si) {
                addSyntheticBindings(si, arMethod, cow);
                cleanStateAfterParameterBindings(target, cow, invocation);
                return cow.getWrapped();
            }
        }
        if (target instanceof MethodCallTargetIsolatingParametersFromArguments micpfa) {
            // Callback parameters are bound only when callback analysis is enabled in the
            // configuration and the target carries a parameter-to-callback index map.
            if (Configuration.getInstance().isCallbackAnalysis() && invocation instanceof ArMethodInvocation mi && micpfa.getParamIndexToCallbackIndex() != null) {
                ArMethod arMethod = micpfa.getArType();
                ArNode thisNodeOfCallbackExpressionOrNull = micpfa.getThisNodeOfCallbackExpressionOrNull();
                Set<V> valuesOfThisNodeOfCallbackExpressionOrNull = null;
                // Only an identifier receiver of the callback expression is resolved. It is looked
                // up in its own scope, falling back to its containing type. For any other node the
                // values stay null.
                if(thisNodeOfCallbackExpressionOrNull instanceof ArIdentifier) {
                    ArIdentifier arIdent = (ArIdentifier) thisNodeOfCallbackExpressionOrNull;
                    String identName = arIdent.getName();
                    ArType identScope = arIdent.getScopeOrNull();
                    if(null == identScope) {
                        identScope = arIdent.getContainingType();
                    }
                    valuesOfThisNodeOfCallbackExpressionOrNull = invocationState.getMappings(identScope, identName);
                }
                List<Pair<Set<V>, ArNode>> argumentsMappings = getExplicitArgumentValues(mi, invocationState, arMethod);
                Pair<Set<V>, ArNode> instanceMappings = resolveInvocationInstanceMappings(mi, arMethod, invocationState, true);
                ArgumentValues<V> argVals = new ArgumentValues<V>(instanceMappings, argumentsMappings);
                List<ParameterBinding<V>> parameterBindings = getCallbackParameterBindings(arMethod, argVals, micpfa.getParamIndexToCallbackIndex(), thisNodeOfCallbackExpressionOrNull, valuesOfThisNodeOfCallbackExpressionOrNull, memoryLocationMappingAccu);
                for (ParameterBinding<V> pm : parameterBindings) {
                    cow.addMappings(pm.method(), pm.param(), pm.values());
                }
            }
            // The entry state processor runs for every isolating target, callback or not. It gets
            // the unmodified invocation state as input and cow as output.
            micpfa.getEntryStateProcessor().processEntryState(invocationState, cow, memoryLocationMappingAccu);
        }
        // Pruning comes after binding, so the parameters just bound survive: the target's formal
        // parameters are among the names kept.
        cleanStateAfterParameterBindings(target, cow, invocation);
        return cow.getWrapped();
    }

    private List<ParameterBinding<V>> getCallbackParameterBindings(ArMethod arMethod, ArgumentValues<V> argVals,
            Map<Integer, Integer> paramIndexToCallbackIndex, ArNode thisNodeOfCallbackExpressionOrNull,
            Set<V> valuesOfThisNodeOfCallbackExpressionOrNull, MemoryLocationMapping memoryLocationMappingAccu) {
        return projectContext.getParametersBinder().bindCallbackInvocation(arMethod, argVals, paramIndexToCallbackIndex,
                 thisNodeOfCallbackExpressionOrNull, valuesOfThisNodeOfCallbackExpressionOrNull, memoryLocationMappingAccu);
    }

    /**
     * Default no-op hook. It is called before parameter binding and again after a summary is
     * pruned.
     */
    public void cleanActiveLazy(AnalysisState<V> stateWithBindings) {
    }

    /**
     * Binds only the instance parameter. The values come from the invocation's instance variable
     * in the invocation's containing type, and no binding is made when that variable has no
     * values. A fresh MemoryLocationMapping is used, not the caller's accumulator.
     */
    protected void addSyntheticBindings(ArSyntheticInvocation invocation, ArMethod target, AnalysisState<V> stateWithBindings) {
        String instanceVarNameOrNull = invocation.getInstanceVarNameOrNull();
        if(null != instanceVarNameOrNull) {
            Set<V> currentValues = stateWithBindings.getMappings(invocation.getContainingType(), instanceVarNameOrNull);
            if(!currentValues.isEmpty()) {
                ParameterBinding<V> pb = getProjectContext().getParametersBinder().mkInstanceParameterBindingOrNull(target, Pair.of(currentValues, null), new MemoryLocationMapping(), mkTypeFqnToValuesResolver());
                if(null != pb) {
                    stateWithBindings.addMappings(pb.method(), pb.param(), pb.values());
                }
            }
        }
    }

    public boolean checkIfNodeIsEntry(ArNode node) {
        return false;
    }

    public ArgumentValues<V> getArgumentValues(AnalysisState<V> invocationState, ArMethodInvocation invocation, ArType target) {
        List<Pair<Set<V>, ArNode>> argumentsMappings = getExplicitArgumentValues(invocation, invocationState, target);

        Pair<Set<V>, ArNode> instanceArgValues = null;
        // Extension methods get no separate instance argument, because getExplicitArgumentValues
        // already puts their receiver first among the explicit arguments.
        if (!ArUtils.isExtensionMethod(target)) {
            instanceArgValues = getInstanceValuesOrNull(invocationState, invocation, target);
        }
        return new ArgumentValues<>(instanceArgValues, argumentsMappings);
    }

    /**
     * @param invocation {@link ArMethodInvocation} being processed.
     * @param target call target.
     * @return instance argument, or null when the target is neither an instance nor an extension method
     */
    private Pair<Set<V>, ArNode> getInstanceValuesOrNull(AnalysisState<V> invocationState, ArMethodInvocation invocation, ArType target) {
        // Returns null for targets that are neither instance nor extension methods; otherwise
        // resolves the receiver's values with isCallbackTarget set to false.
        return !ArUtils.isInstanceMethod(target) && !ArUtils.isExtensionMethod(target) ? null
            : resolveInvocationInstanceMappings(invocation, target, invocationState, false);
    }

    /**
     *
     * @param callTarget
     * @param stateAccu
     * @param invocation
     *
     * Default scoping implementation; may be overridden for a specific language.
     */
    public void cleanStateAfterParameterBindings(ICallTarget callTarget, CopyOnWriteAnalysisState<V> stateAccu, ArInvocation invocation) {
        // Collects the types whose mappings are all kept in the callee state. Everything else is
        // dropped, except parameter names and static-like variables.
        Set<ArType> accuForTypesToKeepAllMappingsFor = new HashSet<>();
        // When the caller is a startup helper method, every mapping of the target type itself is
        // kept as well.
        if(invocation.getContainingType() instanceof ArStartupHelperMethod) {
            accuForTypesToKeepAllMappingsFor.add(callTarget.getArType());
        }
        accuForTypesToKeepAllMappingsFor.add(ArExternalTypeImpl.DUMMY_EXTERNAL_TYPE);
        accuForTypesToKeepAllMappingsFor.addAll(callTarget.getArType().getAncestors());
        accuForTypesToKeepAllMappingsFor.addAll(mkTypesOfActualArgumentsOrEmpty(invocation));
        // The target's own names: this (for instance methods), formal parameters with extra
        // arguments, and closure variables in each scope they resolve to. The set must stay
        // mutable because the transitive step adds to it.
        Set<NameInScope> parametersMappingsAccu = getChangeableCopyOfClosureAndParametersMappings(callTarget.getArType(), stateAccu);
        Set<ArType> paramTypes = getTypesOfParamsClosure(stateAccu, parametersMappingsAccu);
        accuForTypesToKeepAllMappingsFor.addAll(paramTypes);
        // Subclasses are added only for the types collected so far. Types found later by the
        // transitive step are not expanded to their subclasses.
        if(invocation.getLanguage().canAccessFieldsOfSubclassInSuperclass()) {
            Set<ArType> subclasses = collectSubclassesRecursively(accuForTypesToKeepAllMappingsFor);
            accuForTypesToKeepAllMappingsFor.addAll(subclasses);
        }
        // Repeats until closed: kept types add their parameter and closure names, and those names
        // add their scopes as kept types.
        extendWithTransitiveParamsAndTypes(stateAccu, parametersMappingsAccu, accuForTypesToKeepAllMappingsFor);
        Set<ArType> syntheticTypes = getSyntheticTypes(stateAccu, accuForTypesToKeepAllMappingsFor);
        accuForTypesToKeepAllMappingsFor.addAll(syntheticTypes);
        keepOnlyMappingsOf(stateAccu, parametersMappingsAccu, accuForTypesToKeepAllMappingsFor);
    }

    /**
     * @return all subclasses of any type in the baseSet, including classes contained in the baseSet
     */
    private Set<ArType> collectSubclassesRecursively(Set<ArType> baseSet) {
        // Without a symbol table the result is empty. Since callers add it into a set that already
        // holds baseSet, nothing they keep is lost.
        ISymbolTable symtab = projectContext.getSymbolTableOrNull();
        if(null == symtab) return Set.of();
        HashSet<ArType> result = new HashSet<>();
        ArrayList<ArClass> work = new ArrayList<>();
        // Only ArClass members seed the search, so other type kinds never appear in the result.
        for(ArType elem : baseSet) {
            if(elem instanceof ArClass clazz) {
                work.add(clazz);
            }
        }
        while(!work.isEmpty()) {
            ArClass cur = work.remove(work.size() - 1);
            // The add check means each class is expanded once, so repeated FQNs or cyclic subtype
            // data still end the loop. Popping from the end makes this depth-first, which does not
            // change the resulting set.
            if(result.add(cur)) {
                String fqn = cur.getTypeFqnOrNullOrEmpty();
                if(null != fqn && !fqn.isEmpty()) {
                    // Each subtype FQN may map to several ArTypes, for example one per defining
                    // file; every ArClass among them is pushed onto the work list.
                    Set<String> subtypeFqns = symtab.getSelfAndAllSubtypeFqns(fqn);
                    for (String subtypeFqn : subtypeFqns) {
                        Set<ArType> arTypesForFqn = staticTypeFqnResolutionManager.getTypesForClassFqn(subtypeFqn);
                        for(ArType arTypeForFqn : arTypesForFqn) {
                            if (arTypeForFqn instanceof ArClass subclass) {
                                work.add(subclass);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Default hook adding no synthetic types to keep.
     */
    protected Set<ArType> getSyntheticTypes(AnalysisState<V> state, Set<ArType> typesToKeepMappingsForAccu) {
        return Set.of();
    }

    /**
     * Default hook adding no argument types to keep.
     */
    protected Collection<? extends ArType> mkTypesOfActualArgumentsOrEmpty(ArInvocation invocation) {
        return Set.of();
    }

    /**
     * Default hook adding no static types of this; it is consulted only when
     * shouldAddStaticTypesOfThis returns true.
     */
    protected Collection<ArType> getStaticTypesForThisMapping(ArType typeContext) {
        return Collections.emptySet();
    }

    private void keepOnlyMappingsOf(AnalysisState<V> stateAccu, Set<NameInScope> parametersMappings, Set<ArType> typesToKeepAllMappingsFor) {
        // Import temporaries are always dropped. Static-like variables are always kept. Any other
        // temporary is dropped unless it is `_ws_tmp_var_:ret`. A remaining name is kept when its
        // scope is a kept type or the exact (name, scope) pair is a listed parameter.
        stateAccu.keepOnlyMappings((arType, varName) -> !ArType.isImportTempName(varName) &&
            (isStaticOrSimilar(arType, varName) ||
                (
                    (!ArType.isTempVarName(varName) || "_ws_tmp_var_:ret".equals(varName))
                        && (typesToKeepAllMappingsFor.contains(arType) || parametersMappings.contains(new NameInScope(varName, arType)))
                )
            ));
    }

    /**
     * Each round looks up only the types added in the previous round. The first round covers the
     * full type set, which it aliases. Suppose types are {M} and M has closure variable x scoped
     * in F: round 1 adds (x, F) and F, round 2 looks up F alone, and a round that adds no new name
     * ends the loop. Both sets only grow, so the loop stops.
     */
    private void extendWithTransitiveParamsAndTypes(AnalysisState<V> state, Set<NameInScope> parametersMappingsAccu, Set<ArType> typesToKeepMappingsForAccu) {
        boolean hasChanged = true;
        Set<ArType> typesToLookUpInNextRound = typesToKeepMappingsForAccu;
        while(hasChanged) {
            Set<NameInScope> newParamMappings = getClosureAndParameterMappings(typesToLookUpInNextRound, state);
            hasChanged = false;
            HashSet<NameInScope> veryNewParamMappings = new HashSet<>();
            for(NameInScope newParamMapping : newParamMappings) {
                if(parametersMappingsAccu.add(newParamMapping)) {
                    hasChanged = true;
                    veryNewParamMappings.add(newParamMapping);
                }
            }
            if(hasChanged) {
                // Only scopes not yet kept go into the next lookup. If the new names bring no new
                // scopes, the next round looks up an empty set and the loop stops.
                Set<ArType> newToKeep = getTypesOfParamsClosure(state, veryNewParamMappings);
                typesToLookUpInNextRound = new HashSet<>();
                for(ArType oneNewToKeep : newToKeep) {
                    if(typesToKeepMappingsForAccu.add(oneNewToKeep)) {
                        typesToLookUpInNextRound.add(oneNewToKeep);
                    }
                }
            }
        }
    }

    /**
     * Get parameters (excluding closure variables, that are actually parameters for anonymous methods representing closures)
     * mapped in {@link AnalysisState} for {@link ArType}, as well as closure variables (that are part of another {@link ArType}).
     * @param types
     * @param state
     * @return set of parameters and closure variables mapped in state for the types
     */
    public Set<NameInScope> getClosureAndParameterMappings(Set<ArType> types, AnalysisState<V> state) {
        // Unions the per-type name sets into an unmodifiable set, so it cannot serve as the
        // mutable accumulator itself.
        return types.stream().flatMap(type -> getChangeableCopyOfClosureAndParametersMappings(type, state).stream())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @param parametersMappings {@link NameInScope} parameters mappings in scope
     * @param state              current {@link AnalysisState}
     * @return all {@link ArType} for these parameters, and then all types for memory locations referenced in them in
     * the current {@code state}.
     */
    public Set<ArType> getTypesOfParamsClosure(AnalysisState<V> state, Set<NameInScope> parametersMappings) {
        // Maps the names to their scope types, then widens them through getTypesClosure, which by
        // default is the identity.
        Set<ArType> paramTypes = getTypesToKeepForParameters(state, parametersMappings);
        return getTypesClosure(state, paramTypes);
    }

    /**
     * @param state current {@link AnalysisState}
     * @param types types representing program objects (without pointers)
     * @return all {@link ArType} for memory locations referenced by objects from {@code types}
     */
    public Set<ArType> getTypesClosure(AnalysisState<V> state, Set<ArType> types) {
        // Identity by default; an override can add the types of memory locations that values of
        // these types point to.
        return types;
    }

    /**
     * @param state        {@link AnalysisState} at end of the analysis of {@link ArType}
     * @param namesInScope {@link NameInScope} for parameters (not closure variables)
     * @return scopes of the given names
     */
    protected Set<ArType> getTypesToKeepForParameters(AnalysisState<V> state, Set<NameInScope> namesInScope) {
        return namesInScope
                .stream()
                .map(nameInScope -> nameInScope.scope())
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @param typeContext {@link ArType} for analyzed type
     * @return set of parameters and closure variables mapped in state for type
     */
    private Set<NameInScope> getChangeableCopyOfClosureAndParametersMappings(ArType typeContext, AnalysisState<V> state) {
        Set<NameInScope> params = new HashSet<>();
        // this is added only for instance methods in languages whose keyword lookup is non-null.
        if (ArUtils.isInstanceMethod(typeContext) && null != typeContext.getLanguage().getThisKeywordOrNull()) {
            params.add(new NameInScope(typeContext.getLanguage().getThisKeywordOrNull(), typeContext));
        }
        getFormalParamsVarNames(typeContext).stream().map(n -> new NameInScope(n, typeContext)).forEach(params::add);
        for (DataInstance dataInstance : typeContext.getClosureVariables()) {
            String name = dataInstance.getName();
            // A closure variable can resolve to several scopes in the current state; a name is
            // added for each of them.
            List<ArType> scopes = ScopeUtils.getScopes(typeContext, name, state);
            for (ArType s : scopes) {
                params.add(new NameInScope(name, s));
            }
        }
        return params;
    }

    /**
     * @param typeContext
     * @return names of the parameters including extra arguments, or an empty list if {@code typeContext} is not a method
     */
    private List<String> getFormalParamsVarNames(ArType typeContext) {
        if (typeContext instanceof ArMethod) {
            return ((ArMethod) typeContext).getParametersWithXArgs();
        }

        return List.of();
    }

    /**
     * Builds a summary by keeping the summarized type's visible names, together with all mappings
     * of the types those names, parameters, return values and receiver can reach. Everything else
     * in a copy of the end state is dropped.
     */
    public AnalysisState<V> cleanStateToCreateSummary(ArType summarizedType, AnalysisState<V> entryState, AnalysisState<V> endState) {
        Set<NameInScope> variableMappingsToKeep = getVariableMappingsToKeep(summarizedType, entryState, endState);
        Set<ArType> typesToKeepAllMappingsFor = new HashSet<>(getTypesOfParamsClosure(endState, variableMappingsToKeep));
        typesToKeepAllMappingsFor.add(ArExternalTypeImpl.DUMMY_EXTERNAL_TYPE);
        if(summarizedType instanceof ArMethod method) {
            typesToKeepAllMappingsFor.addAll(getTypesOfReturnVariable(method));
            // Parameter types are taken from the entry state, where the values passed in still
            // sit, not from the end state.
            typesToKeepAllMappingsFor.addAll(getTypesOfParamsClosure(entryState, method.getParameters().stream().map(param -> new NameInScope(param, summarizedType)).collect(Collectors.toSet())));
            // Instance methods and constructors also keep their declaring class, so field writes
            // through the receiver reach the summary.
            if((!method.isStatic() || method.isConstructor())) {
                ArType declaringClass = method.getContainingType();
                if(null != declaringClass) {
                    typesToKeepAllMappingsFor.add(declaringClass);
                }
            }
        }
        if(shouldAddStaticTypesOfThis()) {
            typesToKeepAllMappingsFor.addAll(getStaticTypesForThisMapping(summarizedType));
        }
        // The type closure runs here before the file scope names and transitive parameters are
        // added; types added by those later steps are not closed again.
        typesToKeepAllMappingsFor = getTypesClosure(endState, typesToKeepAllMappingsFor);
        addScopeFilesFromFileForSummary(summarizedType, endState, variableMappingsToKeep, typesToKeepAllMappingsFor);
        extendWithTransitiveParamsAndTypes(endState, variableMappingsToKeep, typesToKeepAllMappingsFor);
        CopyOnWriteAnalysisState<V> cow = CopyOnWriteAnalysisState.mk(endState);
        keepOnlyMappingsOf(cow, variableMappingsToKeep, typesToKeepAllMappingsFor);
        // Unlike the call path, cleanActiveLazy runs here after pruning rather than before.
        cleanActiveLazy(cow);
        return cow.getWrapped();
    }

    protected abstract Collection<? extends ArType> getTypesOfReturnVariable(ArMethod method);

    public abstract ITypeAnalysisSolution getTypeAnalysisSolution();

    protected boolean shouldAddStaticTypesOfThis() {
        return false;
    }

    private Set<NameInScope> getVariableMappingsToKeep(ArType summarizedType, AnalysisState<V> entryState, AnalysisState<V> endState) {
        // Names mapped under the summarized type itself, in its end state and in its entry state.
        Set<String> localEndStateVarNames = endState.getMappings(summarizedType).keySet();
        Set<String> localEntryStateVarNames = entryState.getMappings(summarizedType).keySet();
        List<DataInstance> closureVariables = summarizedType.getClosureVariables();
        Set<String> constantsVarNames = getConstantsVarNames(summarizedType);

        Set<NameInScope> variableMappingsToKeep = new HashSet<>(getClosureMappingsToKeep(endState, closureVariables));
        // Constants go through the same end-state filter as locals, so in a method scope they
        // survive only under the return or this name.
        variableMappingsToKeep.addAll(getLocalsEndStateMappingsToKeep(summarizedType, constantsVarNames));
        variableMappingsToKeep.addAll(getLocalsEndStateMappingsToKeep(summarizedType, localEndStateVarNames));

        // An entry-state name is kept only when it is a closure variable declared in the
        // summarized type itself, matched by (scope id, name).
        variableMappingsToKeep.addAll(getVariableEntryStateMappingsToKeep(summarizedType, localEntryStateVarNames, closureVariables));
        variableMappingsToKeep.addAll(getStaticMappingsToKeep(endState));

        return variableMappingsToKeep;
    }

    protected Set<String> getConstantsVarNames(ArType arType) {
        return Set.of();
    }

    private Set<NameInScope> getStaticMappingsToKeep(AnalysisState<V> state) {
        Set<NameInScope> result = new HashSet<>();
        // Checks every scope in the state, so file-level and static class variables from any type
        // survive.
        for(ArType scope : state.getMappingTypes()) {
            for(String varName : state.getMappings(scope).keySet()) {
                if (isStaticOrSimilar(scope, varName)) {
                    result.add(new NameInScope(varName, scope));
                }
            }
        }
        return result;
    }

    private static boolean isStaticOrSimilar(ArType scope, String varName) {
        // Any variable in a file scope counts as static; in a class it counts only when its
        // declaration is found and has the static flag. Every other scope kind returns false.
        if(scope instanceof ArFile) {
            return true;
        } else if(scope instanceof ArClass) {
            ArVariableDeclaration decl = scope.getArVariableDeclarationFromScope(varName);
            if(null == decl) return false;
            else
                return Flags.isStatic(decl.getFlags());
        }
        return false;
    }

    private void addScopeFilesFromFileForSummary(ArType summarizedType, AnalysisState<V> endState, Set<NameInScope> variableMappingsToKeepAccu, Set<ArType> typesToKeepAccu) {
        // For a file summary every scope name is kept, and any value that is itself an ArType
        // makes that type fully kept too.
        if(summarizedType instanceof ArFile) {
            for(String varName : summarizedType.getScopeNames()) {
                variableMappingsToKeepAccu.add(new NameInScope(varName, summarizedType));
                Set<V> mapping = endState.getMappings(summarizedType, varName);
                for(V map : mapping) {
                    if( map instanceof ArType) {
                        typesToKeepAccu.add((ArType) map);
                    }
                }
            }
        }
    }

    private Set<NameInScope> getVariableEntryStateMappingsToKeep(ArType summarizedType, Set<String> entryStateVarNames, List<DataInstance> closureVariables) {
        // Closure variables are matched by (scope id, name) rather than by object identity, so
        // equal ids from different objects still match.
        Set<Pair<Integer, String>> closureVariablesNames = closureVariables.stream().map(di -> new Pair<Integer, String>(di.getScopeId(), di.getName()))
                .collect(Collectors.toSet());
        return entryStateVarNames.stream()
                .map(varName -> new Pair<Integer, String>(summarizedType.getId(), varName))
                .filter(closureVariablesNames::contains)
                .map(p -> new NameInScope(p.second, summarizedType))
                .collect(Collectors.toSet());
    }

    private Set<NameInScope> getLocalsEndStateMappingsToKeep(ArType summarizedType, Set<String> endStateVarNames) {
        return endStateVarNames.stream()
                .map(varName -> new NameInScope(varName, summarizedType))
                .filter(shouldKeepEndStateMapping(summarizedType))
                .collect(Collectors.toSet());
    }

    private Set<NameInScope> getClosureMappingsToKeep(AnalysisState<V> endState, List<DataInstance> closureVariables) {
        Set<Pair<Integer, String>> closureNames = closureVariables.stream().map(di -> new Pair<Integer, String>(di.getScopeId(), di.getName())).collect(Collectors.toSet());
        Set<NameInScope> closureMappingsToKeep = new HashSet<>();
        // Scans every scope in the end state and keeps each name whose (scope id, name) pair is a
        // closure variable of the summarized type.
        endState.getMappingTypes().forEach(arType ->
                endState.getMappings(arType).keySet().stream()
                        .map(varName -> new Pair<Integer, String>(arType.getId(), varName))
                        .filter(closureNames::contains)
                        .map(p -> new NameInScope(p.second, arType))
                        .forEach(closureMappingsToKeep::add));
        return closureMappingsToKeep;
    }

    private Predicate<? super NameInScope> shouldKeepEndStateMapping(ArType type) {
        // && binds tighter than ||. So `_ws_tmp_var_:ret` and the this keyword are kept for any
        // type, while other names are kept only in class or file scopes and only when they are not
        // temporaries or imports. A plain local x of a method is not kept here.
        return varMappings -> "_ws_tmp_var_:ret".equals(varMappings.name)
                || Objects.equals(varMappings.name, type.getLanguage().getThisKeywordOrNull())
                || (type instanceof ArClass || type instanceof ArFile)
                && !ArType.isTempVarOrImportName(varMappings.name);
    }

    public Widening<V> getWidening() {
        return noWidening;
    }

    /**
     * Creates {@link MappingsResolver} to resolve {@link ArNode} to mapping.
     *
     * @return {@link MappingsResolver} implementation.
     */
    public abstract MappingsResolver<V> getMappingsResolver();

    /**
     * Creates {@link CallSiteResolver} to resolve {@link ArMethodInvocation} to invocation target.
     *
     * @return {@link CallSiteResolver} implementation.
     */
    public abstract CallSiteResolver<V> getCallSiteResolver();

    /**
     * @return analysis specific bottom {@link AnalysisState}.
     */
    public abstract AnalysisState<V> newBottomState();

    public abstract AnalysisState<V> newInitState();

    /**
     * @param entryPoints
     * @return initial {@link AnalysisState} for the given entry points
     */
    public abstract AnalysisState<V> newInitState(Set<EntryPointInfo> entryPoints);

    /**
     * @return general bottom type state for executed analysis
     */
    public AnalysisState<V> constBottomState() {
        return this.bottom;
    }

    /**
     * Creates {@link Transformer} for the given {@link ArNode}.
     *
     * @param node       {@link ArNode} to be compiled.
     * @param state      {@link AnalysisState} for given node.
     * @param callSiteResolver
     * @return {@link Transformer} of given node.
     */
    public abstract Transformer<AnalysisState<V>> compile(ArNode node, AnalysisState<V> state, CachingCallSiteResolver<V> callSiteResolver);

    /**
     * Creates target method parameters bindings for given arguments.
     *
     * @param method        {@link ArMethod} representing call target
     * @param invocation    {@link ArMethodInvocation} for given call.
     * @param argumentsMappings    values of the instance and explicit arguments.
     * @param memoryLocationMappingAccu accumulator for memory location mappings
     * @return list of mappings from given arguments to method parameters.
     */
    public List<ParameterBinding<V>> getParameterBindings(
        ArMethod method, ArMethodInvocation invocation, ArgumentValues<V> argumentsMappings, MemoryLocationMapping memoryLocationMappingAccu) {
        // A fresh FQN-to-values resolver is made for each binding call.
        Function<String, Set<V>> typeFqnToValuesResolver = mkTypeFqnToValuesResolver();
        return projectContext.getParametersBinder().bind(method, invocation, argumentsMappings, memoryLocationMappingAccu, typeFqnToValuesResolver);
    }

    protected abstract Function<String, Set<V>> mkTypeFqnToValuesResolver();

    public boolean checkShouldWorkOnTarget(AnalysisState<V> callerState, ArInvocation invocation, ICallTarget target, Memoization<Pair<MemoryLocationMapping, AnalysisState<?>>> mappingAndTargetStateMemo) {
        // By default the decision comes from the targets selector alone.
        return getTargetsSelector().shouldJump(callerState, target, invocation);
    }

    public abstract void onBeforeSummaryJoin(AnalysisState<V> state, ArInvocation invocation, ArType scope);

    public Set<ArFile> getArCoreFiles() {
        // Core files that are filtered out or fail to parse are dropped silently.
        return projectContext.getCoreFilesGetter().get().stream()
                .map(this::parseFile).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
    }

    public Optional<ArFile> parseFile(String filepath) {
        return parseFile(Path.of(filepath), false);
    }

    public Optional<ArFile> parseFile(Path filepath) {
        return parseFile(filepath, false);
    }

    public Optional<ArFile> parseFile(Path filepath, boolean forceNew) {
        Set<Path> sources = projectContext.getSourceFiles();
        Set<Path> skippedFiles = projectContext.getSkippedFiles();
        List<Path> coreSources = projectContext.getCoreFilesGetter().get();
        // A null or empty source set means no restriction. Otherwise only listed sources or core
        // files pass. Membership uses Path.equals, so paths must match the form stored in these
        // sets.
        if (sources != null && !sources.isEmpty() && !sources.contains(filepath)) {
            if (!coreSources.contains(filepath)) {
                return Optional.empty();
            }
        }

        // Check if we should skip this file based on the skipped files set
        if (skippedFiles.contains(filepath)) {
            return Optional.empty();
        }
        // A null parse result becomes an empty Optional.
        return Optional.ofNullable(parser.parse(filepath, forceNew));
    }

    public IParser getParser() {
        return this.parser;
    }

    /**
     * Always asks the parser for a new parse, unlike parseFile, which passes false by default.
     */
    protected ArFile parseNew(Path filepath) {
        return this.parser.parse(filepath, true);
    }

    public Pair<Set<V>, ArNode> resolveInvocationInstanceMappings(ArMethodInvocation invocation, ArType target, AnalysisState<V> state, boolean isCallbackTarget) {
        // The invocation target, and the object of a member expression reached below, must be
        // ArIdentifier nodes for these casts.
        ArIdentifier targetIdent = (ArIdentifier) invocation.getTarget();

        if(null == invocation.getMethodNameOrNull()) { // invocation via assignee which stores the method
            // For a call through a variable, such as f = obj.m followed by f(), the unique
            // assignment to f is followed. The object obj becomes the receiver. Without a unique
            // assignment or a member-expression right side, the target identifier itself is used.
            ArAssignment targetIdDefOrNull = targetIdent.determineUniqueRelevantAssignmentOrNull();
            if(null != targetIdDefOrNull && targetIdDefOrNull.getRhs() instanceof ArMemberExpression) {
                ArMemberExpression memberExpression = (ArMemberExpression) targetIdDefOrNull.getRhs();
                targetIdent = (ArIdentifier) memberExpression.getObject();
            }
        }

        ArType scope = targetIdent.getScopeOrNull();
        if (null != scope) {
            return Pair.of(state.getMappings(scope, targetIdent.getName()), targetIdent);
        }
        // An identifier with no resolved scope yields no values and a null node.
        return Pair.of(Set.of(), null);
    }

    private List<Pair<Set<V>, ArNode>> getExplicitArgumentValues(ArMethodInvocation invocation, AnalysisState<V> state, ArType target) {
        List<Pair<Set<V>, ArNode>> argMappings  = new ArrayList<>();
        // For extension methods the receiver comes first, so explicit argument i sits at index i +
        // 1; mkArgIdxFromParamIdxOrMinus2 undoes this shift.
        if (ArUtils.isExtensionMethod(target)) {
            Pair<Set<V>, ArNode> instanceArgValueOrNull = getInstanceValuesOrNull(state, invocation, target);
            if(null != instanceArgValueOrNull) {
                argMappings.add(instanceArgValueOrNull);
            }
        }
        for (ArNode argument : invocation.getArguments()) {
            argMappings.add(Pair.of(getArgumentMappings(argument, state), argument));
        }
        return argMappings;
    }

    protected Set<V> getArgumentMappings(ArNode argument, AnalysisState<V> state) {
        // Overridable point for resolving a single argument; by default it asks the mappings
        // resolver against the invocation state.
        return getMappingsResolver().resolve(argument, state);
    }

    public WorkList<V> getWorkList() {
        return this.worklist;
    }

    public void setInitialState(Map<ArType, AnalysisState<V>> initialState) {
        this.initialState = initialState;
    }

    public AnalysisSolution<V> mkNewSolution(List<ArType> entryTypes) {
        // The default solution depends only on this compiler, not on entryTypes.
        return new AnalysisSolution<>(this);
    }
    public abstract ArStartupHelperMethod getOrCreateStartupHelperMethodOrNull(ArType arType);

    /**
     * @param invocation
     * @param target
     * @param stateAtInvocation
     *
     * By default does nothing
     *
     */
    public void onInterproceduralEdge(ArInvocation invocation, ICallTarget target, AnalysisState<V> stateAtInvocation) {
    }

    public AnalysisState<V> mkPartOfStateToBeUsedForInvocation(AnalysisState<V> stateBeforeTransformation, AnalysisState<V> transformedState) {
        // Default: the invocation uses the state from before the node's transformation.
        return stateBeforeTransformation;
    }

    public AnalysisState<V> mkPartOfStateToBeUsedForIntraproceduralSuccessorOrNull(AnalysisState<V> transformedState, boolean nonIsolatedJumpTargetExists) {
        // When a non-isolated jump target exists, the intraprocedural successor receives no state
        // (null); otherwise it receives the full transformed state.
        return nonIsolatedJumpTargetExists ? null : transformedState;
    }

    public boolean isToBeSanitizedAsArgumentToInfixPlus(String fqn) {
        return false;
    }

    public void addOnNodeTransformListener(IOnNodeTransformedListener<V> onNodeTransformeListener) {
        this.onNodeTransformListeners.add(onNodeTransformeListener);
    }

    public boolean removeOnNodeTransformListener(IOnNodeTransformedListener<V> onNodeTransformeListener) {
        return this.onNodeTransformListeners.remove(onNodeTransformeListener);
    }

    public void onNodeTransformed(ArNode node, AnalysisState<V> stateAtEntry, AnalysisState<V> stateBeforeTransformation, AnalysisState<V> stateAfterTransformation, long solverStep) {
        // Listeners are called in registration order, on the calling thread.
        for(IOnNodeTransformedListener<V> onNodeTransformListener : this.onNodeTransformListeners) {
            onNodeTransformListener.onNodeTransformed(node, stateAtEntry, stateBeforeTransformation, stateAfterTransformation, solverStep);
        }
    }

    public AnalysisState<V> computeStateForTestNodeSuccessor(ArTest arTestNode, AnalysisState<V> stateAtEntry, AnalysisState<V> inputState, AnalysisState<V> baseOutputState, ArNode successor, Set<ArNode.SuccessorType> successorTypes) {
        // Default ignores the branch and gives every successor of the test the same base output
        // state.
        return baseOutputState;
    }

    public V mkValueWOReferencesToDeadVariables(V value, Predicate<String> varOfNameIsDeadPredicate) {
        return value;
    }

    public boolean maxStepCountReached(int stepCount) {
        return false;
    }

    public void logAfterSolving() {}

    /**
     * By default does nothing
     */
    public void copyCauses(ArType scope, String varName, Map<V, V> originalToNewValues) {}

    /**
     * By default does nothing
     */
    public void clearStateOnValueRemove(AnalysisState<V> cow, ArType scope, String varName) {}

    public boolean hasTypeAnalysisMappingTypeStrictlyInside(ArType arTypeBeingExitedFrom, ArNode invocationSuccessor) {
        return false;
    }

    public int mkArgIdxFromParamIdxOrMinus2(String paramName, int paramIdx, ArMethodInvocation methodInvocation, ArType arTypeBeingExitedFrom) {
        // Named arguments are taken to be the trailing ones. With 5 arguments and named parameters
        // [a, b], parameter b maps to argument 5 - 2 + 1 = 4.
        List<String> namedArguments = methodInvocation.getNamedParameters();
        int namedArgIdx = namedArguments.indexOf(paramName);
        if(namedArgIdx >= 0) {
            List<ArNode> arguments = methodInvocation.getArguments();
            int argIdx = arguments.size() - namedArguments.size() + namedArgIdx;
            return argIdx;
        }
        // In languages with an explicit this parameter, an instance-dispatched call has no
        // argument for that parameter, so parameter 1 maps to argument 0.
        if(callsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam && arTypeBeingExitedFrom instanceof ArMethod) {
            ArMethod arMethodBeingExitedFrom = (ArMethod) arTypeBeingExitedFrom;
            if(projectContext.isDispatchedViaInstance(methodInvocation, arMethodBeingExitedFrom)) {
                return paramIdx - 1;
            }
        }
        if(arTypeBeingExitedFrom instanceof ArMethod) {
            ArMethod arMethodBeingExitedFrom = (ArMethod) arTypeBeingExitedFrom;
            // The same shift by one applies when the exited method's extension method flag is set
            // and the call is dispatched via an instance. This is checked after the named-argument
            // lookup, so named arguments are never shifted.
            if((Flags.EXTENSION_METHOD & arMethodBeingExitedFrom.getFlags()) != 0 && projectContext.isDispatchedViaInstance(methodInvocation, arMethodBeingExitedFrom)) {
                return paramIdx - 1; // this argument will be skipped and 0 index means argument for this parameter
            }
        }
        // Otherwise parameter and argument indices are the same.
        return paramIdx;
    }

    public AnalysisState<V> normalizeStateForPartialSummary(AnalysisState<V> state, ArNode arStmt) {
        return state;
    }

    public abstract IEntryStateProcessor mkEntryStateProcessorForIsolatingCallsOrNull(ArInvocation invocation, ArType arType);

    /**
     * Values for {@link ArMethodInvocation} instance and explicit arguments bindings.
     *
     * @param instanceValuesOrNull values for invocation instance, null when it is not instance call.
     * @param explicitArgumentsValues          values for explicit invocation arguments.
     * @param <T>      type of values.
     */
    public record ArgumentValues<T>(Pair<Set<T>, ArNode> instanceValuesOrNull, List<Pair<Set<T>, ArNode>> explicitArgumentsValues) {
    }
    /**
     * Record equality uses both name and scope, so the same name in two scopes counts as two
     * entries in the keep sets.
     */
    public record NameInScope(String name, ArType scope) {}
}
