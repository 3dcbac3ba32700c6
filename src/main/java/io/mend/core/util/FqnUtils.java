package io.mend.core.util;

import io.mend.core.ISymbolTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * static functions to handle fqns and fqns with type arguments.
 */
public class FqnUtils {

  // language specific key for suppressing an element in traces.
  public static final String SUPPRESS_IN_TRACE__LANG_SPEC_KEY = "suppressInTrace";

  // marker fqn for fqns that could not be resolved.
  public static final String NOTRESOLVED = "NOTRESOLVED";


  /**
   * Drops every <...> span, including nested ones, and keeps the text around and after them, e.g.
   * "a.B<c.D<e>>.F" gives "a.B.F". Unbalanced brackets are not checked: extra '>' makes level
   * negative and drops the rest.
   */
  public static String removeTypeArgumentsFromFqn(String fqnPerhapsWithTypeArguments) {
    int pos = fqnPerhapsWithTypeArguments.indexOf('<');
    if (-1 == pos) {
      return fqnPerhapsWithTypeArguments;
    }
    StringBuilder sb = new StringBuilder(fqnPerhapsWithTypeArguments.substring(0, pos));
    int level = 1;
    // Starts at level 1 because the first '<' was consumed by the substring above.
    for (int i = pos + 1, len = fqnPerhapsWithTypeArguments.length(); i < len; i++) {
      char ch = fqnPerhapsWithTypeArguments.charAt(i);
      if (ch == '<') {
        level++;
      } else if (ch == '>') {
        level--;
      } else if (level == 0) {
        sb.append(ch);
      }
    }
    return sb.toString();
  }


  /**
   * @return null if fqn does not end on '>'.
   */
  public static List<String> extractTypeArgumentsFromFqnOrNull(String fqnPerhapsWithTypeArguments) {
    if (!fqnPerhapsWithTypeArguments.endsWith(">")) {
      return null;
    }
    LinkedList<String> result = new LinkedList<>();
    int level = 1;
    int lastEndPos = fqnPerhapsWithTypeArguments.length() - 1;
    for (int i = lastEndPos - 1; i >= 0; i--) {
      char ch = fqnPerhapsWithTypeArguments.charAt(i);
      if (ch == '>') {
        level++;
      } else if (ch == '<') {
        // The matching '<' closes the list; the first argument lies between it and the last comma
        // seen.
        if (0 == --level) {
          result.add(0, fqnPerhapsWithTypeArguments.substring(i + 1, lastEndPos));
          return result;
        }
      } else if (ch == ',' && level == 1) {
        result.add(0, fqnPerhapsWithTypeArguments.substring(i + 1, lastEndPos));
        lastEndPos = i;
      }
    }
    return null;
  }

  /**
   * @return null, when no dot exists outside of type arguments (e.g. for "kk", or "/ar/io:java/lang/List<int>")
   */
  public static String cutOffLastDotOrNull(String name) {
    int depth = 0;
    for (int i = name.length() - 1; i >= 0; i--) {
      char ch = name.charAt(i);
      if ('>' == ch) {
        depth++;
      } else if ('<' == ch) {
        depth--;
      }
      if (ch == '.' && 0 == depth) {
        return name.substring(0, i);
      }
    }
    return null;
  }

  /**
   * Despite the name, this splits at top-level commas, not dots, e.g. "A<B,C>,D" gives ["A<B,C>",
   * "D"]. An empty input yields one empty string, and a trailing comma yields a trailing empty
   * string.
   */
  public static List<String> splitAtLevel0Dots(String fqnPerhapsWithTypeArguments) {
    ArrayList<String> result = new ArrayList<>();
    int level = 0;
    StringBuilder sb = new StringBuilder();
    for (int i = 0, len = fqnPerhapsWithTypeArguments.length(); i < len; i++) {
      char ch = fqnPerhapsWithTypeArguments.charAt(i);
      if (ch == '<') {
        level++;
      } else if (ch == '>') {
        level--;
      }
      if (ch == ',' && level == 0) {
        result.add(sb.toString());
        sb.setLength(0); // allows using sb in next iteration
      } else {
        sb.append(ch);
      }
    }
    result.add(sb.toString());
    return result;
  }

  /**
   * Keeps the text before the maxSegments-th top-level dot, e.g. "a.b.c" with 2 gives "a.b". With
   * maxSegments 0 the check matches at index 0 and returns "". With fewer dots the whole name is
   * returned.
   */
  public static String limitToSegments(String name, int maxSegments) {

    int depth = 0;
    int count = 0;

    for (int i = 0; i < name.length();i++) {

      var ch = name.charAt(i);

      if ('<' == ch) {
        depth++;
      }
      else if ('>' == ch) {
        depth--;
      }

      if ((ch == '.') && (0 == depth)) {
        count += 1;
      }
      // Checked after counting, so the substring ends just before the dot that reached the limit.
      if (maxSegments == count) {
        return name.substring(0, i);
      }

    }

    return name;
  }

  /**
   * gets supertypes with all type arguments removed.
   *
   * the supertypes gotten here are especially meant to be used for querying methods of supertypes
   * for overriding, e.g., java types.. So the type arguments do not make much sense.
   */
  public static Set<String> mkSupertypeFqns(
          String arStyleTypeFqnPerhapsWithTypeArguments,
          ISymbolTable symbolTableOrNull,
          boolean alsoImplicitCastTargets) {

    // Type arguments are removed before the walk so generic and raw forms of a type count as the
    // same node.
    String arStyleTypeFqn = removeTypeArgumentsFromFqn(arStyleTypeFqnPerhapsWithTypeArguments);

    if (null == symbolTableOrNull) {
      return Set.of();
    }

    ArrayList<String> work = new ArrayList<>();
    work.add(arStyleTypeFqn);
    HashSet<String> result = new HashSet<>();
    while (!work.isEmpty()) {
      String cur = work.remove(work.size() - 1);
      // The set doubles as the visited marker, so cyclic hierarchies end the loop.
      if (result.add(cur)) {
        for (String superFqn : symbolTableOrNull.getDirectSuperFqns(cur)) {
          String superFqnNakedTypedOrType = removeTypeArgumentsFromFqn(superFqn);
          work.add(superFqnNakedTypedOrType);
        }
      }
    }

    if (alsoImplicitCastTargets) {
      result.addAll(symbolTableOrNull.getImplicitCastTargetFqns(arStyleTypeFqn));
    }

    // The start type is added during the walk, so it is removed only here; this also removes it if
    // a type lists itself as a supertype.
    result.remove(arStyleTypeFqn); // done after getDirectSuperFqns in case we have something like class A extends A

    return result;
  }

  /**
   * Returns true when startPoint itself matches a candidate, not only a proper supertype. Unlike
   * mkSupertypeFqns, a null symbol table is not handled and fails as soon as a type misses the
   * candidates.
   */
  public static boolean hasSupertypeFqnIn(String startPoint, Collection<String> supertypeCandidates, ISymbolTable symbolTableOrNull) {

    Set<String> nakedSupertypeCandidates = supertypeCandidates.stream().map(FqnUtils::removeTypeArgumentsFromFqn)
            .collect(Collectors.toUnmodifiableSet());

    ArrayList<String> work = new ArrayList<>();
    work.add(removeTypeArgumentsFromFqn(startPoint));
    HashSet<String> seen = new HashSet<>();
    while (!work.isEmpty()) {
      String cur = work.remove(work.size() - 1);
      if (!seen.add(cur)) {
        continue;
      }

      if (nakedSupertypeCandidates.contains(cur)) {
        return true;
      }

      Set<String> directSuperFqns = symbolTableOrNull.getDirectSuperFqns(cur);
      directSuperFqns
          .stream()
          .map(FqnUtils::removeTypeArgumentsFromFqn)
          .forEach(work::add);
    }
    return false;
  }

  /**
   * @return fqn of the single type argument, or null, if more or less than one type argument exists.
   */
  public static String mkSingleTypeArgumentFqnOrNull(String fqn) {
    List<String> typeArgs = extractTypeArgumentsFromFqnOrNull(fqn);
    if (null != typeArgs && 1 == typeArgs.size()) {
      return typeArgs.get(0);
    }
    return null;
  }

  /**
   * Walks left from the given index. Reading backwards, '>' opens a level and '<' closes it, so
   * slashes inside type arguments are skipped. Returns -1 when no such slash exists.
   */
  public static int mkLastLevelZeroSlashStartingFrom(String fqn, int idxToExistingLetter) {
    int level = 0;
    for (int idx = idxToExistingLetter; idx >= 0; idx--) {
      char ch = fqn.charAt(idx);
      switch (ch) {
        case '/':
          if (0 == level) {
            return idx;
          }
          break;
        case '<':
          level--;
          break;
        case '>':
          level++;
          break;
        default:
      }
    }
    return -1;
  }

  /**
   * Walking forwards, the same signs are reversed, so '<' makes level negative. Any nonzero level
   * still skips slashes inside type arguments.
   */
  public static int mkFirstLevelZeroSlashStartingFrom(String fqn, int startIdx) {
    int level = 0;
    for (int idx = startIdx; idx < fqn.length(); idx++) {
      char ch = fqn.charAt(idx);
      switch (ch) {
        case '/':
          if (0 == level) {
            return idx;
          }
          break;
        case '<':
          level--;
          break;
        case '>':
          level++;
          break;
        default:
      }
    }
    return -1;
  }

  /**
   * return empty string if there are no slashes after position 0.
   */
  public static String cutOffFrontComponent(String fqn) {
    if (fqn.isEmpty()) {
      return fqn;
    }
    // skipping front slash, since first position is not interested then.
    int idx = mkFirstLevelZeroSlashStartingFrom(fqn, 1);
    if (idx == -1) {
      return "";
    } else {
      return fqn.substring(idx);
    }
  }

  /**
   * return empty string if there are no slashes after position 0.
   */
  public static String cutOffLastComponent(String fqn) {
    if (fqn.isEmpty()) {
      return fqn;
    }
    // The returned prefix excludes the last slash. If the only top-level slash is at index 0, the
    // result is "".
    int idx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
    if (idx == -1) {
      return "";
    } else {
      return fqn.substring(0, idx);
    }
  }

  /**
   * @return  prefix.
   *   If fqn ends on "/class:"
   *   the returned value is "/class:".
   */
  public static String mkPfixOfLastComponentOrNull(String fqn) {
    int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
    if (lastSlashIdx < 0) {
      return null;
    }
    // The colon is searched after the last top-level slash, so colons in earlier components are
    // ignored.
    int colonIdx = fqn.indexOf(':', lastSlashIdx + 1);
    return colonIdx < 0 ? null : fqn.substring(lastSlashIdx, colonIdx + 1);
      }

  /**
   * @return  member name
   *   If fqn ends on "/field:hello.World"
   *   the returned value is "hello.World".
   *   Makes sure there are no slashes in the member name. If they exist, we normalize to protocol fqn.
   */
  public static String mkMemberNameOfLastComponentOrNull(String fqn) {
    int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
    if (lastSlashIdx < 0) {
      return null;
    }
    int colonIdx = fqn.indexOf(':', lastSlashIdx + 1);
    if (colonIdx < 0) {
      return null;
    }

    return normalizeToProtocolFqnKeepingPointyBrackets(fqn.substring(colonIdx + 1));
  }

  /**
   * @return  last pathfragment in fqn, starting at lastSlash
   *   If fqn ends on "/class:java.util.list"
   *   the returned value is "/class:java.util.list".
   */
  public static String mkLastComponentOrNull(String fqn) {
    int lastSlashIdx = mkLastLevelZeroSlashStartingFrom(fqn, fqn.length() - 1);
    return lastSlashIdx < 0 ? null : fqn.substring(lastSlashIdx);
  }

  /**
   * splits the dotSeparatedFqn and annotates each part with with the passed in prefix
   *
   * @param dotSeparatedFqnOrNull the . separated fqn
   * @param pfix the prefix, that will be places in front of each component
   * @return null if dotSeparatedFqnOrNull is null, else the prefixed components concatenated
   */
  public static String annotateEachDotSeparatedComponentOrNull(String dotSeparatedFqnOrNull, String pfix) {
    if (null == dotSeparatedFqnOrNull) {
      return null;
    } else {
      // Consecutive dots give empty parts that still get a prefix. String.split drops trailing
      // empty strings, so a trailing dot adds nothing.
      String[] split = dotSeparatedFqnOrNull.split("[.]");
      StringBuilder sb = new StringBuilder();
      for (String s : split) {
        sb.append(pfix);
        sb.append(s);
      }
      return sb.toString();
    }
  }

  /**
   * @return false if fqn contains no slash; otherwise whether the part starting at the last slash starts with pfix.
   */
  public static boolean lastFqnComponentStartsWith(String fqn, String pfix) {
    // Unlike the level-aware helpers, this uses the raw last slash, which may lie inside type
    // arguments.
    int slashIdx = fqn.lastIndexOf('/');
    if (-1 == slashIdx) {
      return false;
    } else {
      return fqn.startsWith(pfix, slashIdx);
    }
  }

  /**
   * Example: "/a:x/b:y" gives ["/a:x", "/b:y"]. An empty fqn gives an empty list.
   */
  public static List<String> splitIntoPrefixedComponents(String fqn) {
    LinkedList<String> result = new LinkedList<>();
    while (!fqn.isEmpty()) {
      String nxtFqn = cutOffLastComponent(fqn);
      if (nxtFqn.isEmpty()) {
        result.add(0, fqn);
        break;
      } else {
        result.add(0, fqn.substring(nxtFqn.length()));
        fqn = nxtFqn;
      }
    }
    return result;
  }

  /**
   * translates an fqn into protocol form: components are joined by dots, their prefixes up to the colon
   * and all type arguments are dropped. Strings not starting with a slash are returned unchanged.
   */
  public static String normalizeToProtocolFqn(String arFqn) {
    if (!arFqn.startsWith("/")) {
      return arFqn;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0, len = arFqn.length(); i < len; i++) {
      char ch = arFqn.charAt(i);
      if (ch == '/') {
        if (!sb.isEmpty()) {
          sb.append('.');
        }
        // Skips the component prefix up to and including the colon; the outer loop's increment
        // moves past the colon.
        for (i++; i < len; i++) {
          ch = arFqn.charAt(i);
          if (ch == ':') {
            break;
          }
        }
      } else if (ch == '<') {
        int depth = 1;
        // The loop stops once depth is 0 with i one past the closing '>'.
        for (i++; depth != 0 && i < len; i++) {
          ch = arFqn.charAt(i);
          if (ch == '<') {
            depth++;
          } else if (ch == '>') {
            depth--;
          }
        }
        i--; // stay on the closing bracket, the outer loop advances past it
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * translates an fqn into protocol form like normalizeToProtocolFqn, but keeps type arguments, e.g.,
   *
   * converts "/class:my.test.Test/field:x"
   * to "my.test.Test.x"
   */
  public static String normalizeToProtocolFqnKeepingPointyBrackets(String arFqn) {

    StringBuilder sb = new StringBuilder();

    // After each '<' or ',' the next slash starts a fresh nested fqn, so no dot is put in front of it.
    boolean atStart = true;
    for (int i = 0, len = arFqn.length(); i < len; i++) {
      char ch = arFqn.charAt(i);
      if (ch == '/') {
        if (!atStart) {
          sb.append('.');
        } else {
          atStart = false;
        }
        for (i++; i < len; i++) {
          ch = arFqn.charAt(i);
          if (ch == ':') {
            break;
          }
        }
      } else {
        if (ch == '<' || ch == ',') {
          atStart = true;
        }
        sb.append(ch);
      }
    }

    return sb.toString();
  }

  public static boolean looksLikeAnFqn(String classFqnCandidate) {
    return classFqnCandidate.startsWith("/");
  }

  /**
   * null if fqn does not contain a colon; otherwise the part of the fqn
   * behind the LAST colon.
   */
  public static String mkSuffixAfterLastColonOrNull(String fqn) {
    int colonIdx = fqn.lastIndexOf(':');
    if (-1 == colonIdx) {
      return null;
    }
    return fqn.substring(1 + colonIdx);
  }

  /**
   * Swaps the part of the last component up to its colon, e.g. "/a:x/field:y" with "/m:" gives
   * "/a:x/m:y". Without a slash, or a colon after it, only the prefix itself is returned.
   */
  public static String replaceLastComponentPrefixBy(String fqn, String pfixForLastComponent) {
    int lastSlashPos = fqn.lastIndexOf('/');
    if (-1 == lastSlashPos) {
      return pfixForLastComponent;
    }
    int dotPos = fqn.indexOf(':', lastSlashPos + 1);
    if (-1 == dotPos) {
      return pfixForLastComponent;
    }
    return fqn.substring(0, lastSlashPos) + pfixForLastComponent + fqn.substring(1 + dotPos);
  }
}
