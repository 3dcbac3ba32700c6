/*
 * Turns a speed-versus-recall scenario string into changes to the analysis limits and the
 * entry-point configuration. The factory stores the scenario once, mapping the names fast,
 * balanced and deep to the levels 2, 5 and 6. The two adapt methods then each read that single
 * stored value on their own, so they may be called in either order. A value such as 40% scales the
 * heuristic limits proportionally; levels 1 to 4 and 7 rewrite limits, levels 1, 6 and 7 change
 * the configuration, and a null scenario leaves both objects untouched.
 */
package io.mend.analysis.utils;

import io.mend.core.util.DoNotObfuscate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapt {@link Configuration} and {@link HeuristicLimits} based on `--speed-vs-recall` option.
 */
@DoNotObfuscate
public class SpeedVsRecallScenarioAdaptation {

    /**
     * Null when no scenario was given; otherwise the caller's text, with the three named scenarios
     * already replaced by their numeric levels.
     */
    private final String speedVsRecallScenarioOrNull;

    public static SpeedVsRecallScenarioAdaptation mk(String speedVsRecallScenarioOrNull) {
        return new SpeedVsRecallScenarioAdaptation(speedVsRecallScenarioOrNull);
    }

    private SpeedVsRecallScenarioAdaptation(String speedVsRecallScenarioOrNull) {
        if (null != speedVsRecallScenarioOrNull) {
            // Only the exact lowercase names are mapped; for example "Fast" is kept as is, later
            // matches no case and so changes nothing.
            speedVsRecallScenarioOrNull = switch (speedVsRecallScenarioOrNull) {
                case "fast" -> "2";
                case "balanced" -> "5";
                case "deep" -> "6";
                default -> speedVsRecallScenarioOrNull;
            };
        }
        this.speedVsRecallScenarioOrNull = speedVsRecallScenarioOrNull;
    }

    /**
     * Matches only a whole string of decimal digits followed by a percent sign, such as 25%; a
     * sign, a fraction or spaces make the value fall through to the level switch.
     */
    private final static Pattern PERCENTAGE = Pattern.compile("^([0-9]+)%$");

    public void adaptHeuristicLimits(HeuristicLimits heuristicLimits) {
        if (null != speedVsRecallScenarioOrNull) {
            Matcher percentageMatcher = PERCENTAGE.matcher(speedVsRecallScenarioOrNull);
            if (percentageMatcher.matches()) {
                // The digits are parsed as an int, so a digit run beyond int range makes parseInt
                // throw NumberFormatException; values above 100% enlarge the limits.
                double percentage = Integer.parseInt(percentageMatcher.group(1)) / 100.0;
                // Example: 30% of a depth limit of 7 is 2.1, truncated to 2; Math.max keeps each
                // result at least 1, so 0% or a tiny limit still leaves one step.
                int maxDepthInCallGraph = Math.max(1, (int) (percentage * heuristicLimits.getMaxCallDepthInCallGraph()));
                int maxTypeAnalysisSteps = Math.max(1, (int) (percentage * heuristicLimits.getMaxTypeAnalysisSteps()));
                int maxMemoryAnalysisSteps = Math.max(1, (int) (percentage * heuristicLimits.getMaxMemoryAnalysisSteps()));
                int maxProtocolAnalysisSteps = Math.max(1, (int) (percentage * heuristicLimits.getMaxProtocolAnalysisSteps()));
                heuristicLimits.setMaxCallDepthInCallGraph(maxDepthInCallGraph);
                heuristicLimits.setMaxTypeAnalysisSteps(maxTypeAnalysisSteps);
                heuristicLimits.setMaxMemoryAnalysisSteps(maxMemoryAnalysisSteps);
                heuristicLimits.setMaxProtocolAnalysisSteps(maxProtocolAnalysisSteps);
                // A matching percentage skips the level cases below entirely.
                return;
            }
            switch (speedVsRecallScenarioOrNull) {
                // Level 7 sets the three step limits to zero and leaves the call-depth limit as it
                // was.
                case "7" -> {
                    heuristicLimits.setMaxTypeAnalysisSteps(0);
                    heuristicLimits.setMaxMemoryAnalysisSteps(0);
                    heuristicLimits.setMaxProtocolAnalysisSteps(0);
                }
                // Levels 1 to 4 fix the call depth at 1, 2, 5 or 7 and scale the step limits by
                // that many tenths with integer arithmetic, e.g. level 2 turns 1005 steps into
                // 201; unlike percentages there is no lower bound of 1, so at level 2 a limit
                // under 5 becomes 0.
                case "1" -> {
                    heuristicLimits.setMaxCallDepthInCallGraph(1);
                    heuristicLimits.setMaxTypeAnalysisSteps(1 * heuristicLimits.getMaxTypeAnalysisSteps() / 10);
                    heuristicLimits.setMaxMemoryAnalysisSteps(1 * heuristicLimits.getMaxMemoryAnalysisSteps() / 10);
                    heuristicLimits.setMaxProtocolAnalysisSteps(1 * heuristicLimits.getMaxProtocolAnalysisSteps() / 10);
                }
                case "2" -> {
                    heuristicLimits.setMaxCallDepthInCallGraph(2);
                    heuristicLimits.setMaxTypeAnalysisSteps(2 * heuristicLimits.getMaxTypeAnalysisSteps() / 10);
                    heuristicLimits.setMaxMemoryAnalysisSteps(2 * heuristicLimits.getMaxMemoryAnalysisSteps() / 10);
                    heuristicLimits.setMaxProtocolAnalysisSteps(2 * heuristicLimits.getMaxProtocolAnalysisSteps() / 10);
                }
                case "3" -> {
                    heuristicLimits.setMaxCallDepthInCallGraph(5);
                    heuristicLimits.setMaxTypeAnalysisSteps(5 * heuristicLimits.getMaxTypeAnalysisSteps() / 10);
                    heuristicLimits.setMaxMemoryAnalysisSteps(5 * heuristicLimits.getMaxMemoryAnalysisSteps() / 10);
                    heuristicLimits.setMaxProtocolAnalysisSteps(5 * heuristicLimits.getMaxProtocolAnalysisSteps() / 10);
                }
                case "4" -> {
                    heuristicLimits.setMaxCallDepthInCallGraph(7);
                    heuristicLimits.setMaxTypeAnalysisSteps(7 * heuristicLimits.getMaxTypeAnalysisSteps() / 10);
                    heuristicLimits.setMaxMemoryAnalysisSteps(7 * heuristicLimits.getMaxMemoryAnalysisSteps() / 10);
                    heuristicLimits.setMaxProtocolAnalysisSteps(7 * heuristicLimits.getMaxProtocolAnalysisSteps() / 10);
                }
            }
        }
    }

    /**
     * Level 6 sets additional entry points to "all", level 7 does the same and turns off local
     * analysis of backup entry points, and level 1 analyses all entry points locally; percentages
     * and the other levels leave the configuration unchanged.
     */
    public void adaptConfiguration(Configuration configuration) {
        if (null != speedVsRecallScenarioOrNull) {
            switch (speedVsRecallScenarioOrNull) {
                case "6" -> configuration.setAdditionalEntryPoints("all");
                case "7" -> {
                    configuration.setAdditionalEntryPoints("all");
                    configuration.setAnalyzeBackupEntryPointsLocally(false);
                }
                case "1" -> configuration.setAnalyzeAllEntryPointsLocally(true);
            }
        }
    }
}
