/*
 * Builds and takes apart symbol strings made of fragments, each a four-character kind prefix such
 * as "/fu:" followed by a name, rooted at "/rt:internal" or "/rt:external". Splitting into
 * fragments, cutting them off and reading a last-fragment prefix are delegated to FqnUtils. The
 * methods here slice those fragment lists, strip or compare prefixes and walk outward to an
 * enclosing symbol. The nested SymbolPrefix enum holds the known prefixes, PREFIX_LENGTH and the
 * regex used to split names.
 */
package io.mend.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Getter;

public class PrefixedSymbolsUtils {
    public static final String INTERNAL_ROOT_NAME = "internal";
    public static final String EXTERNAL_ROOT_NAME = "external";

    private PrefixedSymbolsUtils() {}

    /**
     * Yields "/rt:internal"; isInternalSymbol and isRootSymbol compare against this value.
     */
    public static String mkInternalSymbolRoot() {
        return PrefixedSymbolsUtils.SymbolPrefix.ROOT.fromName(INTERNAL_ROOT_NAME);
    }

    public static String mkExternalSymbolRoot() {
        return PrefixedSymbolsUtils.SymbolPrefix.ROOT.fromName(EXTERNAL_ROOT_NAME);
    }

    public static String mkNotResolvedSymbol() {
        return mkExternalSymbol("NOTRESOLVED");
    }

    /**
     * Joins the external root and an external fragment, so "X" becomes "/rt:external/ex:X";
     * mkNotResolvedSymbol relies on this to produce "/rt:external/ex:NOTRESOLVED".
     */
    public static String mkExternalSymbol(final String name) {
        return mkExternalSymbolRoot() + PrefixedSymbolsUtils.SymbolPrefix.EXTERNAL.fromName(name);
    }


    /**
     * True only for a bare root, so "/rt:internal/fi:a" is not a root symbol even though
     * isInternalSymbol accepts it.
     */
    public static boolean isRootSymbol(String prefixedSymbol) {
        return mkInternalSymbolRoot().equals(prefixedSymbol) || mkExternalSymbolRoot().equals(prefixedSymbol);
    }

    /**
     * Needs at least one character after the prefix, so "/fu:" alone is false and "/fu:a" is true;
     * only the first four characters are checked against the known prefixes.
     */
    public static boolean isSymbol(String prefixedSymbol) {
        if (prefixedSymbol.length() <= SymbolPrefix.PREFIX_LENGTH) {
            return false;
        }
        String start = prefixedSymbol.substring(0, SymbolPrefix.PREFIX_LENGTH);
        return Arrays.stream(SymbolPrefix.values()).map(SymbolPrefix::getPrefix).toList().contains(start);
    }

    /**
     * Plain string-prefix test on the whole symbol; a null argument throws.
     */
    public static boolean isInternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkInternalSymbolRoot());
    }

    public static boolean isExternalSymbol(String prefixedSymbol) {
        return prefixedSymbol.startsWith(mkExternalSymbolRoot());
    }



    // == Fragment methods ===

    public static int fragmentsCount(final String prefixedSymbol) {
        return FqnUtils.splitIntoPrefixedComponents(prefixedSymbol).size();

    }

    /**
     * @param prefixedSymbol Symbol with prefix.
     * @return the last fragment of the given symbol.
     */
    public static String getLastFragment(String prefixedSymbol) {
        // When the splitter returns no fragments, the input itself is treated as the single
        // fragment; getFrontFragment follows the same rule.
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        if (fragments.isEmpty()) {
            return prefixedSymbol;
        }
        return fragments.get(fragments.size() - 1);
    }

    public static String getLastFragmentNameOrNull(String prefixedSymbol) {
        // Empty input gives null; otherwise the first PREFIX_LENGTH characters of the last
        // fragment are dropped, so that fragment must be at least four characters long, e.g.
        // "/fu:run" yields "run".
        if (prefixedSymbol.isEmpty()) return null;
        String lastFragment = getLastFragment(prefixedSymbol);
        return lastFragment.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    public static String cutOffLastFragment(String prefixedSymbol) {
        return FqnUtils.cutOffLastComponent(prefixedSymbol);
    }

    public static String getFrontFragmentNameOrNull(String prefixedSymbol) {
        String frontPrefix = getFrontFragment(prefixedSymbol);
        // A front fragment of four characters or fewer carries no name, so null is returned rather
        // than an empty string.
        if (frontPrefix.length() <= SymbolPrefix.PREFIX_LENGTH) return null;
        return frontPrefix.substring(SymbolPrefix.PREFIX_LENGTH);
    }

    public static SymbolPrefix getFrontFragmentPrefixOrNull(String prefixedSymbol) {
        String frontPrefix = getFrontFragment(prefixedSymbol);
        if (frontPrefix.length() <= SymbolPrefix.PREFIX_LENGTH) return null;
        String prefixString = frontPrefix.substring(0, SymbolPrefix.PREFIX_LENGTH);
        // Also null when the first four characters match no known prefix.
        return SymbolPrefix.fromPrefixOrNull(prefixString);
    }

    public static String getFrontFragment(String prefixedSymbol) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        if (fragments.isEmpty()) {
            return prefixedSymbol;
        }
        return fragments.get(0);
    }

    public static String getFrontFragments(final String prefixedSymbol, final int fragmentsCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        // Asking for as many fragments as exist, or more, returns the input unchanged; otherwise
        // the first n fragments are concatenated, so n = 1 keeps only the front fragment and n = 0
        // gives "".
        if (fragmentsCount >= fragments.size()) return prefixedSymbol;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fragmentsCount; i++) {
            sb.append(fragments.get(i));
        }
        return sb.toString();
    }

    public static String cutOffFrontFragment(String prefixedSymbol) {
        return FqnUtils.cutOffFrontComponent(prefixedSymbol);
    }

    public static String cutOffFrontFragments(String prefixedSymbol, int fragmentsCount) {
        List<String> fragments = FqnUtils.splitIntoPrefixedComponents(prefixedSymbol);
        // Unlike getFrontFragments, cutting off all fragments or more yields "" rather than the
        // input; the remaining fragments are concatenated in order.
        if (fragmentsCount >= fragments.size()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = fragmentsCount; i < fragments.size(); i++) {
            sb.append(fragments.get(i));
        }
        return sb.toString();
    }

    /**
     * Tests the prefix of the front fragment, exactly as isFrontFragmentOfPrefix does.
     */
    public static boolean isSymbolOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        return isFrontFragmentOfPrefix(symbolFragment, List.of(prefix));
    }

    public static boolean isFrontFragmentOfPrefix(String symbolFragment, SymbolPrefix prefix) {
        return isFrontFragmentOfPrefix(symbolFragment, List.of(prefix));
    }

    public static boolean isFrontFragmentOfPrefix(final String symbolFragment, Collection<SymbolPrefix> prefixes) {
        // Reduces the symbol to its first fragment and then reuses the last-fragment test, which
        // on a single fragment checks that fragment's own prefix.
        String frontSymbol = getFrontFragments(symbolFragment, 1);
        return isLastFragmentOfPrefix(frontSymbol, prefixes);
    }

    public static boolean isSymbolOfName(String symbolFragment, String name) {
        return isFrontFragmentOfName(symbolFragment, name);
    }

    public static boolean isFrontFragmentOfName(String prefixedSymbol, final String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty() ) {
            return false;
        }

        String lastFragment = getFrontFragment(prefixedSymbol);
        // The comparison ignores the kind of prefix, so both "/fu:a" and "/ty:a" match the name
        // "a".
        return lastFragment.substring(SymbolPrefix.PREFIX_LENGTH).equals(name);
    }

    public static boolean isLastFragmentOfName(String prefixedSymbol, final String name) {
        if (prefixedSymbol == null || prefixedSymbol.isEmpty() ) {
            return false;
        }
        return Objects.equals(getLastFragmentNameOrNull(prefixedSymbol), name);
    }

    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, SymbolPrefix prefix) {
        return isLastFragmentOfPrefix(prefixedSymbol, List.of(prefix));
    }

    public static boolean isLastFragmentOfPrefix(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        if (prefixedSymbol == null) {
            return false;
        }
        // A null from FqnUtils means no last-component prefix was found, which counts as no match.
        String lastPrefix = FqnUtils.mkPfixOfLastComponentOrNull(prefixedSymbol);
        if (lastPrefix == null) {
            return false;
        }
        Collection<String> prefixStrings = prefixes.stream().map(SymbolPrefix::getPrefix).toList();
        return prefixStrings.contains(lastPrefix);
    }

    public static String getContainingSymbolOrNull(String prefixedSymbol, SymbolPrefix prefix) {
        // Feeds the null-checking last-fragment test into the outward walk.
        return getContainingSymbolOrNull(prefixedSymbol, symbol -> isLastFragmentOfPrefix(symbol, prefix) );
    }

    public static String getContainingSymbolOrNull(String prefixedSymbol, Collection<SymbolPrefix> prefixes) {
        Collection<String> prefixStrings = prefixes.stream().map(SymbolPrefix::getPrefix).toList();
        // The prefix strings are computed once, outside the predicate, so each step of the walk
        // only does a list lookup.
        return getContainingSymbolOrNull(prefixedSymbol, symbol -> prefixStrings.contains(FqnUtils.mkPfixOfLastComponentOrNull(symbol)) );
    }

    public static String getContainingFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, SymbolPrefix.FILE);
    }

    public static String getContainingModuleOrFileSymbolOrNull(String prefixedSymbol) {
        // Returns whichever module or file symbol is met first when walking outward from the
        // innermost fragment.
        return getContainingSymbolOrNull(prefixedSymbol, Set.of(SymbolPrefix.FILE, SymbolPrefix.MODULE));
    }

    public static String getContainingTypeOrFileSymbolOrNull(String prefixedSymbol) {
        return getContainingSymbolOrNull(prefixedSymbol, Set.of(SymbolPrefix.FILE, SymbolPrefix.TYPE));
    }

    public static String getContainingSymbolOrNull(String scopeSymbol, Predicate<String> predicate) {
        // The input is tested before anything is cut off, so a symbol that already ends in a
        // matching fragment is returned as is; each later round removes one more last component.
        while (scopeSymbol != null && !scopeSymbol.isEmpty() && !predicate.test(scopeSymbol)) {
            scopeSymbol = FqnUtils.cutOffLastComponent(scopeSymbol);
        }
        // A null or empty start, or running out of components, gives null instead of "".
        if (scopeSymbol == null || scopeSymbol.isEmpty()) return null;
        return scopeSymbol;
    }


    public static List<String> getFqnComponents(String Fqn) {
        List<String> components = new ArrayList<>();
        if (Fqn == null || Fqn.isEmpty()) return components;
        String trimmedFqn = Fqn;
        // Only a leading external root is dropped; for "/rt:internal/fi:a" the root name
        // "internal" is kept as a component.
        if (Fqn.startsWith("/rt:external")) {
            trimmedFqn =  Fqn.substring("/rt:external".length());
        }
        // Split on any symbol prefix or on a dot
        String regex = SymbolPrefix.getSymbolsRegEx() + "|\\.";

        // For "/rt:external/ex:foo.bar", trimming leaves "/ex:foo.bar", the split yields "", "foo"
        // and "bar", and the loop drops the empty piece, giving [foo, bar].
        String[] split = trimmedFqn.split(regex);

        for (String component : split) {
            if (!component.isEmpty()) {
                components.add(component);
            }
        }
        return components;
    }

    // =======================================================================================
    @Getter
    public enum SymbolPrefix {
        FILE("/fi:"),
        EXTERNAL("/ex:"),
        MODULE("/mo:"),
        MACRO("/ma:"),
        FUNCTION("/fu:"),
        ROOT("/rt:"),
        VARIABLE("/va:"),
        LINK("/li:"),
        TYPE("/ty:");

        /**
         * Every prefix is a slash, two letters and a colon, which is four characters; the
         * substring logic in the outer class relies on this.
         */
        public final static int PREFIX_LENGTH = 4;

        private final String prefix;

        SymbolPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String fromName(String name) {
            return this.prefix + name;
        }

        /**
         * Linear scan over the constants; unknown strings give null.
         */
        public static SymbolPrefix fromPrefixOrNull(String prefix) {
            for (SymbolPrefix status : SymbolPrefix.values()) {
                if (status.getPrefix().equals(prefix)) {
                    return status;
                }
            }
            return null;
        }

        /**
         * Joins the prefixes with "|"; none of them contains a regex metacharacter, so each
         * alternative matches literally.
         */
        public static String getSymbolsRegEx() {
            return String.join("|", Arrays.stream(SymbolPrefix.values()).map(SymbolPrefix::getPrefix).toList());
        }

        /**
         * Only five kinds are mapped and others such as "file" give null; a null kind throws,
         * because a switch on a String dereferences it.
         */
        public static SymbolPrefix fromKindOrNull(final String kind) {
            return switch (kind) {
                case "function" -> FUNCTION;
                case "macro" -> MACRO;
                case "module" -> MODULE;
                case "type" -> TYPE;
                case "link" -> LINK;
                default -> null;
            };
        }

        /**
         * Fixed-size list over a fresh copy of the constants; its elements can be replaced but not
         * added or removed.
         */
        public static List<SymbolPrefix> allPrefixes() {
            return Arrays.asList(SymbolPrefix.values());
        }
    }
}
