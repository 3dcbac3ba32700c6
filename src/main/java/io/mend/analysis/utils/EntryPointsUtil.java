/*
 * Helps build entry-point records and word-matching regexes. addStartPosition turns a character
 * offset into a row and column and appends an EntryPointDto to the caller's collection. The regex
 * builders make a pattern that matches any text containing one of the given words as a whole word.
 */
package io.mend.analysis.utils;

import io.mend.analysis.EntryPointDto;
import io.mend.core.parser.CharacterIndexToRowAndColumnConversion;
import io.mend.core.util.UrlData;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class EntryPointsUtil {

    public static void addStartPosition(
            String methodNameOrNull,
            int characterPosition,
            String reasonOrNull,
            UrlData urls,
            boolean inheritedEntryMethodsAreAlsoEntryMethods,
            boolean entryMethodParametersAreTainted,
            List<String> paramNamesToBeTaintedOrNull,
            CharacterIndexToRowAndColumnConversion characterIndexToRowAndColumnConversion,
            boolean isForLambda,
            Collection<EntryPointDto> accu) {
        var row = characterIndexToRowAndColumnConversion.getRow(characterPosition);
        // An entry is added only when both row and column are above zero; otherwise the call adds
        // nothing and reports nothing.
        if (row > 0) {
            var col = characterIndexToRowAndColumnConversion.getColumn(characterPosition);
            if (col > 0) {
                accu.add(EntryPointDto.builder().row(row).col(col)
                                 .functionName(methodNameOrNull)
                                 .reasonOrNull(reasonOrNull).urls(urls)
                                 .inheritedEntryMethodsAreAlsoEntryMethods(inheritedEntryMethodsAreAlsoEntryMethods)
                                 .entryMethodParametersAreTainted(entryMethodParametersAreTainted)
                                 .paramNamesToBeTaintedOrNull(paramNamesToBeTaintedOrNull)
                                 .isForLambda(isForLambda)
                                 .build());
            }
        }
    }

    public static Pattern mkNonanchoredRegexForAlternativeWords(
            Collection<String> alternatives) {
        // A non-empty input is a precondition, checked only when assertions are enabled.
        assert !alternatives.isEmpty();
        return mkNonanchoredRegexForAlternativeWordsOrNull(alternatives);
    }

    public static Pattern mkNonanchoredRegexForAlternativeWordsOrNull(
            Collection<String> alternatives) {
        if (alternatives.isEmpty()) {
            return null;
        }
        // Each word is quoted so regex metacharacters stay literal and is wrapped in \b. For words
        // a and b this gives .*(\b\Qa\E\b|\b\Qb\E\b).*, and DOTALL lets the .* parts span line
        // breaks so matches() succeeds on multi-line text.
        return Pattern.compile(
                ".*(\\b"
                        + String.join("\\b|\\b", alternatives.stream().map(Pattern::quote).toList())
                        + "\\b).*",
                Pattern.DOTALL);
    }
}
