/*
 * Process-wide shared canonifier that returns one canonical instance for each distinct string
 * value.
 */
package io.mend.core.util;

public class StringCanonifier {

  private static final SynchronizedCanonifier<String> INSTANCE = new SynchronizedCanonifier<>();

  public static synchronized String get(String s) {
    return INSTANCE.get(s);
  }
}
