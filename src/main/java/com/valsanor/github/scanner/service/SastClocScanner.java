/*
 * Runs the SAST CLI in line-counting (CLOC) mode over a repository and uses the per-language
 * counts to ask the WS connector for a routing key. runScanCommand builds the argument list from
 * the shared getCodeParameters arguments, then the CLOC flags and an optional routing-rules file,
 * and executes it with executeCodeCommand. On exit status 0, scanDirectoryAndUpdate reads the
 * result JSON and reduces the languages to the largest line and file counts. It then requests a
 * routing key with them. getCodeParameters and executeCodeCommand are static and take the
 * connector and URL as arguments instead of reading instance state.
 */
package com.valsanor.github.scanner.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.connector.ws.dto.RoutingRuleInfoDto;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.sast.ClocResult;
import com.valsanor.github.scanner.model.sast.SastScanConfig;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.sast.SastUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class SastClocScanner implements Scanner {

    private static final Logger logger = LoggerFactory.getLogger(SastClocScanner.class);
    /**
     * These are the flags that put the CLI into CLOC mode and name its input directory, output
     * file and optional rules file; the two JSON names are files written into the scanned
     * directory.
     */
    public static final String NON_INTERACTIVE_TRUE = "--non-interactive=true";
    public static final String CLOC_MODE = "--internal__cloc-mode";
    public static final String CLOC_DIR = "--internal__cloc-mode-directory";
    public static final String CLOC_OUTPUT = "--internal__cloc-mode-output-file";
    public static final String CLOC_RULES_INPUT = "--internal__cloc-mode-rules-file";
    public static final String CLOC_RESULT_JSON = "mend-sast-cloc.json";
    public static final String CLOC_ROUTING_RULES_JSON = "mend-sast-routing-rules.json";

    private final WsConnector wsConnector;
    private final String wssUrl;

    // scan output flags
    private boolean analysisSuccess = false;
    /**
     * Neither flag is reset in this class; each is only ever set to true, by
     * scanDirectoryAndUpdate.
     */
    private boolean scanRequestUpdated = false;

    public SastClocScanner(WsConnector wsConnector, String wssUrl) {
        this.wsConnector = wsConnector;
        this.wssUrl = wssUrl;
    }

    @Override
    public boolean isScanSucceeded() {
        return analysisSuccess;
    }

    @Override
    public boolean isUpdateSucceeded() {
        return scanRequestUpdated;
    }

    @Override
    public void scanDirectoryAndUpdate(LogContext logContext, SourceControlScanRequest request, File directory) {
        String workingDirPath = directory.getAbsolutePath();
        // The result JSON is written inside the scanned directory, which is also the CLI's working
        // directory and --dir value.
        String clocResultPath = Paths.get(directory.getAbsolutePath(), CLOC_RESULT_JSON).toString();
        Command command = runScanCommand(logContext, workingDirPath, clocResultPath, request);
        // Only exit status 0 leads to parsing; any other status just logs stdout, and stderr when
        // present, with lines joined by '|'.
        if (command.getExitStatus() == 0) {
            Optional<ClocResult> clocResult = parseClocResultJson(logContext, clocResultPath);
            // A result without a languages map counts as no analysis and leaves both flags false.
            if (clocResult.isPresent() && Objects.nonNull(clocResult.get().getLanguages())) {
                logger.info(LogUtils.formatLogMessage(logContext, "SAST CLOC analysis run successfully with total stats: {}"), clocResult.get().getTotal());
                ClocResult.Stats maxStats = getMaxStats(clocResult.get());
                // The analysis counts as successful once any language reports files or lines, even
                // if the routing key then stays the same.
                if (maxStats.getFiles() > 0 || maxStats.getLinesOfCode() > 0) {
                    this.analysisSuccess = true;
                    String calculatedRoutingKey = this.wsConnector.getRoutingKey(logContext, request.getId(), request.getDomainId(),
                        "1", request.getDomainName(), maxStats);
                    logger.info(LogUtils.formatLogMessage(logContext, "SAST routing key calculated successfully for: {}"), maxStats);
                    // The literal "1" is both sent as an argument and used as the comparison
                    // value. Any other returned key, including null, marks the request updated;
                    // for example, "3" sets scanRequestUpdated, while "1" leaves it false.
                    if (!"1".equals(calculatedRoutingKey)) {
                        logger.info(LogUtils.formatLogMessage(logContext, "SAST routing key updated. New routing key: {}"), calculatedRoutingKey);
                        this.scanRequestUpdated = true;
                    }
                }
            }
        } else {
            logger.warn(LogUtils.formatLogMessage(logContext, "SAST CLOC analysis failed with exit code: {}, std output: {}"), command.getExitStatus(),
                String.join("|", command.getOutputLines()));
            if (ObjectUtils.isNotEmpty(command.getErrorOutputLines())) {
                logger.warn(LogUtils.formatLogMessage(logContext, "SAST CLOC analysis failed with exit code: {}, err output: {}"), command.getExitStatus(),
                    String.join("|", command.getErrorOutputLines()));
            }
        }
    }

    private Command runScanCommand(LogContext logContext, String workingDirPath, String resultPath, SourceControlScanRequest request) {
        logger.info(LogScannerUtils.formatLogMessage(logContext, "Starting SAST CLOC analysis"));
        // The organisation's SAST entitlement decides between unified --scope naming and
        // repository-based --app naming, and is also passed on to the connection environment.
        boolean isUnified = this.wsConnector.getOrganizationEntitlements(logContext, request.getDomainName(), request.getOrgToken()).hasSAST();
        List<String> parameters = getCodeParameters(workingDirPath, request, isUnified);
        addClocParameters(logContext, parameters, workingDirPath, resultPath);
        return executeCodeCommand(logContext, wsConnector, wssUrl, workingDirPath, parameters, request, isUnified, "SAST CLOC analysis");
    }

    /**
     * The `mend code` arguments shared by the CLOC analysis and the SAST scan: engines, directory,
     * project scope, incremental mode and engine generations.
     */
    static List<String> getCodeParameters(String workingDirPath, SourceControlScanRequest request, boolean isUnified) {
        List<String> parameters = new ArrayList<>();
        parameters.add("mend");
        parameters.add("code");

        // engines
        SastScanConfig sastScanConfig = request.getSastScanConfig();
        // Engines are passed only when configured, joined by commas, so [java, js] gives --engines
        // java,js; the request's scan config must be non-null here.
        if (ObjectUtils.isNotEmpty(sastScanConfig.getEngines())) {
            String engines = String.join(",", sastScanConfig.getEngines());
            parameters.add("--engines");
            parameters.add(engines);
        }

        // working directory
        parameters.add("--dir");
        parameters.add(workingDirPath);

        // project scope (application/org filters)
        if (isUnified) {
            parameters.add("--scope");
            // Unified scope is the application and project joined by a double slash; for example,
            // App and Proj give App//Proj.
            parameters.add(String.format("%s//%s", request.getApplicationName(), request.getProjectName()));
        } else {
            parameters.add("--app");
            // Non-unified naming is owner/repository@baseBranch; for example, acme, web and main
            // give acme/web@main.
            parameters.add(String.format("%s/%s@%s", request.getOwner(), request.getRepository(), request.getBaseBranch()));
        }

        // incremental-scan
        parameters.add(String.format("%s=%b", "--inc", request.isIncrementalScan()));

        // engine versions
        if (sastScanConfig.getJavaEngineGeneration() != null) {
            // Each engine generation flag is added only when its value is set, as one token such
            // as --java-engine-generation=2.
            parameters.add(String.format("%s=%d", "--java-engine-generation", sastScanConfig.getJavaEngineGeneration()));
        }
        if (sastScanConfig.getJsEngineGeneration() != null) {
            parameters.add(String.format("%s=%d", "--js-engine-generation", sastScanConfig.getJsEngineGeneration()));
        }
        if (sastScanConfig.getCsharpEngineGeneration() != null) {
            parameters.add(String.format("%s=%d", "--csharp-engine-generation", sastScanConfig.getCsharpEngineGeneration()));
        }
        if (sastScanConfig.getPythonEngineGeneration() != null) {
            parameters.add(String.format("%s=%d", "--python-engine-generation", sastScanConfig.getPythonEngineGeneration()));
        }
        if (sastScanConfig.getCppEngineGeneration() != null) {
            parameters.add(String.format("%s=%d", "--cpp-engine-generation", sastScanConfig.getCppEngineGeneration()));
        }
        return parameters;
    }

    /**
     * Appends the CLOC flags after the shared code arguments already in the list, so
     * getCodeParameters must run first.
     */
    private void addClocParameters(LogContext logContext, List<String> parameters, String workingDirPath, String resultPath) {
        // run in CLOC mode
        parameters.add(CLOC_MODE);

        // disable interactive prompts
        parameters.add(NON_INTERACTIVE_TRUE);

        // directory to cloc
        parameters.add(CLOC_DIR);
        parameters.add(workingDirPath);

        // output file
        parameters.add(CLOC_OUTPUT);
        parameters.add(resultPath);

        // add rules input
        String rulesPath = Paths.get(workingDirPath, CLOC_ROUTING_RULES_JSON).toString();
        List<RoutingRuleInfoDto> rules = this.wsConnector.getRoutingRules(logContext);
        // The rules file is written only when more than one rule is returned; with zero or one
        // rule, the CLI gets no rules flag.
        if (ObjectUtils.isNotEmpty(rules) && rules.size() > 1) {
            boolean success = saveRulesAsJson(logContext, rules, rulesPath);
            if (success) { // if saved successfully add it to parameters
                parameters.add(CLOC_RULES_INPUT);
                parameters.add(rulesPath);
            }
        }
    }

    /**
     * Runs the SAST CLI in the repository directory within scm.sast.timeout, with the environment
     * SastUtils builds for the request.
     */
    static Command executeCodeCommand(LogContext logContext, WsConnector wsConnector, String wssUrl, String workingDirPath, List<String> parameters,
                                      SourceControlScanRequest request, boolean isUnified, String analysisName) {
        Command command = new Command(workingDirPath, parameters);
        // The setting defaults to 240 and is multiplied by 60 before being passed to the command,
        // so the default becomes 14400.
        int timeout = ConfigurationMgr.getInt("scm.sast.timeout", 240, true, logContext, "scm.sast.timeout");
        command.setTimeout(timeout * 60L);

        // add env vars
        Map<String, String> customEnvVars = new HashMap<>();
        command.setCustomEnvironmentVariables(customEnvVars);
        // The request's log context and optional limits reach the CLI as environment variables.
        // The file size limit is added only when it is positive, and exclusions are joined by
        // commas.
        customEnvVars.put("SASTCLI_CUSTOM_CTX", request.getLogContext());
        if (request.getSastScanConfig().getMaxFileSize() != null && request.getSastScanConfig().getMaxFileSize() > 0) {
            customEnvVars.put("MEND_SAST_MAX_FILE_SIZE", String.valueOf(request.getSastScanConfig().getMaxFileSize()));
        }
        if (ObjectUtils.isNotEmpty(request.getSastScanConfig().getPathExclusions())) {
            customEnvVars.put("MEND_SAST_PATH_EXCLUSIONS", String.join(",", request.getSastScanConfig().getPathExclusions()));
        }
        // SastUtils then adds connection and proxy variables and validates the whole map before
        // anything is logged or run.
        SastUtils.setSastConnection(logContext, wsConnector, wssUrl, customEnvVars, request, isUnified);
        SastUtils.setSastProxy(customEnvVars);
        SastUtils.validateEnvVars(logContext, customEnvVars);

        String paramsToPrint = String.join(" ", parameters);
        // The logged environment leaves out the MEND_SAST_API_TOKEN entry and prints every other
        // variable as key=value.
        String envVarsToPrint = customEnvVars.entrySet()
                                    .stream()
                                    .filter(entry -> !entry.getKey().equals("MEND_SAST_API_TOKEN"))
                                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                                    .collect(Collectors.joining(", "));

        logger.info(LogUtils.formatLogMessage(logContext, "Executing {} with params: {} and env vars: {}"), analysisName, paramsToPrint, envVarsToPrint);
        command.execute();
        // The executed command is returned so the caller can read its exit status and output
        // lines.
        return command;
    }

    private Optional<ClocResult> parseClocResultJson(LogContext logContext, String resultPath) {
        try {
            String resultJson = FileUtils.readFileToString(new File(resultPath), Charset.defaultCharset());
            // Parsed with Gson; only read failures are caught, and they turn into an empty
            // Optional.
            ClocResult result = new Gson().fromJson(resultJson, ClocResult.class);
            return Optional.of(result);
        } catch (IOException e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, "Could not parse SAST CLOC result json: {} "), resultPath);
        }
        return Optional.empty();
    }

    public boolean saveRulesAsJson(LogContext logContext, List<RoutingRuleInfoDto> rules, String filePath) {
        // Writes the rules as pretty-printed JSON with Jackson; on an I/O error it returns false,
        // so the caller leaves out the rules flag.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(filePath), rules);
            logger.info(LogUtils.formatLogMessage(logContext, "Routing rules saved successfully to {}"), filePath);
            return true;
        } catch (IOException e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, "Failed to save routing rules to file: {}"), filePath);
            return false;
        }
    }

    private ClocResult.Stats getMaxStats(ClocResult result) {
        return result.getLanguages().values().stream().collect(Collectors.teeing(
            Collectors.maxBy(Comparator.comparing(ClocResult.Stats::getLinesOfCode)),
            Collectors.maxBy(Comparator.comparing(ClocResult.Stats::getFiles)),
            (maxLines, maxFiles) -> {
                // With an empty languages map both maxima are absent, and this fresh Stats keeps
                // its default values.
                ClocResult.Stats stats = new ClocResult.Stats();
                maxLines.ifPresent(s -> stats.setLinesOfCode(s.getLinesOfCode()));
                maxFiles.ifPresent(s -> stats.setFiles(s.getFiles()));
                return stats;
            }
        ));
    }
}
