package org.lorlerix.agent.dependency.resolver.python.constraints;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * Version helpers for Python constraints: PEP 503 name normalization and
 * compliance of an installed version against a single version spec term
 * ({@code >= > == <= < !=}).
 *
 * <p>Version ordering delegates to maven-artifact's ComparableVersion, which
 * approximates PEP 440 ordering.
 */
public final class PythonVersionUtils {

    private static final Pattern NAME_NORMALIZE = Pattern.compile("[-_.]+");

    private PythonVersionUtils() {
    }

    /**
     * PEP 503 normalization: lowercase, runs of {@code [-_.]} collapsed to a single
     * {@code -}, so that e.g. {@code Scikit_Learn} and {@code scikit-learn} compare equal.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        // Trim and lowercase happen before collapsing, e.g. " Foo__Bar.baz " becomes
        // "foo-bar-baz".
        return NAME_NORMALIZE.matcher(name.trim().toLowerCase(Locale.ROOT)).replaceAll("-");
    }

    /**
     * Is {@code installed} (a concrete resolved version) compliant with a single spec term
     * {@code operator + version}? Supports {@code == != < <= > >=}; an unknown operator or
     * a null version yields false.
     */
    public static boolean satisfies(String installed, String operator, String target) {
        if (installed == null || target == null) {
            return false;
        }
        // ComparableVersion does not parse PEP 440 exactly; for example, "1.0" and "1.0.0" compare
        // equal here, so "==" and "!=" follow that ordering.
        int cmp = new ComparableVersion(installed).compareTo(new ComparableVersion(target));
        // A null operator would throw NullPointerException at this switch; callers always pass an
        // operator from splitOperator.
        switch (operator) {
            case "==":
                return cmp == 0;
            case "!=":
                return cmp != 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            default:
                return false;
        }
    }

    /**
     * Split a compound version expression into its {@code {operator, version}}
     * terms. {@code "!=5.17,>=4.0,<5"} -> {@code [[!=,5.17],[>=,4.0],[<,5]]};
     * {@code "==2.2.0"} -> {@code [[==,2.2.0]]}. Whitespace around items is tolerated.
     * Returns {@code null} for a null or empty expression, or when any item carries no
     * recognized operator.
     */
    static List<String[]> splitCompound(String expression) {
        if (expression == null || expression.isEmpty()) {
            return null;
        }
        // Empty pieces from a stray comma, such as "a,,b", give "" to splitOperator. That returns
        // null, so the whole expression is rejected.
        String[] pieces = expression.split(",");
        List<String[]> out = new ArrayList<>(pieces.length);
        for (String piece : pieces) {
            String[] opVer = splitOperator(piece.trim());
            if (opVer == null) {
                return null;
            }
            out.add(opVer);
        }
        return out;
    }

    /** Split one trimmed version term into {@code {operator, version}} (version may be empty).
     *  Two-char operators are checked first, so {@code <=}/{@code >=}/{@code ==}/{@code !=} are not
     *  mis-split. Returns {@code null} for an unrecognized operator. */
    static String[] splitOperator(String piece) {
        // "==" is tested before "<" and ">" would be, so "<=" is not read as "<" with version
        // "=1". "~=" and "===" do not reach a match.
        for (String op : new String[]{"==", "!=", "<=", ">="}) {
            if (piece.startsWith(op)) {
                return new String[]{op, piece.substring(op.length()).trim()};
            }
        }
        if (piece.startsWith("<")) {
            return new String[]{"<", piece.substring(1).trim()};
        }
        if (piece.startsWith(">")) {
            return new String[]{">", piece.substring(1).trim()};
        }
        return null; // ~=, === or any other operator -> caller ignores
    }

}
