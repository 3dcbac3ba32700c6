/*
 * Lists the supported String methods, each tied to its Java method name, and maps a name back to
 * its constant by a linear search over the constants.
 */
package io.mend.analysis.constant.evaluation;

import java.util.HashSet;
import java.util.Set;

public enum StringMethod {
    COMPARE_TO("compareTo"),
    COMPARE_TO_IGNORE_CASE("compareToIgnoreCase"),
    CONCAT("concat"),
    CONTAINS("contains"),
    ENDS_WITH("endsWith"),
    EQUALS("equals"),
    EQUALS_IGNORE_CASE("equalsIgnoreCase"),
    IS_EMPTY("isEmpty"),
    LENGTH("length"),
    STARTS_WITH("startsWith"),
    TO_LOWER_CASE("toLowerCase"),
    TO_UPPER_CASE("toUpperCase"),
    TRIM("trim"),

    CHAR_AT("charAt"),
    SUB_STRING("substring");

    /**
     * Instance field initializers run before the constructor body, so methodNames already exists
     * here and each constant's set holds exactly its one name.
     */
    StringMethod(String methodName) {
        methodNames.add(methodName);
    }

    private Set<String> methodNames = new HashSet<>();

    public boolean contains(String methodName) {
        return methodNames.contains(methodName);
    }

    /**
     * Scans constants in declaration order and returns the first whose set holds the name;
     * unlisted names such as "split" give null.
     */
    public static StringMethod getStringMethodOrNull(String methodName) {
        StringMethod result = null;
        for (var stringMethod : StringMethod.values()) {
            if (stringMethod.contains(methodName)) {
                result = stringMethod;
                break;
            }
        }

        return result;
    }
}
