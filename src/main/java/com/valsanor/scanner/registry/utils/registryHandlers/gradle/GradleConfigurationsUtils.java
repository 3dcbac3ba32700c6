/*
 * Merges Gradle property definitions from several sources into one flat map of names to values:
 * the project's gradle.properties, the user-home gradle.properties, ORG_GRADLE_PROJECT_
 * environment variables, systemProp. entries, and assignments found in the given build-file lines
 * and in files they apply. All sources write into one shared map with put or putAll, so a later
 * source overwrites an earlier one for the same key. Each top-level step catches its own
 * exceptions, so a failing source leaves the entries already gathered in place.
 */
package com.valsanor.scanner.registry.utils.registryHandlers.gradle;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.utils.OsUtils;
import com.valsanor.scanner.registry.utils.filesParsers.TextFileParser;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class collects all the gradle properties,
 * while they appear in different places in different forms
 */
public class GradleConfigurationsUtils {

    private static final Logger logger = LoggerFactory.getLogger(GradleConfigurationsUtils.class);

    private static final String DOT_GRADLE = ".gradle";

    private static final String EXT = "ext";

    private static final String GRADLE_USER_HOME = "GRADLE_USER_HOME";

    private static final String ORG_GRADLE_PROJECT = "ORG_GRADLE_PROJECT_";

    /**
     * Prefix of keys that are also copied without it, so both forms end up in the map.
     */
    private static final String SYSTEM_PROP = "systemProp.";

    private static final String APPLY_FROM = "apply from:";


    /**
     * Returns the merged map for a project directory and the lines of its build file; the map is
     * created here, so it is never null but may be empty. Because each step writes over the ones
     * before it, precedence from lowest to highest is project file, home file, environment,
     * systemProp copies, then build-file lines.
     */
    public Map<String, String> buildGradleProperties(LogContext logContext, String projectDirPath, List<String> registryFileLines) {

        Map<String, String> allProperties = new HashMap<>();

        Map<String, String> envVariables = System.getenv();

        try {

            // Read first so that a systemProp.gradle.user.home set in the project file can choose
            // the home directory in the next step.
            extractPropertiesFromProjectLevelFile(logContext, projectDirPath, allProperties);

            extractPropertiesFromHomeDirFile(logContext, allProperties, envVariables);

            extractPropertiesFromEnvVariables(logContext, allProperties, envVariables);

            // Runs after both files and the environment are loaded, so systemProp. keys from
            // either file get stripped copies; keys added later by the build-file lines get none.
            extractPropertiesFromSysProps(logContext, allProperties);

            extractPropertiesFromRegistryFileAndExtBlocks(logContext, projectDirPath, registryFileLines, allProperties);

        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - buildGradleProperties - error while collecting gradle properties "));
        }


        // Only keys are logged; the values stay out of the log.
        for (String propKey : allProperties.keySet()) {
            logger.info(LogUtils.formatLogMessage(logContext, "found property key: {}"), propKey);

        }


        return allProperties;
    }


    private void extractPropertiesFromProjectLevelFile(LogContext logContext, String projectDirPath, Map<String, String> allProperties) {
        try {
            TextFileParser textFileParser = new TextFileParser();
            String localGradlePropertiesPath = Paths.get(projectDirPath, "gradle.properties").toString();
            if (new File(localGradlePropertiesPath).exists()) {
                Map<String, String> localProperties = textFileParser.parseTxtFileLineByLineWithDelimiter(logContext, localGradlePropertiesPath, "=");
                allProperties.putAll(localProperties);
            }

        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - extractPropertiesFromProjectLevelFile - error while extracting Properties From Project Level properties "));
        }

    }


    private void extractPropertiesFromHomeDirFile(LogContext logContext, Map<String, String> allProperties, Map<String, String> envVariables) {
        try {
            String gradleHomeDir = "";
            TextFileParser textFileParser = new TextFileParser();
            File gradleDefaultHomeDir = new File(OsUtils.getHomeDirectory(), DOT_GRADLE);

            // The home directory is chosen in this order: systemProp.gradle.user.home from the
            // project file, then the GRADLE_USER_HOME variable, then the .gradle folder under the
            // user's home if it exists.
            if (allProperties.containsKey(SYSTEM_PROP + "gradle.user.home")) {
                gradleHomeDir = allProperties.get(SYSTEM_PROP + "gradle.user.home");

            } else if (envVariables.containsKey(GRADLE_USER_HOME)) {
                gradleHomeDir = envVariables.get(GRADLE_USER_HOME);

            } else if (gradleDefaultHomeDir.exists()) {
                gradleHomeDir = gradleDefaultHomeDir.toString();
            }

            File globalGradlePropertiesFile = new File(gradleHomeDir, "gradle.properties");
            if (globalGradlePropertiesFile.exists()) {
                Map<String, String> globalProperties = textFileParser.parseTxtFileLineByLineWithDelimiter(logContext, globalGradlePropertiesFile.toString(), "=");
                allProperties.putAll(globalProperties);
            }

        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - extractPropertiesFromHomeDirFile - error while extracting Properties From home directory properties file "));
        }

    }


    /**
     * Scans the build-file lines with a small state machine: isExtBlock is true from a line that
     * starts with ext and ends with { until the next line that ends with }. Values keep their
     * quotes, so def version = '1.0' stores version with the value '1.0'. Any exception, including
     * one thrown while reading an applied file, stops the scan of the remaining lines.
     */
    private void extractPropertiesFromRegistryFileAndExtBlocks(LogContext logContext, String projectPath, List<String> registryFileLines, Map<String, String> allProperties) {
        boolean isExtBlock = false;
        String extDot = EXT + ".";
        String EXT_BRACKET = EXT;
        try {


            for (String line : registryFileLines) {

                String lineTrim = line.trim();


                if (StringUtils.isBlank(lineTrim)) {
                    continue;

                } else if (lineTrim.contains(extDot) && lineTrim.contains("=")) {
                    // the name starts after "ext.", also when a prefix such as "project." qualifies it
                    String variable = lineTrim.substring(lineTrim.indexOf(extDot) + extDot.length());

                    // For project.ext.springVersion = '5.0', the text after ext. is springVersion
                    // = '5.0', which gives the key springVersion and the value '5.0'.
                    String[] keyAndValue = variable.split("=");

                    allProperties.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                    continue;

                } else if (lineTrim.startsWith(EXT_BRACKET) && lineTrim.endsWith("{")) {
                    // From here until a line ending with }, lines are read as key = value pairs.
                    isExtBlock = true;

                    continue;

                } else if (isExtBlock) {
                    // The first line ending with } ends the block; nested braces are not counted.
                    if (lineTrim.endsWith("}")) {
                        isExtBlock = false;
                        continue;
                    } else if (lineTrim.contains("=")) {
                        // split on "=" keeps only the first two pieces, so for "a = b=c" the value
                        // is "b". Lines without "=", such as comments, are skipped.
                        String[] keyAndValue = lineTrim.split("=");

                        allProperties.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                        continue;

                    }
                } else if (isDefinedVariable(lineTrim)) {
                    // strip only the leading "def" keyword
                    String keyValue = lineTrim.substring("def".length()).trim();
                    // For def groupName = 'libs', the text left after def is groupName = 'libs',
                    // which gives the key groupName and the value 'libs'.
                    String[] KV = keyValue.split("=");
                    allProperties.put(KV[0].trim(), KV[1].trim());
                    continue;

                } else if (lineTrim.contains(APPLY_FROM)) {


                    // Reached only for lines that match none of the cases above and lie outside an
                    // ext block, since every line inside a block stops at the isExtBlock branch.
                    extractPropertiesFromApplyFromFile(logContext, projectPath, allProperties, lineTrim);

                }

            }


        } catch (Exception e) {

            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - extractPropertiesFromRegistryFileAndExtBlocks - error while extracting Properties From Registry File And Ext Blocks "));

        }

    }


    /**
     * Takes the file path from an apply from: line, strips quote characters, and merges that
     * file's key=value pairs into the map. For apply from: 'gradle/deps.gradle', to: buildscript,
     * the text before the comma gives gradle/deps.gradle. A file found in neither place adds
     * nothing, and exceptions go to the caller.
     */
    private void extractPropertiesFromApplyFromFile(LogContext logContext, String projectDirPath, Map<String, String> allProperties, String line) {
        String fileName = "";

        int commaIndex = line.indexOf(",");

        if (commaIndex == -1) {
            fileName = line.substring(APPLY_FROM.length()).trim();

        } else {
            fileName = line.substring(APPLY_FROM.length(), commaIndex).trim();

        }

        String fileNameClean = fileName.replaceAll("\"", "").replaceAll("'", "");
        File file = new File(fileNameClean);
        File fileWithProjectFolder = new File(projectDirPath, fileNameClean);

        Map<String, String> applyFromProperties = new HashMap<>();


        TextFileParser textFileParser = new TextFileParser();

        // try the path as given first, then relative to the project folder
        if (file.exists()) {
            applyFromProperties = textFileParser.parseTxtFileLineByLineWithDelimiter(logContext, file.toString(), "=");
        } else if (fileWithProjectFolder.exists()) {
            applyFromProperties = textFileParser.parseTxtFileLineByLineWithDelimiter(logContext, fileWithProjectFolder.toString(), "=");
        }

        allProperties.putAll(applyFromProperties);


    }


    /**
     * Each variable named ORG_GRADLE_PROJECT_ followed by a name becomes a property with that name
     * and the trimmed value, so ORG_GRADLE_PROJECT_repoUser=ci gives repoUser with the value ci.
     */
    private void extractPropertiesFromEnvVariables(LogContext logContext, Map<String, String> allProperties, Map<String, String> envVariables) {

        try {

            for (Map.Entry<String, String> envVariable : envVariables.entrySet()) {
                String envVariableKey = envVariable.getKey();
                if (envVariableKey.startsWith(ORG_GRADLE_PROJECT)) {
                    String key = envVariableKey.substring(ORG_GRADLE_PROJECT.length());
                    String envVariableValues = envVariable.getValue();
                    allProperties.put(key.trim(), envVariableValues.trim());
                }
            }


        } catch (Exception e) {

            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - extractPropertiesFromEnvVariables - error while extracting Properties From environment variables "));

        }

    }


    /**
     * Stripped copies are gathered in a separate map and merged after the loop, because putting
     * into a HashMap while iterating its entry set throws ConcurrentModificationException.
     * systemProp.http.proxyPort=8080 adds http.proxyPort with the value 8080 and keeps the
     * original key.
     */
    private void extractPropertiesFromSysProps(LogContext logContext, Map<String, String> allProperties) {
        try {
            Map<String, String> sysVariables = new HashMap<>();
            for (Map.Entry<String, String> prop : allProperties.entrySet()) {
                String key = prop.getKey();
                if (key.startsWith(SYSTEM_PROP)) {
                    sysVariables.put(key.substring(SYSTEM_PROP.length()), prop.getValue());
                }

            }
            allProperties.putAll(sysVariables);


        } catch (Exception e) {

            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - extractPropertiesFromSysProps - error while extracting Properties From systemProp. variables "));

        }

    }


    /**
     * True only when the whole line is def, then whitespace, then text containing =; defaults = 1
     * fails because no whitespace follows def.
     */
    private boolean isDefinedVariable(String line) {
        return line.matches("def\\s+.*=.*");
    }


}
