/*
 * Converts a string into a value of a requested String, boxed or primitive type. parseAs throws on
 * bad or unsupported input, while parseAsOrNull wraps it, logs a warning and returns null instead.
 */
package io.mend.core.util;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SimpleValueParsing {

  /**
   * Any exception from parseAs, including an unsupported target type or null input, is logged with
   * the optional description and turned into null.
   */
  public static <T> T parseAsOrNull(String input, Class<T> tgtType, String errorDescOnFailureOrNull) {
    try {
      @SuppressWarnings("unchecked") T result = (T) parseAs(input, tgtType);
      return result;
    } catch (Exception ex) {
      if (null == errorDescOnFailureOrNull) {
        log.warn("Unable to parse {} as {}", input, tgtType.getName(), ex);
      } else {
        log.warn("Unable to parse {} as {} ({})", input, tgtType.getName(), errorDescOnFailureOrNull, ex);
      }
      return null;
    }
  }

  public static Object parseAs(String input, Class<?> tgtType) throws Exception {
    if (tgtType == String.class) {
      return input;
    } else if (tgtType == Character.class || tgtType == char.class) {
      // Takes only the first character, so "abc" gives 'a'; an empty string throws
      // StringIndexOutOfBoundsException.
      return input.charAt(0);
    } else if (tgtType == Boolean.class || tgtType == boolean.class) {
      // Never throws: any text other than "true", in any letter case, yields false.
      return Boolean.parseBoolean(input);
    } else if (tgtType == Byte.class || tgtType == byte.class) {
      // Text out of range for the type, such as "200" for a byte, throws NumberFormatException.
      return Byte.parseByte(input);
    } else if (tgtType == Short.class || tgtType == short.class) {
      return Short.parseShort(input);
    } else if (tgtType == Integer.class || tgtType == int.class) {
      return Integer.parseInt(input);
    } else if (tgtType == Long.class || tgtType == long.class) {
      return Long.parseLong(input);
    } else if (tgtType == Float.class || tgtType == float.class) {
      return Float.parseFloat(input);
    } else if (tgtType == Double.class || tgtType == double.class) {
      return Double.parseDouble(input);
    } else {
      // Any other target type, such as BigDecimal, fails here.
      throw new Exception("Unsupported class for parsing: " + tgtType);
    }
  }
}
