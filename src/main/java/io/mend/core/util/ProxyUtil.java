/*
 * Holds the class name and the get, set and add method names that identify an array proxy type.
 */
package io.mend.core.util;

public class ProxyUtil {
  public static final String ARRAY_PROXY_CLASS_FQN = "io.mend.sast.ArrayProxy";
  public static final String ARRAY_PROXY_METHOD_GET = "get";
  public static final String ARRAY_PROXY_METHOD_SET = "set";
  public static final String ARRAY_PROXY_METHOD_ADD = "add";
}
