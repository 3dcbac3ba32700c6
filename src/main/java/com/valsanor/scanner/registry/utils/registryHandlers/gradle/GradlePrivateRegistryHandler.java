/*
 * Adds private registry credentials to a Gradle project, either by rewriting a build or settings
 * script or by putting the credentials into the running process's environment. editRegistryObject
 * picks the path. If any host rule carries an environment variable mapping, the values go into the
 * environment and no file is read. Otherwise the script is parsed into lines, and lines using
 * undefined variables are dropped along with any block they open. The registry blocks are then
 * found by brace counting, rebuilt with credentials and moved to the top and end of the file, and
 * the lines are written back over the same path.
 */
package com.valsanor.scanner.registry.utils.registryHandlers.gradle;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.utils.PrivateRegistryUtils;
import com.valsanor.scanner.registry.utils.filesParsers.GradleFilesParser;
import com.valsanor.scanner.registry.utils.helpers.Pair;
import com.valsanor.scanner.registry.utils.registryHandlers.PrivateRegistryFileHandler;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the four Gradle manifest names. Most overrides return fixed answers, and
 * editRegistryObject is the one that changes a file or the environment.
 */
public class GradlePrivateRegistryHandler extends PrivateRegistryFileHandler {

    private static final Logger logger = LoggerFactory.getLogger(GradlePrivateRegistryHandler.class);
    /**
     * Suffix that marks a Kotlin DSL script; it decides which syntax the credentials block creator
     * produces.
     */
    private static final String DOT_KTS = ".kts";

    /**
     * Nothing is created here; credentials only reach a Gradle project by editing an existing
     * manifest through editRegistryObject.
     */
    @Override
    public void createRegistryObject(LogContext logContext, String filePath, List<HostRule> hostRules) {
      // do nothing
    }

    @Override
    public void editRegistryObject(LogContext logContext, String registryFilePath, List<HostRule> hostRules) {
        // True as soon as one rule has a non-null mapping, even an empty one. In that case no
        // rule's credentials are written to the file, including rules without a mapping.
        boolean hasEnvVariablesMapping = hostRules.stream().map(HostRule::getEnvVariablesMapping)
                .filter(Objects::nonNull).findFirst().isPresent();
        if (hasEnvVariablesMapping) {
            setGradleEnvironmentVariables(logContext, hostRules);
        } else {
            boolean isKotlin = registryFilePath.endsWith(DOT_KTS);
            // Any path not ending in build.gradle or build.gradle.kts is handled as a settings
            // script, which selects the settings block names in editRegistryFile.
            boolean isBuildGradle = registryFilePath.endsWith("build.gradle") || registryFilePath.endsWith("build.gradle.kts");
            GradleFilesParser gradleFilesParser = new GradleFilesParser();
            Path path = Paths.get(registryFilePath);
            List<String> registryFileLines = gradleFilesParser.parseGroovyFile(logContext, registryFilePath);
            // Cleaning runs before editing, so only lines already in the file are checked for
            // undefined variables. The parent directory is where the Gradle properties are looked
            // up.
            registryFileLines = cleanRegistryFileFromUndefinedEnvVar(logContext, path.getParent().toString(), registryFileLines);
            editRegistryFile(logContext, hostRules, isKotlin, isBuildGradle, registryFileLines);
            PrivateRegistryUtils.writeLinesToFile(logContext, path, registryFileLines);
        }
    }

    @Override
    public boolean isProjectLevelRegistryFile() {
        return true;
    }


    @Override
    public boolean isSystemLevelRegistryFile() {
        return false;
    }

    @Override
    public boolean isEnvVariableRegistryCredentials() {
        return false;
    }

    @Override
    public void prepareIncludesAndExcludes(ArrayList<String> includes, ArrayList<String> excludes) {
        String[] gradleManifests = {"build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts"};
        includes.addAll(Arrays.asList(gradleManifests));
    }

    @Override
    public List<String> getManifestTypes(String[] localManifestsFiles) {
        return Arrays.asList("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts");
    }

    @Override
    public List<String> getGlobalRegistryObject(boolean isFile) {
        return null;
    }

    @Override
    public List<String> getRegistryFileType(String manifestFile) {
        return Arrays.asList(manifestFile);
    }

    private List<String> editGradleRepositoriesBlock(LogContext logContext, List<String> blockLines,
                                                     List<HostRule> hostRules, boolean isKotlin) {
        // The input is a subList view of the whole file. Working on a copy keeps the file list
        // unchanged until editRegistryFile removes the old block and inserts this result.
        List<String> editedBlockLines = new LinkedList<>(blockLines);
        try {
            boolean isRepositoriesExist = false;
            boolean isContainsIvy = false;
            int repositoriesKeyInd = -1;
            for (int i = 0; i < blockLines.size(); i++) {
                String line = blockLines.get(i);
                // Only a line opening a "repositories {" block counts, and the last such line is the
                // one remembered. A line that matches here is not checked for "ivy".
                if (line.contains("{") && line.trim().split("\\s+")[0].equals("repositories")) {
                    isRepositoriesExist = true;
                    repositoriesKeyInd = i;
                } else if (line.contains("ivy")) {
                    isContainsIvy = true;
                }
            }
            GradleCredentialsBlocksCreator gradleCredentialsBlocksCreator = new GradleCredentialsBlocksCreator();
            if (!isRepositoriesExist) {
                List<String> repositoriesBlock = gradleCredentialsBlocksCreator.prepareRepositoriesBlock(logContext,
                        hostRules, isKotlin, isContainsIvy);
                // Index 1 puts the new repositories block right after the outer block's opening
                // line, e.g. after "allprojects {".
                editedBlockLines.addAll(1, repositoriesBlock);
                repositoriesKeyInd = 1;
            } else {
                Map<String, Pair<Integer, Integer>> blocksIndexes = findBlocksIndexes(Collections.singletonList("repositories"),
                        editedBlockLines);
                // The end index is the repositories block's closing-brace line, so inserting there
                // lands the credentials just inside it. For example, with ["allprojects {", "
                // repositories {", "    mavenCentral()", "  }", "}"] the block is (1,3), and the
                // entries go before the "  }" at index 3.
                Integer repositoriesLastIndex = blocksIndexes.get("repositories").getValue();
                List<String> hostRulesBlocks = gradleCredentialsBlocksCreator.
                        prepareRegistriesCredintials(logContext, hostRules, isKotlin, isContainsIvy);
                editedBlockLines.addAll(repositoriesLastIndex, hostRulesBlocks);
            }
        } catch (Exception e) {
            // On failure the copy is returned as it stands at that moment, so the caller still
            // replaces the block.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() +
                    " - editGradleRepositoriesBlock - error while editing repositories block "));
        }
        return editedBlockLines;
    }

    private void editRegistryFile(LogContext logContext, List<HostRule> hostRules, boolean isKotlin, boolean isBuildGradle,
                                  List<String> registryFileLines) {
        try {
            List<String> registriesBlocks;
            if (isBuildGradle) {
                // For each pair, the first name's block ends up at the end of the file and the
                // second name's block at the top.
                registriesBlocks = Arrays.asList("allprojects", "buildscript");
            } else {
                registriesBlocks = Arrays.asList("dependencyResolutionManagement", "pluginManagement");
            }
            Map<String, Pair<Integer, Integer>> blocksIndexes = findBlocksIndexes(registriesBlocks, registryFileLines);
            GradleCredentialsBlocksCreator gradleCredentialsBlocksCreator = new GradleCredentialsBlocksCreator();
            // Neither block exists, so both are built fresh. The second name's block, buildscript
            // or pluginManagement, goes to the top, and the first name's block goes to the end.
            if (blocksIndexes.isEmpty()) {
                List<String> dependenciesCredentialsBlock = gradleCredentialsBlocksCreator.
                                prepareCredentialsManagementBlock(logContext, hostRules, isKotlin, false, registriesBlocks.get(0));
                List<String> pluginCredentialsBlock = gradleCredentialsBlocksCreator.
                                prepareCredentialsManagementBlock(logContext, hostRules, isKotlin, false, registriesBlocks.get(1));
                registryFileLines.addAll(0, pluginCredentialsBlock);
                registryFileLines.addAll(dependenciesCredentialsBlock);
                return;
            }
            // Holds the final lines for each block name: an edited copy of the existing block, or
            // a freshly built one when the name was not found.
            Map<String, List<String>> registriesBlockLine = new HashMap<>();
            for (String registriesBlock : registriesBlocks) {
                if (blocksIndexes.containsKey(registriesBlock)) {
                    Pair<Integer, Integer> blockIndexes = blocksIndexes.get(registriesBlock);
                    List<String> modifiedBlockLines = editGradleRepositoriesBlock(logContext,
                            registryFileLines.subList(blockIndexes.getKey(), blockIndexes.getValue() + 1), hostRules, isKotlin);
                    registriesBlockLine.put(registriesBlock, modifiedBlockLines);
                } else {
                    List<String> missingBlockLines = gradleCredentialsBlocksCreator.
                                    prepareCredentialsManagementBlock(logContext, hostRules, isKotlin, false, registriesBlock);
                    registriesBlockLine.put(registriesBlock, missingBlockLines);
                }
            }
            List<Pair<Integer, Integer>> sorted = blocksIndexes.values().stream()
                    .sorted((o1, o2) -> -1 * (o1.getKey().compareTo(o2.getKey())))
                    .collect((Collectors.toList()));
            for (Pair<Integer, Integer> blockIndex : sorted) {
                int startId = blockIndex.getKey();
                int endId = blockIndex.getValue();
                registryFileLines.subList(startId, endId+1).clear();
            }
            if (!isBuildGradle && registriesBlocks.size() <= 1) {
                registryFileLines.addAll(0, registriesBlockLine.get(registriesBlocks.get(1)));
            } else {
                // Rebuilt blocks are not put back where they were. The first name's block is
                // appended, and the second name's block is inserted at index 0.
                registryFileLines.addAll(registriesBlockLine.get(registriesBlocks.get(0)));
                registryFileLines.addAll(0, registriesBlockLine.get(registriesBlocks.get(1)));
            }
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() +
                    " - editRegistryFile - error while editing registry file lines "));
        }
    }

    /**
     * A failure while collecting properties leaves the lines unchanged, so the edit still goes
     * ahead on the parsed file.
     */
    private List<String> cleanRegistryFileFromUndefinedEnvVar(LogContext logContext,
                                         String projectPath, List<String> registryFileLines) {
        try {
            GradleConfigurationsUtils gradleConfigurationsUtils = new GradleConfigurationsUtils();
            Map<String, String> gradleProperties = gradleConfigurationsUtils.buildGradleProperties(logContext, projectPath,
                    registryFileLines);
            return removeUndefinedEnvVariables(logContext, registryFileLines, gradleProperties);
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() +
                    " - cleanRegistryFileFromUndefinedEnvVar - error while collecting properties and removing env variables "));
            return registryFileLines;
        }
    }

    private List<String> removeUndefinedEnvVariables(LogContext logContext, List<String> lines,
                                                     Map<String, String> propVariables) {
        PrivateRegistryUtils privateRegistryUtils = new PrivateRegistryUtils();
        List<String> linesAfterRemove = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // A line is kept only when every variable it references is defined in the collected
            // properties or the environment.
            boolean envVariablesExist = privateRegistryUtils.isEnvVariablesExist(logContext, line, propVariables);
            if (!envVariablesExist) {
                logger.warn(LogUtils.formatLogMessage(logContext, "variable in line {} " +
                        "is not defined in any of the properties files or environment variables"), line);
                // A dropped line that opens more braces than it closes takes its whole block with
                // it, and the inner lines are skipped without being checked.
                if (StringUtils.countMatches(line, "{") > StringUtils.countMatches(line, "}")) {
                    Stack<Character> stack = new Stack<>();
                    do {
                        line = lines.get(i);
                        for (char c : line.toCharArray()) {
                            if (c == '{') {
                                stack.push('{');
                            } else if (c == '}') {
                                stack.pop();
                            }
                        }
                    } while (!stack.isEmpty() && i++ < lines.size());
                }
            } else {
                linesAfterRemove.add(line);
            }
        }
        return linesAfterRemove;
    }

    /**
     * Maps each requested block name to its inclusive start and end line. A block is recognised
     * only when the first whitespace-separated token of a line containing "{" equals the name. So
     * "allprojects {" matches but "allprojects{" does not. A line holding "{" adds its openings
     * minus its closings. A line holding only "}" counts as one closing. If a name occurs
     * twice, the later block wins. Returns an empty map when nothing matches.
     */
    private Map<String, Pair<Integer, Integer>> findBlocksIndexes(List<String> blocksNames, List<String> lines) {
        Map<String, Pair<Integer, Integer>> blockIndexes = new HashMap<>();
        int bracketsCounter = 0;
        int startInd = 0;
        int endInd = 0;
        boolean insideGivenBlock = false;
        String key = null;
        // Lines holding "{" outside a named block are ignored. Trace for ["buildscript {", "
        // repositories {", " }", "}"]: the counter goes 1, 2, 1, 0, giving (0,3).
        for (int runningInd = 0; runningInd < lines.size(); runningInd++) {
            String currentLine =  lines.get(runningInd);
            if (currentLine.contains("{")) {
                String blockKey = currentLine.trim().split("\\s+")[0];
                if (blocksNames.contains(blockKey)) {
                    key = blockKey;
                    insideGivenBlock = true;
                    bracketsCounter += StringUtils.countMatches(currentLine, "{") - StringUtils.countMatches(currentLine, "}");
                    startInd = runningInd;
                } else if (insideGivenBlock) {
                    bracketsCounter += StringUtils.countMatches(currentLine, "{") - StringUtils.countMatches(currentLine, "}");
                }
            } else if (currentLine.contains("}") && insideGivenBlock) {
                bracketsCounter --;
            }
            // Reaching zero closes the block, and its span is recorded under the name that opened
            // it.
            if (bracketsCounter == 0 && insideGivenBlock) {
                insideGivenBlock = false;
                endInd = runningInd;
                blockIndexes.put(key, new Pair<>(startInd, endInd));
            }
        }
        return blockIndexes;
    }

    private void setGradleEnvironmentVariables(LogContext logContext, List<HostRule> hostRules) {
        try {
            for (HostRule hostRule : hostRules) {
                Map<String, String> envVariablesMapping = hostRule.getEnvVariablesMapping();
                if(envVariablesMapping != null) {
                    for (Map.Entry<String, String> envVariable : envVariablesMapping.entrySet()) {
                        String variableValue = null;
                        String variableKey = envVariable.getKey();
                        // Only the user name, password and token of the rule can be exported.
                        // Other mapping keys, and fields that are null, add nothing.
                        switch (variableKey) {
                            case "username":
                            case "userName":
                                variableValue = hostRule.getUserName();
                                break;
                            case "password":
                                variableValue = hostRule.getPassword();
                                break;
                            case "token":
                                variableValue = hostRule.getToken();
                                break;
                            default:
                                break;
                        }
                        if (variableValue != null) {
                            // The mapping's value is the name of the environment variable that
                            // receives the credential.
                            String envVariableName = envVariable.getValue();
                            logger.info("Adding the environment variable " + envVariableName);
                            setEnvironmentVariable(envVariableName, variableValue);
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, PrivateRegistryUtils.class.getName() +
                    "Issue when trying to set Gradle environment variables of private repo"));
        }
    }

    private void setEnvironmentVariable(String key, String value) throws ReflectiveOperationException {
        Map<String, String> env = System.getenv();
        // Writes through the map held in the declared field "m" of the object System.getenv
        // returns, so the new entry sits behind the read-only view. Later System.getenv lookups in
        // this process then see it.
        Field field = env.getClass().getDeclaredField("m");
        field.setAccessible(true);
        ((Map<String, String>) field.get(env)).put(key, value);
    }
}
