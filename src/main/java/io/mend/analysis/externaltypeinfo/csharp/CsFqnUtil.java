/*
 * Builds and inspects .NET-style FQN strings in which each slash-separated component carries a
 * kind prefix, as in "/n:System/t:Object" from mkSystemTypeFqn. The constants fix those prefixes,
 * groups of them, and well-known FQNs such as System.Object, System.Void and the proxy types for
 * arrays, pointers and lambdas. The is*Fqn and isDirectlyInType checks classify a string by the
 * prefix of its last or enclosing component through FqnUtils helpers.
 * fillInAllEnclosingNamespaceFqns splits an FQN at every slash and adds to a caller-supplied map
 * from container to members. Everything is static and no field is ever reassigned.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.util.FqnUtils;
import io.mend.core.util.StringCanonifier;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class CsFqnUtil
{
//------------------------------------------------------------------------------------------------------------------------

  // prefixes
  public static final String FQN_PREFIX_START = "/";

  public static final String NAMESPACE_PFIX = "/n:";
  public static final String TYPE_PFIX = "/t:";
  public static final String METHOD_PFIX = "/m:";
  public static final String CONSTRUCTOR_PFIX = "/ctor:";
  public static final String DESTRUCTOR_PFIX = "/dtor:";
  public static final String PROPERTY_PFIX = "/p:";
  public static final String FIELD_PFIX = "/f:";
  public static final String ENUM_MEMBER_PFIX = "/enumMember:";
  public static final String OPERATOR_PFIX = "/op:";
  public static final String CONVERSION_OPERATOR_PFIX = "/convOp:";
  public static final String PARAMETER_PFIX = "/pa:";

  /**
   * Immutable list of every kind prefix declared above; a new prefix constant is not part of it
   * unless it is added here too.
   */
  public static final List<String> ALL_PFIXES_LIST = List.of(
    NAMESPACE_PFIX,
    TYPE_PFIX,
    METHOD_PFIX,
    CONSTRUCTOR_PFIX,
    DESTRUCTOR_PFIX,
    PROPERTY_PFIX,
    FIELD_PFIX,
    ENUM_MEMBER_PFIX,
    OPERATOR_PFIX,
    CONVERSION_OPERATOR_PFIX,
    PARAMETER_PFIX
  );

  public static final String PROXY_NAMESPACE_FQN = FqnUtils.annotateEachDotSeparatedComponentOrNull(
    "IO.Mend.Analysis.Proxy",
    NAMESPACE_PFIX
  );

  public static final String UNKOWN_TYPE_FQN = FqnUtils.annotateEachDotSeparatedComponentOrNull(
    "IO.Mend.Analysis",
    NAMESPACE_PFIX
  ) + TYPE_PFIX + "UnknownType";

  public static final List<String> NAMESPACE_OR_TYPE_PFIX_LIST = List.of(
    NAMESPACE_PFIX,
    TYPE_PFIX
  );

  public static final List<String> NAMESPACE_PFIX_LIST = List.of(
    NAMESPACE_PFIX
  );

  public static final List<String> TYPE_PFIX_LIST = List.of(
    TYPE_PFIX
  );

  public static final List<String> PROPERTY_PFIX_LIST = List.of(
    PROPERTY_PFIX
  );

  public static final List<String> FIELD_OR_PROPERTY_OR_PARAM_PFIX_LIST = List.of(
    PROPERTY_PFIX,
    FIELD_PFIX,
    PARAMETER_PFIX
  );

  public static final List<String> FIELD_OR_PROPERTY_OR_PARAM_OR_TYPE_PFIX_LIST =  List.of(
    PROPERTY_PFIX,
    FIELD_PFIX,
    PARAMETER_PFIX,
    TYPE_PFIX
  );

  public static final List<String> METHOD_PFIX_LIST = List.of(
    METHOD_PFIX
  );

  /**
   * mkSystemTypeFqn reads no static field, only a literal, so these initializers get the right
   * value whatever the order of the fields above.
   */
  public static final String SYSTEM_OBJECT_FQN = mkSystemTypeFqn("Object");

  public static final Set<String> SYSTEM_OBJECT_FQN_SET = Set.of(SYSTEM_OBJECT_FQN);

  public static final String SYSTEM_VOID_FQN = mkSystemTypeFqn("Void");

  public static final Set<String> SYSTEM_VOID_FQN_SET = Set.of(SYSTEM_VOID_FQN);

  public static final String FQN_OF_DELEGATE_SUPER_CLASS = mkSystemTypeFqn("MulticastDelegate");
  public static final String FQN_OF_ENUM_SUPER_CLASS = mkSystemTypeFqn("Enum");

  public static final String FQN_OF_ARRAY_PROXY = PROXY_NAMESPACE_FQN + TYPE_PFIX + "Array";
  public static final String FQN_OF_POINTER_PROXY = PROXY_NAMESPACE_FQN + TYPE_PFIX + "Pointer";
  public static final String FQN_OF_LAMBDA_PROXY = PROXY_NAMESPACE_FQN + TYPE_PFIX + "Lambda";

  public static final String APPLY_METHOD_NAME = "Apply";

//------------------------------------------------------------------------------------------------------------------------

  public static void fillInAllEnclosingNamespaceFqns(String fqn, Map<String, Set<String>> fqnToAnnotatedMemberNames) {
      // walk backwards from the end of the FQN; at each '/' register the enclosing FQN together with its direct member
      int endIdx = fqn.length();
      // lastEndIdx keeps the end of the previous component, so each step's member runs from the
      // slash just found up to that point.
      int lastEndIdx = 0;
      while (endIdx > 0) {
        lastEndIdx = endIdx;
        // Searching from endIdx-1 skips the slash found on the last pass. For "/n:System/t:Object"
        // the first pass maps "/n:System" to "/t:Object". The next pass finds the leading slash at
        // index 0 and maps the text before it to "/n:System", and then endIdx is 0 so the loop
        // ends.
        endIdx = fqn.lastIndexOf('/', endIdx-1);
        // A string with no slash at all adds nothing to the map.
        if (endIdx < 0) {
          break;
        }
        String currentFqn = StringCanonifier.get(
          // cut off last component
          fqn.substring(0, endIdx)
        );
        String member = StringCanonifier.get(
          fqn.substring(endIdx, lastEndIdx)
        );
        // Members go into a HashSet, so registering the same FQN twice, or two FQNs under one
        // container, stores each member once.
        fqnToAnnotatedMemberNames.computeIfAbsent(currentFqn, x -> new HashSet<>()).add(member);
      }
  }

//------------------------------------------------------------------------------------------------------------------------

  public static boolean isTypeFqn(String fqnCandidate) {
    // FqnUtils.mkLastLevelZeroSlashStartingFrom scans back from the last character for the slash
    // that opens the final component, and the result is whether TYPE_PFIX begins there. An empty
    // string or a negative index gives false.
    int endIdx = fqnCandidate.length();
    if (endIdx > 0) {
      int slashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqnCandidate, endIdx-1);
      if (slashIdx >= 0) {
        return fqnCandidate.startsWith(TYPE_PFIX, slashIdx);
      }
    }
    return false;
  }

  /**
   * If the whole FQN is a namespace FQN (not only a containing entity of some type like field, method, etc).
   */
  public static boolean isNamespaceFqn(String fqn) {
    // Same scan as isTypeFqn but tests NAMESPACE_PFIX, so a namespace followed by a type or member
    // component yields false.
    int endIdx = fqn.length();
    if (endIdx > 0) {
      int slashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqn, endIdx - 1);
      if (slashIdx >= 0) {
        return fqn.startsWith(NAMESPACE_PFIX, slashIdx);
      }
    }
    return false;
  }

  /**
   * Returns true if this FQN represents a parameter in a method. 
   */
  public static boolean isParameterFqn(String fqn) {
    int endIdx = fqn.length();
    if (endIdx > 0) {
      int slashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqn, endIdx - 1);
      if (slashIdx >= 0) {
        return fqn.startsWith(PARAMETER_PFIX, slashIdx);
      }
    }
    return false;
  }

//------------------------------------------------------------------------------------------------------------------------

  public static String mkSystemTypeFqn(String typeNameInSystem) {
    // The prefixes are written as literals, so "Object" becomes "/n:System/t:Object" and a change
    // to NAMESPACE_PFIX or TYPE_PFIX is not picked up here.
    return StringCanonifier.get("/n:System/t:" + typeNameInSystem);
  }

//------------------------------------------------------------------------------------------------------------------------

  /**
   * Is the entity with this FQN directly contained in a type?
   */
  public static boolean isDirectlyInType(String fqn) {
    String container = FqnUtils.cutOffLastComponent(fqn);
    if (null == container) { 
      return false;
    }

    // Objects.equals lets a null prefix count as not equal to TYPE_PFIX instead of throwing.
    String containerPfix = FqnUtils.mkPfixOfLastComponentOrNull(container); 
    return Objects.equals(containerPfix, TYPE_PFIX);
  }

//------------------------------------------------------------------------------------------------------------------------

  public static boolean looksLikeATypeFqn(String candidate) {
    if (!candidate.startsWith(FQN_PREFIX_START)) { 
      return false;
    }

    String lastComponent = FqnUtils.mkLastComponentOrNull(candidate); 
    if (null == lastComponent 
        || !lastComponent.startsWith(TYPE_PFIX)) 
    {
      return false;
    }
    // A type component that still holds a dot, e.g. "/t:System.Object", is rejected, while
    // "/n:System/t:Object" passes all three checks.
    return -1 == lastComponent.indexOf('.');
  }

  /**
   * Transforms e.g. System.Text.StringBuilder into /n:System/n:Text/t:StringBuilder
   */
  public static String mkPfixedTypeFqnFromNakedTypeFqn(String nakedTypeFqn) {
    // split takes a regex, hence "[.]" for a literal dot. Trailing empty pieces are dropped, so
    // "A.B." gives "/n:A/t:B", and a name without dots becomes a single type component.
    String[] split = nakedTypeFqn.split("[.]");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < split.length; i++) {
      if (i == split.length -1) {
        sb.append(CsFqnUtil.TYPE_PFIX);
      } else {
        sb.append(CsFqnUtil.NAMESPACE_PFIX);
      }

      sb.append(split[i]);
    }
    return sb.toString();
  }

//------------------------------------------------------------------------------------------------------------------------

}
