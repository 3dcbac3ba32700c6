package com.valsanor.github.scanner.utils.versioning;

import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.utils.EnvironmentVariables;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.utils.command.Command;

public class JavaVersionHandler {
    static final Logger logger = LoggerFactory.getLogger(JavaVersionHandler.class);
    private static final String JAVA_HOME = System.getProperty("java.home");
    private static final String ClearTextRgx = ".*?(\\d+\\.\\d+(\\.\\d+)?).*"; // parses out the version from the directory name

    /**
     * Looks for a sibling of the current java.home whose major version equals requestedJava's and
     * points java.home, JAVA_HOME and PATH at it. Any failure is logged as a warning and the
     * running Java stays in place.
     */
    public static void handleJavaVersion(SCSLogContext logContext, String requestedJava) {
        String javaVersion = "";
        try {
            // Java cache folder
            File javaInstallationsDir = new File(JAVA_HOME).getParentFile();
            // A null result means the parent directory is missing or unreadable, so there is
            // nothing to choose from.
            File[] dirList = javaInstallationsDir.listFiles(File::isDirectory);
            // List only the directories that aren't files
            if (dirList == null) {
                // No java installed on this machine
                logger.warn(LogScannerUtils.formatLogMessage(logContext, "Could not find java installed on this machine"));
                return;
            }

            for (File dir : dirList) {
                // Parses out the version from the directory name (e.g. 11.0.11.0.9-9 -> 11.0.11)
                String clearName = dir.getName().replaceAll(ClearTextRgx, "$1");
                // Only the major parts are compared, so requestedJava "17" or "17.0.2" both match
                // "17.0.9"; the first match in listFiles order wins.
                if (clearName.split("[.]")[0].equals(requestedJava.split("[.]")[0])) { // assuming there's only one version installed per major version
                    javaVersion = dir.getName();
                    break;
                }
            }
            if (javaVersion.isEmpty()) {
                // Java version not found on the system (e.g. 10.0.0)
                logger.warn(LogUtils.formatLogMessage(logContext, "Requested Java version {} not installed. scanning by installed Java version."), requestedJava);
                return;
            }
            logger.debug(LogUtils.formatLogMessage(logContext, "Trying to set Java version to {}"), javaVersion);
            // Set java home and path
            logger.info(LogUtils.formatLogMessage(logContext, "Java home set to {}"), (javaInstallationsDir + "/" + javaVersion));
            // The new path is built from the directory's full name, not the parsed version.
            System.setProperty("java.home", (javaInstallationsDir + "/" + javaVersion));
            // And update the environment variables
            EnvironmentVariables.envUpdate("JAVA_HOME", (javaInstallationsDir + "/" + javaVersion));
            // The new bin directory goes first so its java shadows the earlier one on PATH.
            EnvironmentVariables.envUpdate("PATH", (javaInstallationsDir + "/" + javaVersion + "/bin:" + System.getenv("PATH")));
        } catch (Exception e) {
            logger.warn(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to set Java version to {} - {}"), requestedJava, e.getMessage());
        }
    }

    /**
     * Reads java.home, possibly set just above by handleJavaVersion, and links a compatible Gradle
     * into /usr/local/bin. Nothing changes when no match exists; every error is only logged.
     */
    public static void matchGradleToJava(SCSLogContext logContext) {
        try {
            String javaDir = System.getProperty("java.home");
            int javaVersion = parseVersionFromDir(javaDir);
            // -1 is the parse-failure marker from parseVersionFromDir.
            if (javaVersion == -1) {
                throw new Exception("Could not parse Java version from " + javaDir + " - ");
            }
            String gradleDir = getGradleVersionDir(logContext, javaVersion);
            if (gradleDir.isEmpty()) {
                return;
            }
            logger.debug(LogUtils.formatLogMessage(logContext, "Trying to set Gradle version to {} to be compatible with the current Java version."), gradleDir);
            if (new File("/opt/containerbase/tools/gradle/" + gradleDir + "/bin/gradle").exists()) {
                // ln -sf run inside /usr/local/bin replaces any existing gradle link there.
                Command command = new Command("/usr/local/bin/", "ln", "-sf", "/opt/containerbase/tools/gradle/" + gradleDir + "/bin/gradle");
                command.setSaveErrors(false);
                command.setSaveOutput(false);
                command.execute();
            } else {
                logger.warn(LogUtils.formatLogMessage(logContext, "Gradle {} not found in the system. Java {} might not be compatible with the default Gradle version."), gradleDir, javaVersion);
            }
        } catch (Exception e) {
            logger.warn(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to match Gradle version to current Java version - {}"), e.getMessage());
        }
    }

    /**
     * Returns the integer before the first dot of the parsed version, or -1 on any error, e.g.
     * "jdk-11.0.2" gives 11.
     */
    private static int parseVersionFromDir(String versionDir) {
        int parsedVersion = -1;
        try {
            versionDir = versionDir.replaceAll(ClearTextRgx, "$1");
            parsedVersion = Integer.parseInt(versionDir.split("[.]")[0]);
        } catch (Exception ignored) {
        }
        return parsedVersion;
    }

    // Returns the first installed Gradle directory whose major version is compatible with the given Java version
    private static String getGradleVersionDir(SCSLogContext logContext, int installedJava) {
        // Gradle cache folder
        File gradleCache = new File("/opt/containerbase/tools/gradle");
        // List only the directories that aren't files
        File[] gradleDirs = gradleCache.listFiles(File::isDirectory);
        if (gradleDirs == null) {
            // no gradle installed on this machine
            logger.info(LogScannerUtils.formatLogMessage(logContext, "Skipping Gradle version matching. Could not find Gradle installed on this machine"));
            return "";
        }
        // Gradle version and Java version is tightly coupled
        for (File dir : gradleDirs) {
            // Parses out the version from the directory name (e.g. gradle-6.7.1 -> 6.7.1)
            // Compatibility: Gradle 7 and above -> Java 17 and above, Gradle below 7 -> Java below 17
            int gradleVersion = parseVersionFromDir(dir.getName());
            // A directory that fails to parse has version -1, which counts as below 7 and so can
            // be picked for Java below 17.
            if ((installedJava < 17 && gradleVersion < 7) || (installedJava >= 17 && gradleVersion >= 7)) {
                return dir.getName();
            }
        }
        logger.warn(LogScannerUtils.formatLogMessage(logContext, "Could not find a compatible Gradle version for Java {}. Using the default Gradle version."), installedJava);
        return "";
    }
}
