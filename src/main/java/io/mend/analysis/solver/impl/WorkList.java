package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.DotPrinter;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The work list believes that only one context is being analyzed.
 */
@Slf4j
public class WorkList<V extends Serializable> {
	
	/**
	 * Levels are kept top first: new levels are pushed at the head and polled from the head. A
	 * level that already exists but is no longer on the stack is re-added at the tail, so it is
	 * polled only after every level above it.
	 */
	private final Deque<WorkListLevel<V>> workListStack = new ArrayDeque<>();
	/**
	 * Set by poll() and read by the getters below, so those getters always refer to the level of
	 * the most recent poll.
	 */
	private WorkListLevel<V> lastPolledWorkListLevelOrNull;
	
	/**
	 * Per type, the newest level sits at index 0, so a lookup returns the most recently created
	 * level with an equal entry state. Weak references let levels that nothing else holds be
	 * collected. Cleared references are pruned during lookup.
	 */
	private final Map<ArType, List<WeakReference<WorkListLevel<V>>>> weakWorkListLevelRegistry = new HashMap<>();
	/**
	 * Holds strong references, so ArFile levels stay in the weak registry and can be reused even
	 * after they are popped off the stack.
	 */
	private final Set<WorkListLevel<V>> arFileWorkListLevels = new HashSet<>();
	
	private final Comparator<ArNode> comparator = new WorkListItemSameTypeComparator();
	
	private final UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier;
	/**
	 * A value of zero or less disables the call-depth limit.
	 */
	private final int maxWorkListLevelCallDepthOrZero;
	
	
	public WorkList(UnsynchronizedAnalysisStateCanonifier analysisStateCanonifier, int maxWorkListLevelCallDepthOrZero) {
		this.analysisStateCanonifier = analysisStateCanonifier;
		this.maxWorkListLevelCallDepthOrZero = maxWorkListLevelCallDepthOrZero;
	}
	
	public int size() {
		int result = 0;
		for (WorkListLevel<V> l : workListStack) {
			result += l.list.size();
		}
		return result;
	}
	
	public boolean isEmpty() {
		for (WorkListLevel<V> l : workListStack) {
			if (!l.list.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Precondition: isEmpty() must be false. Otherwise the loop runs past the last level, peek()
	 * returns null and the next access throws. Empty levels found on the way are popped for good,
	 * but they remain reachable through the registry.
	 */
	public Pair<ArNode, AnalysisState<V>> poll() {
		WorkListLevel<V> tos = workListStack.peek();
		while (tos.list.isEmpty()) {
			workListStack.pop();
			tos = workListStack.peek();
		}
		
		// The head of a level's list is its smallest item under the comparator.
		final ArNode result = tos.list.remove(0);
		lastPolledWorkListLevelOrNull = tos;
		// Every item of a level is returned with that level's canonified entry state, not with the
		// state it was pushed with.
		return new Pair<>(result, tos.stateAtEntry);
	}
	
	/**
	 * @param newItem Pair of arNode and analysisState
	 * @return true if newItem was not already at same location in work list
	 */
	public boolean push(Pair<ArNode, AnalysisState<V>> newItem) {
		return push(newItem, null, null);
	}
	
	/**
	 * @param newItem a pair of (1) a node that should be analyzed and
	 *                (2) the state at the 'beginning'/'entry' of the current MethodInvocation or TypeDeclaration scope, from when the item was polled;
	 *                <p>
	 *                Note that potentially the newItem pair should be enhanced/modified to have a field 'analysisStateLimitedToRelevantSymbols',
	 *                (or the analysisState field be modified in this way) because of relying on work list levels to achieve context sensitivity
	 *                in the static-member-analysis.
	 * @param callingInvocationOrNull a 2-tuple of (1) an invocation and (2) the state at the 'beginning'/'entry' of the current MethodInvocation or TypeDeclaration scope;
	 *                                if not null, this is to indicate that newItem is actually a method invocation and that processing of newItem
	 *                                has led to the evaluation of this invocation, which eventually will lead to the ArExitNode in the invoked method or TypeDeclaration
	 * @return true if newItem was not already at same location in work list
	 */
	public boolean push(Pair<ArNode, AnalysisState<V>> newItem,
		Pair<ArInvocation, AnalysisState<V>> callingInvocationOrNull,
		WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {
		final boolean result = push_inner(newItem, callingInvocationOrNull, callerWorkListLevelWhenProcessingExitOrNull);
		if (DebugHelper.DETERMINISM_CHECK) {
			if (null == callingInvocationOrNull) {
					DebugHelper.determinismCheck("pushing arNode #{}:{} for non-invocation to work list, resulted in {}", newItem.first.getId(), newItem.first, result);
			} else {
					DebugHelper.determinismCheck("pushing arNode #{}:{} for invocation {} to work list, resulted in {}", newItem.first.getId(), newItem.first, callingInvocationOrNull.first, result);
			}
		}
		return result;
	}
	
	/**
	 * @param newItem a pair of (1) a node that should be analyzed and
	 *                (2) the state at the 'beginning'/'entry' of the current MethodInvocation or TypeDeclaration scope, from when the item was polled;
	 *                <p>
	 *                Note that potentially the newItem pair should be enhanced/modified to have a field 'analysisStateLimitedToRelevantSymbols',
	 *                (or the analysisState field be modified in this way) because of relying on work list levels to achieve context sensitivity
	 *                in the static-member-analysis.
	 * @param callingInvocationOrNull a 2-tuple of (1) an invocation and (2) the state at the 'beginning'/'entry' of the current MethodInvocation or TypeDeclaration scope;
	 *                                if not null, this is to indicate that newItem is actually a method invocation and that processing of newItem
	 *                                has led to the evaluation of this invocation, which eventually will lead to the ArExitNode in the invoked method or TypeDeclaration
	 * @return true if newItem was not already at same location in work list
	 */
	private boolean push_inner(Pair<ArNode, AnalysisState<V>> newItem,
		Pair<ArInvocation, AnalysisState<V>> callingInvocationOrNull,
		WorkListLevel<V> callerWorkListLevelWhenProcessingExitOrNull) {
		// Only entry nodes may be pushed together with a calling invocation.
		assert null == callingInvocationOrNull || newItem.first instanceof ArEntryNode;
		
		int nextCallDepthOrZero = 0;
		WorkListLevel<V> callerLevelOrNull = null;
		if (null != callingInvocationOrNull) {
			// newItem is an ArEntryNode for an ArInvocation or ArTypeDeclaration
			callerLevelOrNull = findExistingLevelOrNull(callingInvocationOrNull.first.getContainingType(), callingInvocationOrNull.second);
			// If no caller level is found, the depth stays 0, so the limit below never rejects
			// that push.
			if (null != callerLevelOrNull) {
				// this is not allowed to be null, except for the 'entry node' of the AnalysisTriple
				final int callDepthOfCaller = callerLevelOrNull.callDepthWhenFirstEncounteredDuringSimulation;
				nextCallDepthOrZero = 1 + callDepthOfCaller;
			}
		}
		// Example: with a limit of 3 and a caller at depth 3, the next depth is 4 and the item is
		// dropped. A false return here cannot be told apart from the duplicate case.
		if (0 < maxWorkListLevelCallDepthOrZero && nextCallDepthOrZero > maxWorkListLevelCallDepthOrZero) {
			return false;
		}
		
		final WorkListLevel<V> targetLevel;
		if (null != callerWorkListLevelWhenProcessingExitOrNull) {
			// this will cause the new item to be added to the 'shared' invocation work list level of an earlier call to that method (re-use what has been created rather than planning to re-build)
			targetLevel = callerWorkListLevelWhenProcessingExitOrNull;
		} else {
			targetLevel = selectOrMkLevel(newItem.first.getContainingType(), newItem.second, nextCallDepthOrZero);
		}
		// This is a linear scan over the stack. selectOrMkLevel has already pushed newly created
		// levels, so only reused, popped levels get appended here.
		if (!workListStack.contains(targetLevel)) {
			workListStack.add(targetLevel);
		}
		
		// Return info is recorded even when the node itself turns out to be a duplicate below.
		if (null != callingInvocationOrNull && null != callerLevelOrNull) {
			registerReturnInfo(targetLevel, callingInvocationOrNull.first, callerLevelOrNull);
		}
		
		final LinkedList<ArNode> targetList = targetLevel.list;
		final ArNode newNode = newItem.first;
		if (!targetList.isEmpty()) {
			int indexToInsert = -1;
			int currIndex = -1;
			// This keeps the list ordered. The new node goes before the first existing item it
			// compares smaller than. Example: with execution orders [1, 3], a node of order 2 is
			// inserted at index 1. Equality is checked only up to that point.
			for (final ArNode existingItem : targetList) {
				++currIndex;  // init -1 + 1 starts at 0
				if (newNode.equals(existingItem)) {
					return false;
				}
				// Items of another containing type compare as 0 and are never passed over. A new
				// node therefore lands after them unless an earlier same-type item is larger.
				if (comparator.compare(newNode, existingItem) < 0) {
					indexToInsert = currIndex;
					break;
				}
			}
			if (indexToInsert == -1) {
				// the new item never compares smaller than an existing item, append it to end
				targetList.addLast(newNode);
				return true;
			}
			targetList.add(indexToInsert, newNode);
			return true;
		}
		targetList.addFirst(newNode);
		return true;
	}
	
	private WorkListLevel<V> selectOrMkLevel(ArType arType, AnalysisState<V> stateAtEntry, int newCallDepthOrZero) {
		WorkListLevel<V> result = findExistingLevelOrNull(arType, stateAtEntry);
		if (null == result) {
			// no level for this type and entry state yet, create and register one
			result = new WorkListLevel<>(arType, stateAtEntry.mkDeeplyCanonifiedUnmodifiableCopy(analysisStateCanonifier), newCallDepthOrZero);
			workListStack.push(result);
			weakWorkListLevelRegistry.computeIfAbsent(result.arType, x -> new ArrayList<>()).add(0, new WeakReference<>(result));
			if (arType instanceof ArFile) {
				arFileWorkListLevels.add(result);
			}
		}
		return result;
	}
	
	private WorkListLevel<V> findExistingLevelOrNull(ArType arType, AnalysisState<V> stateAtEntry) {
		// look up registered levels of the same type with an equal entry state, dropping collected references
		final List<WeakReference<WorkListLevel<V>>> candidates = weakWorkListLevelRegistry.getOrDefault(arType, List.of());
		for (int i = 0; i < candidates.size(); ++i) {
			final WeakReference<WorkListLevel<V>> ref = candidates.get(i);
			final WorkListLevel<V> workListLevel = ref.get();
			if (null == workListLevel) {
				// The post-decrement keeps i on the element that moved into the removed slot.
				candidates.remove(i--);
				if (candidates.isEmpty()) {
					// Once the list is empty, the type's entry is dropped. getOrDefault returns an
					// immutable empty list when the type is absent, but that list is never
					// modified because the loop does not run.
					weakWorkListLevelRegistry.remove(arType);
				}
				continue;
			}
			if (workListLevel.stateAtEntry.equals(stateAtEntry)) {
				return workListLevel;
			}
		}
		return null;
	}
	
	// TODO some of these should be private to this class, invoker can call those on the returned object
	public Set<ArInvocation> getInvocationsForWorkListLevelLastPolled() {
		// This returns a live view of the level's map, not a copy.
		return (null == lastPolledWorkListLevelOrNull? Set.of() : lastPolledWorkListLevelOrNull.returnInfos.keySet());
	}
	
	// TODO some of these should be private to this class, invoker can call those on the returned object
	public Set<WorkListLevel<V>> getCallerWorkListLevelsForLastPolledItem(ArInvocation invocation) {
		if (null == lastPolledWorkListLevelOrNull) {
			return Set.of();
		}
		final LinkedHashSet<WorkListLevel<V>> candidate = lastPolledWorkListLevelOrNull.returnInfos.get(invocation);
		return (null == candidate ? Set.of() : candidate);
	}
	
	/** For usage if the TransferFunction determines that a call was successful and control will not be transferred back to the call-site
	 *  (e.g. because source code is not available for all utilized libraries) and rather leads to another call within the analyzed direct call-level,
	 *  processing of this method then has the same context as when the algorithm at hand leads to the method being invoked.
	 *  <br/>This should not be used by other transfer-functions except those providing basis-natives. */
	// TODO some of these should be private to this class, invoker can call those on the returned object
	public WorkListLevel<V> getLastPolledWorkListLevelOrNull() {
		return lastPolledWorkListLevelOrNull;
	}
	
	/** For usage if the TransferFunction determines that a call was successful and control will not be transferred back to the call-site
	 *  (e.g. because source code is not available for all utilized libraries).
	 *  <br/>This should not be used by other transfer-functions except those providing basis-natives. */
	// TODO some of these should be private to this class, invoker can call those on the returned object
	public void registerReturnItem(ArInvocation invocation, WorkListLevel<V> callingWorkListLevel,
		ArType arTypeCalled, AnalysisState<V> stateAtEntryInTypeCalled) {
		// The computed depth is not checked against maxWorkListLevelCallDepthOrZero here.
		final WorkListLevel<V> returningWorkListLevel = selectOrMkLevel(arTypeCalled, stateAtEntryInTypeCalled,
			1 + callingWorkListLevel.callDepthWhenFirstEncounteredDuringSimulation); // should the direct recursion-limit check ensure we can never actually land here??
		registerReturnInfo(returningWorkListLevel, invocation, callingWorkListLevel);
	}
	
	private void registerReturnInfo(WorkListLevel<V> calledLevel, ArInvocation invocation, WorkListLevel<V> callerLevel) {
		// A TreeMap with no comparator needs ArInvocation keys that are mutually comparable.
		// Callers are kept in the order they were first registered, and duplicates collapse.
		calledLevel.returnInfos.computeIfAbsent(invocation, x -> new LinkedHashSet<>()).add(callerLevel);
	}
	
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder("WorkList size:").append(size());
		// Prints from the bottom of the stack to the top. The top level, which is polled next,
		// comes last.
		final Iterable<WorkListLevel<V>> iterable = () -> workListStack.descendingIterator();
		for (WorkListLevel<V> oneStackElement : iterable) {
			for (final ArNode analysisNode : oneStackElement.list) {
				result.append("\n\t").append(analysisNode.getFilepathOrNull()).append("\tid:").append(analysisNode.getId());
			}
		}
		return result.toString();
	}
	
	// package-private
	static class WorkListLevel<V extends Serializable> {
		final ArType arType;
		final AnalysisState<V> stateAtEntry;
		/**
		 * This is fixed when the level is created. A later reuse from a deeper or shallower caller
		 * does not update it.
		 */
		final int callDepthWhenFirstEncounteredDuringSimulation;
		
		/**
		 * Maps each invocation that entered this level to the levels it must return to.
		 */
		final TreeMap<ArInvocation, LinkedHashSet<WorkListLevel<V>>> returnInfos = new TreeMap<>();
		final LinkedList<ArNode> list = new LinkedList<>();
		
		public WorkListLevel(ArType arType, AnalysisState<V> stateAtEntry, int callDepth) {
			this.arType = arType;
			this.stateAtEntry = stateAtEntry;
			callDepthWhenFirstEncounteredDuringSimulation = callDepth;
		}
		
		@Override
		public String toString() {
			return String.format("WLL: %s\n  %d,%s@%s", list, callDepthWhenFirstEncounteredDuringSimulation, arType, stateAtEntry);
		}
	}
	
	
	// normal work list application
	// the items are always just compared versus other items of the same type, making modulo-transparency irrelevant,
	// (in the concurrent analysis, it is relevant).
	static class WorkListItemSameTypeComparator implements Comparator<ArNode> { // package-private
		private static final Logger log = LoggerFactory.getLogger(WorkListItemSameTypeComparator.class);
		
		@Override
		public int compare(ArNode firstNode, ArNode secondNode) {
			log.trace(">> compare: o1: {}, o2: {}", firstNode.getId(), secondNode.getId());
			if (log.isTraceEnabled()) {
				log.trace(new DotPrinter().toDot(firstNode.getContainingType()));
			}
			
			int result = 0;
			// Nodes of different containing types are unordered (0). Within one type, entry nodes
			// come first, then execution order, then id. Exit nodes come last.
			if (!firstNode.getContainingType().equals(secondNode.getContainingType())) {
				log.trace("<< compare o1: {}, o2: {} returns: {}", firstNode.getId(), secondNode.getId(), result);
				return result;
			}
			
			// If both are entry nodes, the first branch returns -1 in both directions, so the
			// order then depends on which node is the new one.
			if (firstNode.equals(secondNode)) {
				result = 0;
			} else if (firstNode instanceof ArEntryNode || secondNode instanceof ArExitNode) {
				// execution order is only correct within method/function bodies
				// entry nodes (of type declarations/method-function-bodies) should arguably be processed as soon as possible,
				// their origin only has an execution order by a fluke of implementation in the UseDefAstVisitor
				result = -1;
			} else if (secondNode instanceof ArEntryNode || firstNode instanceof ArExitNode) {
				// exit nodes (of type declarations/method-function-bodies) should arguably be processed last in the containing type-declaration)
				result = 1;
			} else if (firstNode.getExecutionOrder() < secondNode.getExecutionOrder()) {
				result = -1;
			} else if (secondNode.getExecutionOrder() < firstNode.getExecutionOrder()) {
				result = 1;
			} else {
				// the exec order of exit nodes is not properly assigned by the UseDefAstVisitor
				result = Integer.compare(firstNode.getId(), secondNode.getId());
			}
			log.trace("<< compare o1: {}, o2: {} returns: {}", firstNode.getId(), secondNode.getId(), result);
			return result;
		}
	}
}
