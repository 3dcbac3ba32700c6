/*
 * Turns SCA results into a report grouped by package manager, path and stage, and stores it as
 * JSON in the caller's map under "scaResults". Path entries are ordered by the timestamp of their
 * first result. Within each path, pre-step results may first be marked successful. Failed results
 * are then nested into the report until MAX_RESULTS_AMOUNT failures have been added.
 */
package com.valsanor.common.results;

import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.common.results.enums.LevelEnum;
import com.valsanor.common.results.enums.StageEnum;
import com.valsanor.common.results.repoResultsDTO.RepoResObjDTO;
import com.valsanor.common.results.repoResultsDTO.RepoResultsDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResObjDTO;
import com.valsanor.common.results.scaResultsDTO.ScaResultsDTO;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoRes {
    private static final Logger logger = LoggerFactory.getLogger(RepoRes.class);

    /**
     * Side effects: some result objects get success set to true, and extraProps must accept a put.
     */
    public static void scaResToRepoRes(LogContext logContext, ScaResultsDTO scaRes, Map<String, String> extraProps) {
        List<Map.Entry<String, List<ScaResObjDTO>>> sortedScaRes = sortScaRes(scaRes);

        RepoResultsDTO repoRes = new RepoResultsDTO(scaRes.getTotalSuccess(), scaRes.getTotalFail());
        int resCount = 0;

        // Iterating over the sorted scaRes and adding to repoRes
        for (Map.Entry<String, List<ScaResObjDTO>> path : sortedScaRes) {
            // This must run before the success check below, because it flips results to successful
            // so they are skipped.
            filterPsbWarnsIfScanSuccess(path.getValue());
            for (ScaResObjDTO resObj : path.getValue()) {
                if (!resObj.isSuccess()) {
                    // The 76th failure triggers the cap: the report is marked limited with 75, and
                    // that failure and all later ones are left out.
                    if (++resCount > MAX_RESULTS_AMOUNT) {
                        logger.info(LogUtils.formatLogMessage(logContext, "The number of SCA results is more than {}, taking only the first {} results"),
                                MAX_RESULTS_AMOUNT, MAX_RESULTS_AMOUNT);
                        repoRes.setLimited(MAX_RESULTS_AMOUNT);
                        break;
                    }

                    addRepoResObj(path.getKey(), resObj, repoRes);
                }
            }
            // The inner break only leaves the current path, so this check sees the value set above
            // and stops the outer loop too.
            if (repoRes.getLimited() > 0) {
                break;
            }
        }

        // Converting to JSON
        String repoResults = new Gson().toJson(repoRes);

        // Storing the results in the extra properties
        extraProps.put("scaResults", repoResults);
    }

    /**
     * Sorts paths ascending by their first result's time; each path needs at least one result, and
     * an unparsable time throws during sorting.
     */
    private static List<Map.Entry<String, List<ScaResObjDTO>>> sortScaRes(ScaResultsDTO scaRes) {
        return scaRes.getResults().entrySet()
                .stream()
                .sorted(Comparator.comparing(RepoRes::parseTimeStamp))
                .collect(Collectors.toList());
    }

    private static LocalDateTime parseTimeStamp(Map.Entry<String, List<ScaResObjDTO>> entry) {
        String time = entry.getValue().get(0).getTime();

        // Expects seconds, then an optional '.' with 0 to 9 fraction digits, then a literal Z,
        // which is matched as text, so no zone is applied. The formatter is rebuilt on every
        // comparison.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                .appendFraction(ChronoField.MICRO_OF_SECOND, 0, 9, true)
                .appendPattern("'Z'")
                .toFormatter();

        return LocalDateTime.parse(time, formatter);
    }

    /**
     * If every RESOLUTION result in the path is INFO (true when there are none), PRE_STEP results
     * for supported package managers without an "alwaysAlert" extra are marked successful. This
     * hides them from the report.
     */
    private static void filterPsbWarnsIfScanSuccess(List<ScaResObjDTO> resObjs) {
        if (resObjs.stream()
                .filter(resObj -> resObj.getStage().equals(StageEnum.RESOLUTION.name()))
                .allMatch(resObj -> resObj.getLevel().equals(LevelEnum.INFO.name()))) {
            resObjs.stream()
                    .filter(resObj -> resObj.getStage().equals(StageEnum.PRE_STEP.name()) &&
                            ScaRes.supportedPMs.contains(resObj.getPm()) &&
                            !resObj.getExtra().containsKey("alwaysAlert"))
                    .forEach(resObj -> resObj.setSuccess(true));
        }
    }

    /**
     * An empty pm is filed as "general". Each pm holds a list of single-key maps from path to
     * stage lists, the noneMatch check keeps one map per path, and only level, result type and
     * message are copied.
     */
    private static void addRepoResObj(String path, ScaResObjDTO resObj, RepoResultsDTO repoResults) {
        String pm = resObj.getPm().isEmpty() ? "general" : resObj.getPm();

        Map<String, List<Map<String, Map<String, List<RepoResObjDTO>>>>> repoRes = repoResults.getResults();
        if (!repoRes.containsKey(pm)) {
            repoRes.put(pm, new ArrayList<>());
        }

        List<Map<String, Map<String, List<RepoResObjDTO>>>> pmRes = repoRes.get(pm);
        if (pmRes.stream().noneMatch(pathPair -> pathPair.containsKey(path))) {
            Map<String, Map<String, List<RepoResObjDTO>>> pathPair = new HashMap<>();
            pathPair.put(path, new HashMap<>());
            pmRes.add(pathPair);
        }

        Map<String, List<RepoResObjDTO>> stages = pmRes.stream()
                .filter(pathPair -> pathPair.containsKey(path))
                .findFirst()
                .get().get(path);
        if (!stages.containsKey(resObj.getStage())) {
            stages.put(resObj.getStage(), new ArrayList<>());
        }
        stages.get(resObj.getStage()).add(new RepoResObjDTO(resObj.getLevel(), resObj.getResType(), resObj.getResMsg()));
    }

    /**
     * The cap on failed results written to the report; Lombok's getter on a static field yields a
     * static accessor.
     */
    @Getter
    private static final int MAX_RESULTS_AMOUNT = 75;
}
