/*
 * Holds timing, cache and vulnerability counters for one reachability scan, and merge folds one
 * scan's counters into another so a caller can total several scans. Lombok supplies accessors and
 * an empty constructor. The six-argument constructor fills only the analysis, graph, cache and
 * bad-element fields, and leaves the rest at their defaults with an empty detected set.
 */
package com.soltavex.prioritize.common.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ScanMetrics {

  private long totalDurationMillis;
  private long parseEntryEdgesDurationMillis;
  private long analysisDurationMillis;
  private long buildDepGraphsDurationMillis;
  private int localCacheHits;
  private int globalCacheHits;
  private int globalCacheMisses;
  private Set<String> vulsDetected = new HashSet<>();
  private boolean invalidDepFailure;
  private Map<String, Set<String>> badElementVuls = new HashMap<>();
  private long totalMemoryUsageMb;

  public ScanMetrics(long analysisDurationMillis, long buildDepGraphsDurationMillis, int localCacheHits,
                     int globalCacheHits, int globalCacheMisses, Map<String, Set<String>> badElementVuls) {
    this.analysisDurationMillis = analysisDurationMillis;
    this.buildDepGraphsDurationMillis = buildDepGraphsDurationMillis;
    this.localCacheHits = localCacheHits;
    this.globalCacheHits = globalCacheHits;
    this.globalCacheMisses = globalCacheMisses;
    // The map is kept as given, not copied, so merge later writes into the caller's map.
    this.badElementVuls = badElementVuls;
  }

  /**
   * Durations and cache counts add up, and detected names form a union. A bad-element entry with a
   * key already present is replaced by the incoming set. Total duration, entry-edge parse time,
   * memory and the failure flag stay as they were.
   */
  public void merge(ScanMetrics scanMetrics) {
    this.analysisDurationMillis += scanMetrics.getAnalysisDurationMillis();
    this.buildDepGraphsDurationMillis += scanMetrics.getBuildDepGraphsDurationMillis();
    this.localCacheHits += scanMetrics.getLocalCacheHits();
    this.globalCacheHits += scanMetrics.getGlobalCacheHits();
    this.globalCacheMisses += scanMetrics.getGlobalCacheMisses();
    this.badElementVuls.putAll(scanMetrics.getBadElementVuls());
    this.vulsDetected.addAll(scanMetrics.getVulsDetected());
  }

}
