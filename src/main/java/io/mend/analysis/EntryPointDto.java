package io.mend.analysis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.UrlData;

import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entry point detected in a file, at a 1-based row and column. Entry points of one file are
 * kept sorted by position, then by function name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@DoNotObfuscate
public class EntryPointDto implements Comparable<EntryPointDto> {
    /**
     * Sorted by row, then column, then function name, with a null name first. E.g. (3,5,"b") comes
     * before (3,7,"a").
     */
    private static final Comparator<EntryPointDto> ORDER = Comparator.comparingInt(EntryPointDto::getRow)
            .thenComparingInt(EntryPointDto::getCol)
            .thenComparing(EntryPointDto::getFunctionName, Comparator.nullsFirst(Comparator.naturalOrder()));

    private int row;
    private int col;
    private String functionName;
    private String reasonOrNull;
    private UrlData urls;
    private boolean inheritedEntryMethodsAreAlsoEntryMethods;
    private boolean entryMethodParametersAreTainted;
    private List<String> paramNamesToBeTaintedOrNull;
    private boolean isForLambda;

    @Override
    public int compareTo(EntryPointDto other) {
        return ORDER.compare(this, other);
    }
}
