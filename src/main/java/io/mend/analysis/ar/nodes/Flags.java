/*
 * Declaration modifiers as bit flags, each constant a distinct bit, combined with | and tested by
 * mask.
 */
package io.mend.analysis.ar.nodes;

public class Flags {
  public static final int NONE = 0;
  public static final int STATIC = 1 << 0;
  public static final int FINAL = 1 << 1;
  public static final int EXTENSION_METHOD = 1 << 2;
  public static final int PRIVATE = 1 << 3;
  public static final int PROTECTED = 1 << 4;
  public static final int PUBLIC = 1 << 5;
  public static final int ABSTRACT = 1 << 6;
  public static final int NON_CONSTRUCTOR_INSTANCE_INIT_HELPER_METHOD = 1 << 7;
  public static final int PYTHON_STYLE_CLASS_METHOD = 1 << 8;
  public static final int SYNTHETIC = 1 << 9;
  public static final int VIRTUAL = 1 << 10;

  public static boolean isFlag(int flags, int flag) {
    // A multi-bit mask matches if any one of its bits is set; flags STATIC | FINAL = 3 gives true
    // for FINAL (2) and false for PRIVATE (8).
    return 0 != (flag & flags);
  }

  public static boolean isStatic(int flags) {
    return 0 != (STATIC & flags);
  }

  public static boolean isFinal(int flags) {
    return 0 != (FINAL & flags);
  }

  public static boolean isNonConstructorInstanceInitHelperMethod(int flags) {
    return 0 != (NON_CONSTRUCTOR_INSTANCE_INIT_HELPER_METHOD & flags);
  }

  public static boolean isAbstract(int flags) {
    return 0 != (ABSTRACT & flags);
  }
}
