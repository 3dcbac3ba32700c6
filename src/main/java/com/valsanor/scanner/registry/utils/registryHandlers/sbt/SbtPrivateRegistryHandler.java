/*
 * Writes sbt's global registry files for a list of host rules. The repositories file gets one
 * named entry per rule in its [repositories] section, and the credentials file gets host, user and
 * password lines per rule. Creating and editing both build a line list and hand it to
 * writeRegistryFile. That method picks the format by the file name's ending, makes the parent
 * folder and writes the lines. The handler reports itself as system-level only, with no
 * project-level files and no environment-variable credentials.
 */
package com.valsanor.scanner.registry.utils.registryHandlers.sbt;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.utils.Constants;
import com.valsanor.scanner.registry.utils.OsUtils;
import com.valsanor.scanner.registry.utils.PrivateRegistryUtils;
import com.valsanor.scanner.registry.utils.filesParsers.TextFileParser;
import com.valsanor.scanner.registry.utils.registryHandlers.PrivateRegistryFileHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Handles sbt private registries through the global ~/.sbt/repositories file
    and the ~/.sbt/.credentials file.
 */
public class SbtPrivateRegistryHandler extends PrivateRegistryFileHandler {

    private static final Logger logger = LoggerFactory.getLogger(SbtPrivateRegistryHandler.class);
    private static final String SBT_FOLDER = ".sbt";
    private static final String REPOSITORIES_FILE = "repositories";
    private static final String CREDENTIALS_FILE = ".credentials";
    private static final String REPOSITORIES_SECTION = "[repositories]";
    private static final String INDENT = "  ";

    // A new repositories file keeps sbt's own defaults, since sbt uses only the repositories listed there
    @Override
    public void createRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules) {
        // A path ending in .credentials starts empty; any other path, such as the repositories
        // file, starts with the [repositories] header, local and maven-central.
        List<String> lines = registryObject.endsWith(CREDENTIALS_FILE) ? new LinkedList<>() :
                new LinkedList<>(Arrays.asList(REPOSITORIES_SECTION, INDENT + "local", INDENT + "maven-central"));
        writeRegistryFile(logContext, registryObject, hostRules, lines);
    }

    @Override
    public void editRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules) {
        // Existing lines are kept and the new entries are added to them; an unreadable file yields
        // an empty list, so only the new entries (under a new header for repositories) get
        // written.
        List<String> lines = new TextFileParser().parseTxtFileLineByLine(logContext, registryObject);
        writeRegistryFile(logContext, registryObject, hostRules, lines);
    }

    @Override
    public boolean isProjectLevelRegistryFile() {
        return false;
    }

    @Override
    public boolean isSystemLevelRegistryFile() {
        return true;
    }

    @Override
    public boolean isEnvVariableRegistryCredentials() {
        return false;
    }

    @Override
    public void prepareIncludesAndExcludes(ArrayList<String> includes, ArrayList<String> excludes) {

    }

    @Override
    public List<String> getManifestTypes(String[] descriptorsPath) {
        return Collections.singletonList("build.sbt");
    }

    @Override
    public List<String> getGlobalRegistryObject(boolean isFileRegistry) {
        // Only file registries have global files; otherwise there is nothing to write.
        if (!isFileRegistry) {
            return Collections.emptyList();
        }
        // For example, a home of /home/u gives /home/u/.sbt/repositories and
        // /home/u/.sbt/.credentials.
        String sbtFolder = OsUtils.getHomeDirectory() + Constants.FileSystemSeparator + SBT_FOLDER + Constants.FileSystemSeparator;
        return Arrays.asList(sbtFolder + REPOSITORIES_FILE, sbtFolder + CREDENTIALS_FILE);
    }

    @Override
    public List<String> getRegistryFileType(String manifestFilePath) {
        return Collections.singletonList(REPOSITORIES_FILE);
    }

    private void writeRegistryFile(LogContext logContext, String registryFilePath, List<HostRule> hostRules, List<String> lines) {
        try {
            // The path's ending alone picks the format, so this one method serves both global
            // files.
            if (registryFilePath.endsWith(CREDENTIALS_FILE)) {
                lines.addAll(prepareCredentialsLines(hostRules));
            } else {
                addRepositoriesLines(hostRules, lines);
            }
            Path path = Paths.get(registryFilePath);
            // Creates the .sbt folder when it is missing; any failure here or while writing is
            // logged and swallowed.
            Files.createDirectories(path.getParent());
            PrivateRegistryUtils.writeLinesToFile(logContext, path, lines);
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() +
                    " - writeRegistryFile - error while writing the sbt registry file {} "), registryFilePath);
        }
    }

    // The private repositories go first in the [repositories] section, e.g. "  my-repo: https://host/path/"
    private void addRepositoriesLines(List<HostRule> hostRules, List<String> lines) {
        // Lines are trimmed before matching, so an indented header is still found; indexOf gives
        // the first match.
        int sectionInd = lines.stream().map(String::trim).toList().indexOf(REPOSITORIES_SECTION);
        if (sectionInd < 0) {
            // Without a header, one is put on top so the entries land directly below it.
            lines.add(0, REPOSITORIES_SECTION);
            sectionInd = 0;
        }
        List<String> repositories = new LinkedList<>();
        for (HostRule hostRule : hostRules) {
            // A rule without a source name is named after its match host's host name.
            String name = StringUtils.isNotBlank(hostRule.getSourceName()) ? hostRule.getSourceName() :
                    PrivateRegistryUtils.getHostName(hostRule.getMatchHost());
            repositories.add(INDENT + name + ": " + hostRule.getMatchHost());
        }
        // Inserting right after the header puts the private repositories ahead of those already
        // listed, e.g. [repositories], local, maven-central becomes [repositories], the new
        // entries, local, maven-central.
        lines.addAll(sectionInd + 1, repositories);
    }

    // sbt's credentials format: host, user and password lines. A token takes precedence over a password.
    private List<String> prepareCredentialsLines(List<HostRule> hostRules) {
        List<String> lines = new LinkedList<>();
        for (HostRule hostRule : hostRules) {
            String password = StringUtils.isNotBlank(hostRule.getToken()) ? hostRule.getToken() : hostRule.getPassword();
            lines.add("host=" + PrivateRegistryUtils.getHostName(hostRule.getMatchHost()));
            // A missing user name or password is written as an empty value rather than the text
            // null.
            lines.add("user=" + StringUtils.defaultString(hostRule.getUserName()));
            lines.add("password=" + StringUtils.defaultString(password));
        }
        return lines;
    }
}
