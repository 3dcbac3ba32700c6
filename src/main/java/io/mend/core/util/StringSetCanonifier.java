/*
 * Process-wide shared canonifier that returns one canonical instance for each distinct set of
 * strings.
 */
package io.mend.core.util;

import java.util.Set;

public class StringSetCanonifier {
  private static final SynchronizedCanonifier<Set<String>> INSTANCE = new SynchronizedCanonifier<>();

  public static synchronized Set<String> get(Set<String> s) {
    return INSTANCE.get(s);
  }
}
