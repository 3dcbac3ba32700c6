/*
 * Maps each URL to the set of verbs recorded for it, upper-casing verbs on insertion so that "get"
 * and "GET" merge into one entry.
 */
package io.mend.core.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@DoNotObfuscate
public class UrlData extends HashMap<String, Set<String>> {
  public static UrlData of(String url, Set<String> verbs) {
    UrlData result = new UrlData();
    Set<String> tgtSetForVerbs = result.addUrl(url);
    for (String verb : verbs) {
      tgtSetForVerbs.add(verb.toUpperCase());
    }
    return result;
  }

  /**
   * Returns the live verb set for the URL, creating an empty one first if needed, so callers add
   * verbs straight into the map.
   */
  public Set<String> addUrl(String url) {
    return computeIfAbsent(url, x -> new HashSet<>());
  }

  public void addUrlWithVerbs(String url, Collection<String> verbs) {
    Set<String> verbTgt = addUrl(url);
    for (String verb : verbs) {
      verbTgt.add(verb.toUpperCase());
    }
  }

  public UrlData mkCopy() {
    UrlData result = new UrlData();
    MapUtil.addEntries(result, this);
    return result;
  }
}
