/*
 * Holds the numeric limits that bound the analyses' work, and builds an instance per language in
 * three layers. Field initializers give the base values, and static presets for JavaScript, C# and
 * C++ override a few of them. The mk factories copy a preset, let the configured speed-vs-recall
 * scenario adapt the copy, and then let one environment variable per field override each value.
 * The copying, overriding and logging all walk the non-static declared fields by reflection, so a
 * new instance field takes part in them automatically.
 */
package io.mend.analysis.utils;

import com.google.gson.Gson;

import io.mend.core.util.DoNotObfuscate;
import io.mend.core.util.SimpleValueParsing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@DoNotObfuscate
@Slf4j
public class HeuristicLimits {

    /**
     * Prefix of the per-field override variables built by mkEnvVarNameForField.
     */
    private static final String CONFIG_ENV_VAR_PREFIX = "MEND_SAST_CONFIG_";

    /**
     * Log template whose {} placeholder takes the name of the limit that was reached.
     */
    public static final String LOGGING_PREFIX = "[HEURISTIC LIMIT REACHED - {}] ";

    private int maxTargetsForCall = 10;
    private int maxVariableCountInState = 250;
    private int maxValueCountInState = 0;
    private int maxCallsBeforeTypeAnalysisWidening = 2;
    private int maxCallsBeforeMemoryAnalysisWidening = 5;
    private int maxCallDepthInCallGraph = 0;
    private int maxFileDepthInCallGraph = 10;
    private int maxTypeAnalysisSteps = 0;
    private int maxMemoryAnalysisSteps = 1_000_000;
    private int maxProtocolAnalysisSteps = 100_000;
    private long maxGenericParsingSteps = 5_000_000L;
    private int constantEvaluationStepMultiplier = 100;
    private int maxSegmentsInExternalType = 5;

    private int maxFileDepthForLargeState = 2;
    private int maxCallDepthForLargeState = 2;

    private int maxWorkListLevelCallDepth = 0;

    // ========= default values ==============

    private static final HeuristicLimits DEFAULT = new HeuristicLimits();

    /**
     * Built in the static block below. Each preset starts from the base values and changes only
     * the fields it sets; for example, JavaScript raises maxVariableCountInState from 250 to 7000.
     */
    private static final HeuristicLimits DEFAULT_JAVASCRIPT;
    private static final HeuristicLimits DEFAULT_CSHARP;
    private static final HeuristicLimits DEFAULT_CPP;

    static {
        // JavaScript

        var tmpLimits = new HeuristicLimits();

        tmpLimits.maxVariableCountInState = 7_000;

        tmpLimits.maxFileDepthInCallGraph = 8;

        tmpLimits.maxProtocolAnalysisSteps = 2_000_000;

        tmpLimits.maxGenericParsingSteps = 20_000_000L;

        DEFAULT_JAVASCRIPT = tmpLimits;

        // C#

        var tmpLimits1 = new HeuristicLimits();

        tmpLimits1.maxProtocolAnalysisSteps = 1_000_000;

        DEFAULT_CSHARP = tmpLimits1;

        // C++

        var tmpLimits2 = new HeuristicLimits();

        tmpLimits2.maxWorkListLevelCallDepth = 10;

        tmpLimits2.maxFileDepthInCallGraph = 5;

        DEFAULT_CPP = tmpLimits2;
    }

    /**
     * Each factory reads the speed-vs-recall scenario from Configuration at call time, so the
     * limits follow whatever configuration is current when it is called.
     */
    public static HeuristicLimits mkDefault() {
        return new HeuristicLimits(DEFAULT, SpeedVsRecallScenarioAdaptation
                .mk(Configuration.getInstance().getSpeedVsRecallScenario()));
    }

    public static HeuristicLimits mkJavaScript() {
        return new HeuristicLimits(DEFAULT_JAVASCRIPT,
                                   SpeedVsRecallScenarioAdaptation.mk(Configuration.getInstance()
                                                                              .getSpeedVsRecallScenario()));
    }

    public static HeuristicLimits mkCSharp() {
        return new HeuristicLimits(DEFAULT_CSHARP,
                                   SpeedVsRecallScenarioAdaptation.mk(Configuration.getInstance()
                                                                              .getSpeedVsRecallScenario()));
    }

    public static HeuristicLimits mkCpp() {
        return new HeuristicLimits(DEFAULT_CPP,
                                   SpeedVsRecallScenarioAdaptation.mk(Configuration.getInstance().getSpeedVsRecallScenario()));
    }

    private HeuristicLimits() {
    }

    private HeuristicLimits(HeuristicLimits defaults,
                              SpeedVsRecallScenarioAdaptation speedVsRecallScenarioAdapationOrNull) {
        // first copy the defaults into a copy, adapt according to speedVsRecallScenarioAdapationOrNull,
        // and put these values into our instance
        var defaultsCopy = new HeuristicLimits();
        // The preset is copied into a fresh object so that the scenario adaptation below never
        // changes the shared static preset.
        for (Field field : defaults.getClass().getDeclaredFields()) {
            if (0 == (field.getModifiers() & Modifier.STATIC)
                    && field.trySetAccessible()) {
                try {
                    field.set(defaultsCopy, field.get(defaults));
                } catch (Exception ex) {
                    // If a copy fails, that field keeps its field-initializer value instead of the
                    // preset's.
                    log.warn("Unable to copy field '{}' of HeuristicLimits", field.getName(), ex);
                }
            }
        }
        // A null adaptation leaves the preset values unchanged.
        if (null != speedVsRecallScenarioAdapationOrNull) {
            speedVsRecallScenarioAdapationOrNull.adaptHeuristicLimits(defaultsCopy);
        }
        for (Field field : defaultsCopy.getClass().getDeclaredFields()) {
            if (0 == (field.getModifiers() & Modifier.STATIC)
                    && field.trySetAccessible()) {
                try {
                    // An environment variable overrides both the preset and the scenario; when
                    // getIntValueFromEnvVarOrNull returns null, the adapted value is kept.
                    var overwriteDefaultsValue = getIntValueFromEnvVarOrNull(field.getName());
                    if (null == overwriteDefaultsValue) {
                        field.set(this, field.get(defaultsCopy));
                    } else {
                        field.set(this, overwriteDefaultsValue);
                    }
                } catch (Exception ex) {
                    // Because this instance already ran the field initializers, a failed set
                    // leaves the base value in place.
                    log.warn("Unable to set field '{}' of HeuristicLimits", field.getName(), ex);
                }
            }
        }
    }

    /**
     * Parses the field's override variable as an Integer; an unset variable gives null.
     */
    private Integer getIntValueFromEnvVarOrNull(String fieldName) {
        var envVarName = mkEnvVarNameForField(fieldName);
        var valAsString = System.getenv(envVarName);
        return valAsString == null
                ? null
                : SimpleValueParsing.parseAsOrNull(valAsString, Integer.class, "env var " + envVarName);
    }

    /**
     * Puts an underscore before each uppercase letter and uppercases every other character, so
     * maxTargetsForCall becomes MEND_SAST_CONFIG_MAX_TARGETS_FOR_CALL.
     */
    public static String mkEnvVarNameForField(
            String fieldName) {
        // replace uppercase letters `X` with `_X`
        var result = new StringBuilder(CONFIG_ENV_VAR_PREFIX);
        for (int i = 0; i < fieldName.length(); i++) {
            var ch = fieldName.charAt(i);
            if (Character.isUpperCase(ch)) {
                result.append("_");
                result.append(ch);
            } else {
                result.append(Character.toUpperCase(ch));
            }
        }
        return result.toString();
    }

    public void logInfo() {
        log.info("Heuristic limits:");
        for (Field field : getClass().getDeclaredFields()) {
            if (0 == (field.getModifiers() & Modifier.STATIC)
                    && field.trySetAccessible()) {
                Object value = null;
                try {
                    value = field.get(this);
                } catch (Exception ex) {
                    log.warn("Unable to read field '{}' of HeuristicLimits", field.getName(), ex);
                }
                // A field whose read failed stays null and is left out of the listing.
                if (null != value) {
                    log.info("  {}={}", field.getName(), value);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Gson writes the instance fields as JSON and leaves out the static presets, because it
        // excludes static fields by default.
        return new Gson().toJson(this);
    }
}
