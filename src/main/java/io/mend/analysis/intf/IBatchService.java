/*
 * Builds a list of batch contexts from entry points, a time value, a parser and a stop predicate.
 */
package io.mend.analysis.intf;

import io.mend.analysis.BatchContext;
import io.mend.analysis.entries.EntryPointsDefinition;

import java.util.List;
import java.util.function.Predicate;

public interface IBatchService {
    List<BatchContext> mkBatchList(EntryPointsDefinition entryPoints, long currentMilliseconds, IParser parser, Predicate<Integer> stopCondition);
}
