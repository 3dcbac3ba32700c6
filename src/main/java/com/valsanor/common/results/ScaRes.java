/*
 * Gathers the SCA results for one scanned repository and turns them into flat summary pairs.
 * Construction fixes the results-file path inside the repository and publishes it as a JVM-wide
 * system property. SCM failures and echo pairs are added as they come. loadScaResults reads and
 * deletes the file, appends the SCM failures under the repository path, drops entries that fail
 * enum and detection-type checks, and merges mergeable results. prepareScaPairs must come after
 * loading, since it derives its counters from the loaded results. repoDir is static, so the most
 * recently constructed instance's path is the one every instance uses when loading.
 */
package com.valsanor.common.results;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.common.results.enums.LevelEnum;
import com.valsanor.common.results.enums.ResTypeEnum;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.common.results.enums.ToolEnum;
import com.valsanor.common.results.enums.TypeEnum;
import com.valsanor.common.results.scaResultsDTO.ScaResObjDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResultsDTO;
import com.valsanor.common.results.scaTypesDTO.ScaTypesDTO;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScaRes {
    /**
     * RepoRes uses this list to decide which pre-step results may be marked successful.
     */
    public static final List<String> supportedPMs = List.of("maven", "npm", "nuget", "swift", "python", "pip", "pipenv", "poetry", "ruby");
    @Getter
    private boolean scaResEnabled;
    /**
     * Static and overwritten by each constructor; loadScaResults files SCM failures under this
     * key.
     */
    private static String repoDir;
    @Getter
    private final String resFile;
    @Getter
    private ScaResultsDTO scaResults;
    @Getter
    private final List<String> failedPms;
    private ScaTypesDTO scaTypes;
    /**
     * Held until loadScaResults appends them to the loaded results.
     */
    private final List<ScaResObjDTO> scmFailures;
    /**
     * Flat pairs for echo logging; counters are stored as decimal strings and incremented by
     * parsing.
     */
    @Getter
    private final Map<String, String> scmPairs;
    private final int resMsgLimit = 400;
    private final Logger logger = LoggerFactory.getLogger(ScaRes.class);
    private final LogContext logCtx;

    /**
     * Constructor for creating a new ScaRes object.
     *
     * @param logContext log info
     * @param repoDirPath current scanned repository directory
     * @param enabled property file enabled configuration
     */
    private ScaRes(LogContext logContext, boolean enabled, String repoDirPath) {
        // When set, the environment variable overrides the enabled flag: "true" in any case
        // enables results, and any other value disables them.
        String newResEnv = System.getenv("DETAILED_SCA_RESULTS_INFO");
        scaResEnabled = newResEnv == null ? enabled : Boolean.parseBoolean(newResEnv);
        repoDir = repoDirPath;
        resFile = repoDir + File.separator + "mend-sca-results.json";
        // Published globally so other code in the process can find where results are written.
        System.setProperty("MEND_SCA_RESULTS_FILE", resFile);
        scaResults = new ScaResultsDTO();
        failedPms = new ArrayList<>();
        scaTypes = new ScaTypesDTO();
        scmFailures = new ArrayList<>();
        scmPairs = new HashMap<>();
        logCtx = logContext;
    }

    /**
     * Constructing function that creates a new ScaRes object
     *
     * @param logContext log info
     * @param enabled property file enabled configuration
     * @param repoDirPath current scanned repository directory
     * @return ScaRes object
     */
    public static ScaRes initResults(LogContext logContext, boolean enabled, String repoDirPath) {
        return new ScaRes(logContext, enabled, repoDirPath);
    }

    /**
     * Function to add a failure to the scmFailures list.
     *
     * @param stage The stage enumeration.
     * @param level The enumeration.
     * @param resMsg The message.
     * @param exitCode The exit code.
     */
    public void addScmFailure(StageEnum stage, LevelEnum level, String resMsg, int exitCode) {
        // The UTC timestamp with nine fraction digits and a trailing Z matches the pattern RepoRes
        // parses.
        scmFailures.add(new ScaResObjDTO(
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'")
                        .withZone(ZoneId.from(ZoneOffset.UTC))
                        .format(Instant.now()),
                TypeEnum.GENERAL.toString(),
                "",
                stage.toString(),
                false,
                level.toString(),
                ResTypeEnum.STAGE_FAILURE.toString(),
                limitResMsg(resMsg),
                ToolEnum.SCM.toString(),
                false,
                exitCode > 0 ? new HashMap<>(Map.of("exitCode", String.valueOf(exitCode))) : new HashMap<>()
        ));
    }

    /**
     * Limit the SCA result message to 400 characters.
     * If the message is longer than 400 characters, truncate it to 397 characters and add "..." at the end.
     *
     * @param resMsg The result message to be limited.
     * @return The limited result message.
     */
    public String limitResMsg(String resMsg){
        // For example, a 450-character message becomes its first 397 characters plus "...", which
        // makes 400; exactly 400 characters are kept as they are.
        if (resMsg.length() > resMsgLimit) {
            return resMsg.substring(0, resMsgLimit - 3) + "...";
        }
        return resMsg;
    }

    /**
     * Adds a key-value pair to the echo log.
     *
     * @param key The key of the echo log entry.
     * @param value The value of the echo log entry.
     */
    public void addEchoLog(String key, String value) {
        // A repeated key overwrites the earlier value, and keys from the base log given to
        // prepareScaPairs overwrite these.
        scmPairs.put(key, value);
    }

    /**
     * Loads SCA results by reading the result file, merging any SCM failures, validating the results,
     * merging the results, and returning the SCA results DTO.
     *
     * @return The SCA results DTO.
     */
    public ScaResultsDTO loadScaResults() {
        // Loading replaces scaResults, so SCM failures must be appended afterwards or they would
        // be lost.
        loadResFile();

        // Adds the SCM failures to the result list
        if (!scmFailures.isEmpty()) {
            logger.debug(logWrapper("Appends the SCM failures to the result list"));
            // With no entry yet, the scmFailures list itself becomes that path's list, so later
            // filtering and merging change it directly.
            if (scaResults.getResults().get(repoDir) == null) {
                scaResults.getResults().put(repoDir, scmFailures);
            } else {
                scaResults.getResults().get(repoDir).addAll(scmFailures);
            }
        }

        // Validation must come before merging, because merging calls LevelEnum.valueOf and would
        // throw on an invalid level.
        validateScaResults();
        mergeResults();

        // Serialization is only for debug output; a failure is logged and the results are still
        // returned.
        ObjectWriter ow = new ObjectMapper().writer();
        try {
            logger.debug(logWrapper("SCA_RESULTS_JSON=" + ow.writeValueAsString(scaResults)));
        } catch (Exception e) {
            logger.error(logWrapper("error while printing the sca results json"));
        }

        return scaResults;
    }

    /**
     * A missing file leaves scaResults unchanged; an empty or "null" document yields a fresh DTO;
     * a parse failure also resets the results.
     */
    private void loadResFile() {
        Path resFilePath = Paths.get(resFile);
        if (Files.exists(resFilePath))
        {
            logger.debug(logWrapper("Trying to load the results file: {}"), resFile);
            try {
                ScaResultsDTO loaded = new Gson().fromJson(Files.readString(resFilePath), ScaResultsDTO.class);
                scaResults = loaded == null ? new ScaResultsDTO() : loaded;
            }
            catch (Exception e) {
                logger.error(logWrapper("Failed to load the results file {}"), resFile);
                scaResults = new ScaResultsDTO();
            }
            try {
                // The file is deleted even after a failed parse, so a later load cannot read the
                // same results again.
                Files.deleteIfExists(resFilePath);
            } catch (Exception e) {
                logger.error(logWrapper("Failed to delete the results file {} - {}"), resFile, e.getMessage());
            }
        }
    }

    private void validateScaResults() {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        URL detectionTypesUrl = classloader.getResource("detection-types.json");
        // If the resource is missing or unreadable, scaTypes keeps its previous value, so stage
        // checks rest on it and the enums.
        if (detectionTypesUrl == null) {
            logger.debug(logWrapper("Failed to find the detection-types.json file"));
        }
        else {
            try (Reader reader = new InputStreamReader(detectionTypesUrl.openStream())) {
                scaTypes = new Gson().fromJson(reader, ScaTypesDTO.class);
            } catch (Exception e) {
                logger.debug(logWrapper("Failed to load the detection-types.json file: {}"), e.getMessage());
            }
        }

        // Filtering invalid results
        scaResults.getResults().entrySet().removeIf(path -> {
            path.getValue().removeIf(resObj -> !isValidResObj(resObj));
            return path.getValue().isEmpty();
        });
        // Only keys naming a valid stage survive in the totals.
        scaResults.getTotalSuccess().entrySet().removeIf(stage -> !isValidStageSum(stage.getKey(), "totalSuccess"));
        scaResults.getTotalFail().entrySet().removeIf(stage -> !isValidStageSum(stage.getKey(), "totalFail"));
    }

    private boolean isValidResObj(ScaResObjDTO resObj) {
        // Any pm with a non-INFO level is recorded before validation, so even results rejected
        // below still count it as failed.
        if(!resObj.getPm().isEmpty() && !resObj.getLevel().equals(LevelEnum.INFO.name()) && !failedPms.contains(resObj.getPm())) {
            failedPms.add(resObj.getPm());
        }

        // Making sure the current resObj is valid
        String errType = "";
        // Checks run in order and only the first failure is reported; an over-long message is
        // truncated rather than rejected.
        if (!EnumUtils.isValidEnum(TypeEnum.class, resObj.getType())) {
            errType = "type: \"" + resObj.getType();
        } else if (!(EnumUtils.isValidEnum(StageEnum.class, resObj.getStage()) &&
                (scaTypes.getStages().isEmpty() || scaTypes.getStages().containsKey(resObj.getStage())))) {
            errType = "stage: \"" + resObj.getStage();
        } else if (!EnumUtils.isValidEnum(LevelEnum.class, resObj.getLevel())) {
            errType = "level: \"" + resObj.getLevel();
        } else if (!EnumUtils.isValidEnum(ToolEnum.class, resObj.getTool())) {
            errType = "tool: \"" + resObj.getTool();
        } else if (resObj.getResMsg().length() > resMsgLimit) {
            resObj.setResMsg(limitResMsg(resObj.getResMsg()));
        }
        if (!errType.isEmpty()) {
            // errType already opens the quote, so the log reads, for example, Invalid stage: "FOO"
            // for: {...}.
            logger.debug(logWrapper("Invalid {}\" for: {}"),
                    errType, new Gson().toJson(resObj));

            return false;
        }

        return true;
    }

    private boolean isValidStageSum(String stage, String field) {
        if (!(EnumUtils.isValidEnum(StageEnum.class, stage) &&
                (scaTypes.getStages().isEmpty() || scaTypes.getStages().containsKey(stage)))) {
            logger.debug(logWrapper("Invalid {} stage: \"{}\""), field, stage);
            return false;
        }
        return true;
    }

    /**
     * Merges the SCA results for each path in the scaResults object.
     */
    private void mergeResults() {
        // Results are grouped by stage and tool, using a list as a content-compared key. Only
        // results flagged for merging take part, and a group with fewer than two is left alone.
        // The last one absorbs the others: it takes the lowest level ordinal, a bullet list of all
        // messages, and MULTIPLE_TYPES if result types differ. For example, messages "a" and "b"
        // become "<ul><li>a</li><li>b</li></ul>".
        for (Map.Entry<String, List<ScaResObjDTO>> path : scaResults.getResults().entrySet()) { // handle each path separately
            path.getValue().stream()
                    .collect(Collectors.groupingBy(r -> Arrays.asList(r.getStage(), r.getTool()))) // group by stage and tool
                    .forEach(
                            (group, results) -> {
                                List<ScaResObjDTO> merge = results.stream()
                                        .filter(ScaResObjDTO::isMerge)
                                        .toList();

                                if (merge.size() < 2) {
                                    return;
                                }

                                ScaResObjDTO lastRes = merge.get(merge.size() - 1);
                                int level = merge.stream()
                                        .mapToInt(r -> LevelEnum.valueOf(r.getLevel()).ordinal())
                                        .min()
                                        .orElse(0);
                                lastRes.setLevel(LevelEnum.values()[level].name());

                                String resMsg = "<ul><li>" +
                                        merge.stream()
                                                .map(ScaResObjDTO::getResMsg)
                                                .collect(Collectors.joining("</li><li>")) +
                                        "</li></ul>";
                                lastRes.setResMsg(resMsg);

                                boolean multipleTypes = merge.stream()
                                        .map(ScaResObjDTO::getResType)
                                        .distinct()
                                        .count() > 1;
                                if (multipleTypes) {
                                    lastRes.setResType(ResTypeEnum.MULTIPLE_TYPES.name());
                                }

                                for (int i = 0; i < merge.size() - 1; i++) {
                                    // Grouping copied the results into new lists, so removing from
                                    // the path's own list here does not disturb the groups.
                                    scaResults.getResults().get(path.getKey()).remove(merge.get(i));
                                }
                            });
        }
    }

    /**
     * Base-log pairs overwrite any echo pairs with the same key.
     */
    public void prepareScaPairs(Map<String, String> baseLog) {
        scmPairs.putAll(baseLog);

        // Updating pms tags
        scaResults.getTags().forEach((pm, tags) -> {
            // This adds to scaResults' own tag list, so "NO_TAGS" stays in the loaded results; for
            // example, npm with [A, B] gives NPM_TAGS="A,B".
            if (tags.isEmpty()) {
                tags.add("NO_TAGS");
            }
            scmPairs.put(pm.toUpperCase() + "_TAGS", String.join(",", tags));
        });

        // Adding the summary pairs
        addSumPairs();
    }

    /**
     * Any exception is only logged, so the pairs added before it remain in the map.
     */
    private void addSumPairs() {
        try {
            scaResults.getResults().forEach((path, pathResults) -> {
                List<String> pmPreStepFailures = new ArrayList<>();

                for (ScaResObjDTO resObj : pathResults) {
                    String pmPrefix = resObj.getPm().isEmpty() ? "GENERAL_" : resObj.getPm().toUpperCase() + "_";

                    addStageSum(pmPrefix, resObj, pmPreStepFailures);

                    // Handling PM tags that don't exist
                    if (!resObj.getPm().isEmpty() && !scmPairs.containsKey(pmPrefix + "TAGS")) {
                        scmPairs.put(pmPrefix + "TAGS", "NO_TAGS");
                    }
                }

                // Updating hostRules tags (failures of preSteps)
                pmPreStepFailures.forEach(pm -> {
                    boolean thereHR = scaResults.getTags().containsKey(pm) && scaResults.getTags().get(pm).contains("HOST_RULES");
                    scmPairs.put(pm.toUpperCase() + "_FAILURE_HOSTRULES", Boolean.toString(thereHR));
                });
            });
        } catch (Exception e) {
            logger.debug(logWrapper("sca res map creation error: {}"), e.getMessage());
        }
    }

    /**
     * Keys are prefix + stage + suffix. For example, a failed npm PRE_STEP result at ERROR with
     * result type X increments NPM_PRE_STEP_ERROR and NPM_PRE_STEP_X, while a successful one
     * increments NPM_PRE_STEP_SUCCESS.
     */
    private void addStageSum(String pmPrefix, ScaResObjDTO resObj, List<String> pmPreStepFailures) {
        String resPrefix = pmPrefix + resObj.getStage() + "_";

        preparePmStageLevelSumMaps(resPrefix);

        if (resObj.isSuccess()) {
            resPrefix = resPrefix + "SUCCESS";
        } else {
            // This parse relies on the zero counters seeded just above and on the level having
            // passed validation.
            scmPairs.put(resPrefix + resObj.getLevel(),
                    String.valueOf(
                            Integer.parseInt(scmPairs.get(resPrefix + resObj.getLevel())) + 1));
            resPrefix = resPrefix + resObj.getResType();

            // Listing PMs with preSteps failures
            if (resObj.getLevel().equals(LevelEnum.ERROR.toString()) &&
                    resObj.getStage().equals(StageEnum.PRE_STEP.toString()) &&
                    !resObj.getPm().isEmpty() &&
                    !pmPreStepFailures.contains(resObj.getPm())) {
                pmPreStepFailures.add(resObj.getPm());
            }
        }
        // Result-type keys are not seeded, so an absent one starts counting from zero.
        int count = scmPairs.get(resPrefix) == null ? 0 : Integer.parseInt(scmPairs.get(resPrefix));
        scmPairs.put(resPrefix, String.valueOf(count + 1));
    }

    /**
     * Seeds a zero counter for each level and for SUCCESS without overwriting existing ones, so
     * counts build up across results and paths.
     */
    private void preparePmStageLevelSumMaps(String resPrefix) {
        for (LevelEnum level : LevelEnum.values()) {
            if (!scmPairs.containsKey(resPrefix + level.toString())) {
                scmPairs.put(resPrefix + level, String.valueOf(0));
            }
        }
        if (!scmPairs.containsKey(resPrefix + "SUCCESS")) {
            scmPairs.put(resPrefix + "SUCCESS", String.valueOf(0));
        }
    }

    private String logWrapper(String  message) {
        return LogUtils.formatLogMessage(logCtx, message);
    }
}
