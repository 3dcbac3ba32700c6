/*
 * Stores and looks up per-type method summaries keyed by entry state, plus per-node partial
 * (callee) summaries, for one analysis kind. Summaries live as indexes from the state cache
 * manager in one of two tiers. The project-wide all-batches map is keyed only by analysis kind and
 * type. It is used when that cache is enabled, the type is an ArFile and the entry state has no
 * variables. Otherwise the local per-instance map is used. Every stored state is first deeply
 * canonified, and lookups that find nothing return the bottom state.
 */
package io.mend.analysis.solver.impl;

import io.mend.analysis.AnalysisKind;
import io.mend.analysis.AnalysisState;
import io.mend.analysis.DebugHelper;
import io.mend.analysis.UnsynchronizedAnalysisStateCanonifier;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.solver.impl.dto.CacheStateIndex;
import io.mend.analysis.solver.impl.dto.CacheStateIndex.CacheStateType;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.cache.state.ProjectStateCache;
import io.mend.analysis.utils.cache.state.ProjectStateCache.AllBatchesCacheKey;
import io.mend.analysis.utils.cache.state.StateCacheManager;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Solver state for a particular {@link AnalysisKind}.
 */
public class SolverState<V extends Serializable> {

	/**
	 * Bottom state.
	 */
	private final AnalysisState<V> bottom;

	/**
	 * Mapping of {@link ArType} to cache indexes of entry states to cache indexes of summaries.
	 */
	private final Map<ArType, Map<CacheStateIndex, CacheStateIndex>> arTypeToEntryStateToSummary = new HashMap<>();

	/**
	 * Part of every all-batches key, so summaries of different analysis kinds stored in the shared
	 * project cache get distinct keys.
	 */
	private final AnalysisKind analysisKind;

	/**
	 * Holds the all-batches map from (analysis kind, type) to a summary index.
	 */
	private final ProjectStateCache projectStateCache;

	/**
	 * Mapping of the nodes to entry states to partial invocation (callee summary) states at each {@link ArNode}.
	 */
	private final Map<ArNode, Map<AnalysisState<V>, AnalysisState<V>>> arNodeToEntryStateToPartialSummary =
			new HashMap<>();

	/**
	 * Converts states to CacheStateIndex values per tier and back; a null from either direction is
	 * treated as "no summary".
	 */
	private final StateCacheManager<V> stateCacheManager;

	/**
	 * Mapping of {@link ArType} to entry states of stored summaries, including only states that meet a configured
	 * minimum number of variables.
	 */
	private final Map<ArType, List<AnalysisState<V>>> arTypeToWideningRelevantSummaries = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param bottom Bottom state for the lattice.
	 * @param analysisKind Kind of the analysis this state is used for.
	 */
	public SolverState(AnalysisState<V> bottom, AnalysisKind analysisKind, ProjectStateCache projectStateCache,
					   StateCacheManager<V> stateCacheManager) {
		this.bottom = bottom;
		this.analysisKind = analysisKind;
		this.projectStateCache = projectStateCache;
		this.stateCacheManager = stateCacheManager;
	}

	/**
	 * Returns either a summary state (intra-procedural) for the input parameters {@code arType} and
	 * {@code stateAtEntry} or, if not available, a bottom state.
	 *
	 * @param key {@link Pair} of {@link ArType} and state at entry.
	 * @return the summary state if available, else bottom.
	 */
	public AnalysisState<V> getSummary(Pair<ArType, AnalysisState<V>> key, boolean localCacheOnly) {
		final ArType arType = key.first;
		final AnalysisState<V> entryState = key.second;

		// Passing localCacheOnly forces the LOCAL tier even for a zero-variable ArFile entry
		// state.
		boolean isAllBatches = !localCacheOnly && shouldStoreForAllBatches(key);
		final CacheStateType stateType = isAllBatches ? CacheStateType.ALL_BATCHES : CacheStateType.LOCAL;

		// An entry state that was never indexed in the chosen tier cannot have a summary, so the
		// lookup ends in bottom. In the all-batches case this index only gates the lookup, because
		// that key ignores the entry state.
		CacheStateIndex entryStateIndex = stateCacheManager.getIndexOrNull(entryState, stateType);
		if (entryStateIndex != null) {
			final CacheStateIndex summaryStateIndex;
			if (isAllBatches) {
				AllBatchesCacheKey cacheKey = new AllBatchesCacheKey(analysisKind, arType);
				summaryStateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
			} else {
				// The empty default avoids a null check for types with no summaries yet.
				summaryStateIndex = arTypeToEntryStateToSummary.getOrDefault(arType, Map.of()).get(entryStateIndex);
			}

			if (summaryStateIndex != null) {
				// An index the manager cannot resolve falls through to bottom, as if nothing were
				// stored.
				AnalysisState<V> summary = stateCacheManager.getStateOrNull(summaryStateIndex);
				if (null != summary) {
					return summary;
				}
			}
		}

		return bottom;
	}

	/**
	 * Only types present in the local map are visited. putSummary always writes the local map, so
	 * types stored through it appear here, with their all-batches summary added if one exists. The
	 * set drops equal states.
	 */
	public Map<ArType, Set<AnalysisState<V>>> getSummaries() {
		Map<ArType, Set<AnalysisState<V>>> result = new HashMap<>();
		for (var e : arTypeToEntryStateToSummary.entrySet()) {
			ArType arType = e.getKey();
			Set<AnalysisState<V>> arTypeResults = new HashSet<>();
			for (CacheStateIndex stateIndex : e.getValue().values()) {
				AnalysisState<V> stateForIndex = stateCacheManager.getStateOrNull(stateIndex);
				if (null != stateForIndex) {
					arTypeResults.add(stateForIndex);
				}
			}

			AllBatchesCacheKey cacheKey = new AllBatchesCacheKey(analysisKind, arType);
			CacheStateIndex stateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
			if (stateIndex != null) {
				AnalysisState<V> stateForIndex = stateCacheManager.getStateOrNull(stateIndex);
				if (null != stateForIndex) {
					arTypeResults.add(stateForIndex);
				}
			}

			result.put(arType, arTypeResults);
		}

		return result;
	}

	/**
	 * Unlike the map variant, a list keeps duplicates: local summaries come first, then the
	 * all-batches summary if present.
	 */
	public Collection<AnalysisState<V>> getSummaries(ArType type) {
	    List<AnalysisState<V>> result = new LinkedList<>();
		for (CacheStateIndex stateIndex : arTypeToEntryStateToSummary.getOrDefault(type, Map.of()).values()) {
			AnalysisState<V> state = stateCacheManager.getStateOrNull(stateIndex);
            if (null != state) {
                result.add(state);
            }
		}

		AllBatchesCacheKey cacheKey = new AllBatchesCacheKey(analysisKind, type);
		CacheStateIndex stateIndex = projectStateCache.getArTypeToEntryStateToSummaryAllBatches().get(cacheKey);
		if (stateIndex != null) {
			AnalysisState<V> state = stateCacheManager.getStateOrNull(stateIndex);
			if (null != state) {
				result.add(state);
			}
		}

		return result;
	}

	public AnalysisState<V> getPartialSummary(Pair<ArNode, AnalysisState<V>> key) {
		// Lookup uses state equality, so a caller's state matches only if it equals the canonified
		// key stored by putPartialSummary; absent entries yield bottom.
		return arNodeToEntryStateToPartialSummary.getOrDefault(key.first, Map.of()).getOrDefault(key.second, bottom);
	}

	public boolean hasPartialSummary(Pair<ArNode, AnalysisState<V>> key) {
		// Tells a stored bottom summary apart from a missing one, which getPartialSummary cannot.
		return arNodeToEntryStateToPartialSummary.getOrDefault(key.first, Map.of()).containsKey(key.second);
	}

	public void putPartialSummary(
		Pair<ArNode, AnalysisState<V>> key,
		AnalysisState<V> value,
		UnsynchronizedAnalysisStateCanonifier canonifier
	) {
		// Key and value are replaced by their deeply canonified copies before storing.
		arNodeToEntryStateToPartialSummary.computeIfAbsent(key.first, x -> new HashMap<>()).put(
			canonifyDeeply(key.second, canonifier),
			canonifyDeeply(value, canonifier)
		);
	}

	public void putSummary(
			Pair<ArType, AnalysisState<V>> targetAndStateAtEntry,
			AnalysisState<V> summary,
			UnsynchronizedAnalysisStateCanonifier canonifier,
			boolean isForLocalOnlyAnalysis
	) {
		// Do not insert if the same summary is already there.
		if (this.getSummary(targetAndStateAtEntry, isForLocalOnlyAnalysis).equals(summary)) {
			// This also means a summary equal to bottom is never recorded for a new key, since
			// getSummary already returns bottom for it.
			return;
		}

		boolean isAllBatches = !isForLocalOnlyAnalysis && shouldStoreForAllBatches(targetAndStateAtEntry);
		final CacheStateType stateType = isAllBatches ? CacheStateType.ALL_BATCHES : CacheStateType.LOCAL;
		// The all-batches entry for (kind, type) is overwritten by the newest summary, whatever
		// its previous value was.
		if (isAllBatches) {
			final AllBatchesCacheKey cacheKey = new AllBatchesCacheKey(analysisKind, targetAndStateAtEntry.first);
			stateCacheManager.putState(canonifyDeeply(targetAndStateAtEntry.second, canonifier), stateType);
			CacheStateIndex summaryIndex = stateCacheManager.putState(canonifyDeeply(summary, canonifier), stateType);
			projectStateCache.getArTypeToEntryStateToSummaryAllBatches().put(cacheKey, summaryIndex);
		}

		// Runs for both tiers, so the local map always records the type and getSummaries can find
		// it.
		final CacheStateIndex saeIndex =
				stateCacheManager.putState(canonifyDeeply(targetAndStateAtEntry.second, canonifier), stateType);
		final CacheStateIndex summaryIndex = stateCacheManager.putState(canonifyDeeply(summary, canonifier), stateType);
		arTypeToEntryStateToSummary.computeIfAbsent(targetAndStateAtEntry.first, x -> new HashMap<>())
				.put(saeIndex, summaryIndex);

		if (DebugHelper.DETERMINISM_CHECK) {
			int stateComponentCount = targetAndStateAtEntry.second.mkVariableCount();
			DebugHelper.determinismCheck("putting summary with {} variables", stateComponentCount);
		}
		
		// Only entry states whose variable count reaches the configured minimum are recorded. The
		// original, uncanonified state is appended without a duplicate check.
		if (stateHasAtLeastAsManyVariables(targetAndStateAtEntry.second,
				Configuration.getInstance().getMinNumberOfVariablesForRelevancyInCountingSimulationsPerMethod())) {
			var arType = targetAndStateAtEntry.first;
			DebugHelper.determinismCheck("adding extra state to widening-relevant entries for {}", arType);
			if (arTypeToWideningRelevantSummaries.containsKey(arType)) {
				arTypeToWideningRelevantSummaries.get(arType).add(targetAndStateAtEntry.second);
			} else {
				arTypeToWideningRelevantSummaries.put(arType, new ArrayList<>(List.of(targetAndStateAtEntry.second)));
			}
		}
	}

	private AnalysisState<V> canonifyDeeply(AnalysisState<V> state, UnsynchronizedAnalysisStateCanonifier canonifier) {
		return state.mkDeeplyCanonifiedUnmodifiableCopy(canonifier);
	}

	private boolean shouldStoreForAllBatches(Pair<ArType, AnalysisState<V>> targetAndStateAtEntry) {
		// With the all-batches cache disabled, every summary goes to the LOCAL tier.
		if (!Configuration.getInstance().isAllBatchesCache()) {
			return false;
		}

		// For example, an ArFile with an entry state of 0 variables goes to ALL_BATCHES, while a
		// method type or a 1-variable state stays LOCAL.
		return targetAndStateAtEntry.first instanceof ArFile
				&& targetAndStateAtEntry.second.mkVariableCount() == 0;
	}

    private static <V extends Serializable>
    boolean stateHasAtLeastAsManyVariables(AnalysisState<V> stateAtEntry, int threshold) {
	    // Subtracts each scope's mapping count and returns as soon as the remainder reaches zero.
	    // For example, threshold 5 with scopes of sizes 2 and 3 gives 3, then 0, so true. With no
	    // scopes the result is false even for threshold 0.
	    for (var scope : stateAtEntry.getMappingTypes()) {
			var mappings = stateAtEntry.getMappings(scope);
			threshold -= mappings.size();
			if (threshold <= 0) {
				return true;
			}
		}
	    return false;
    }

	public void cleanAllPartialMappingsFor(ArType type, AnalysisState<V> stateAtEntry) {
		// Removes the entry state from the partial summaries of every statement of the type;
		// emptied inner maps are left in place, unlike in cleanPartialSummary.
		for (ArNode statement : type.getStatements()) {
			final var innerMap = arNodeToEntryStateToPartialSummary.get(statement);
			if (null != innerMap) {
				innerMap.remove(stateAtEntry);
			}
		}
	}

	public boolean hasSummary(Pair<ArType, AnalysisState<V>> targetAndStateAtEntry, boolean isForLocalOnlyAnalysis) {
		// In the all-batches tier, presence of the (kind, type) key is enough, regardless of the
		// entry state's index.
		if (!isForLocalOnlyAnalysis && shouldStoreForAllBatches(targetAndStateAtEntry)) {
			AllBatchesCacheKey cacheKey = new AllBatchesCacheKey(analysisKind, targetAndStateAtEntry.first);
			return projectStateCache.getArTypeToEntryStateToSummaryAllBatches().containsKey(cacheKey);
		}

		// Any other case is checked against the LOCAL tier only.
		CacheStateIndex keyStateIndex = stateCacheManager.getIndexOrNull(
				targetAndStateAtEntry.second, CacheStateType.LOCAL);

		if (keyStateIndex != null) {
			return arTypeToEntryStateToSummary.getOrDefault(targetAndStateAtEntry.first, Map.of())
					.containsKey(keyStateIndex);
		}

		return false;
	}

	public List<AnalysisState<V>> getWideningRelevantEntryStates(ArType type) {
		// The default list is not stored, so adding to it does not register any state.
		return arTypeToWideningRelevantSummaries.getOrDefault(type, new ArrayList<>());
	}

	public void cleanPartialSummary(ArNode arNode, AnalysisState<V> stateAtEntry) {
		// Drops the node's inner map once its last entry state is removed, so containsKey on the
		// outer map reflects only non-empty maps.
		if (arNodeToEntryStateToPartialSummary.containsKey(arNode)) {
			arNodeToEntryStateToPartialSummary.get(arNode).remove(stateAtEntry);
			if (arNodeToEntryStateToPartialSummary.get(arNode).isEmpty()) {
				arNodeToEntryStateToPartialSummary.remove(arNode);
			}
		}
	}
}
