/*
 * Finds or unpacks the Babel transpiler scripts (transpile.js, package.json, node_modules) into a
 * working directory and runs them as an external process. getInstance creates the single instance
 * and at once calls extractToWorkingDir. That method reuses a directory that is already complete,
 * unpacks the resource folder from the running jar, or uses the resource folder in place when
 * classes load from the file system. It then records the chosen directory in
 * BabelTranspilerConfiguration. The transpile overloads turn a project context or a file list into
 * process arguments through DTOs, and all of them end in the List overload, which runs the process
 * in that recorded directory.
 */
package io.mend.javascript.core.ast.transpiler;

import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.utils.Configuration;
import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.file.FileUtil;
import io.mend.core.util.ProcessRunner;
import io.mend.javascript.core.utils.JsCoreErrorMessages;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Slf4j
public class BabelTranspiler {
    private static final String FILE_URL_PROTOCOL = "file";
    private static final String JAR_URL_PROTOCOL = "jar";
    private static final String BABEL_TRANSPILER_FOLDER = "babel_transpiler";

    private static final String BABEL_PACKAGE_JSON = "package.json";
    private static final String BABEL_NODE_MODULES = "node_modules";
    private static final String TRANSPILER_JS = "transpile.js";

    private static final String FILESTRING = "file:";
    private static final String JARSTRING = ".jar";
    private static final String NESTEDSTRING = "nested:";


    /**
     * A directory counts as a valid transpiler only when every one of these names exists directly
     * inside it.
     */
    private static final String[] MANDATORY_FILES = new String[]{TRANSPILER_JS, BABEL_PACKAGE_JSON, BABEL_NODE_MODULES};

    /**
     * Set by getInstance once extraction finishes without a URISyntaxException.
     */
    private static BabelTranspiler INSTANCE = null;

    private BabelTranspiler() {
    }

    public static BabelTranspiler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BabelTranspiler();
            try {
                INSTANCE.extractToWorkingDir();
            } catch (URISyntaxException e) {
                // Resetting to null makes this call return null and lets the next getInstance call
                // retry from scratch.
                INSTANCE = null;
            }
        }
        return INSTANCE;
    }

    /**
     * If the babel_transpiler is not found, it is extracted from the running jar to the working dir. Otherwise it is assumed
     * that the received working dir contains a valid transpiler
     */
    private void extractToWorkingDir() throws URISyntaxException {
        Path currentWorkingDir = BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath();

        // A complete copy that is already there, for example from an earlier run, is reused, so
        // nothing is copied again.
        if (validateTranspilerFiles(currentWorkingDir)) {
            return;
        }

        URL url = BabelTranspiler.class.getClassLoader().getResource(BABEL_TRANSPILER_FOLDER);

        //  fat jar
        if (url.getProtocol().equals(JAR_URL_PROTOCOL)) {
            // Inside a jar the folder can't be used directly, so its entries are written into the
            // configured working dir, which keeps its value.
            selfExtractTranspilerFromRunningJar(currentWorkingDir);
        }

        // thin jar (e.g. tests)
        if (url.getProtocol().equals(FILE_URL_PROTOCOL)) {
            File file = new File(url.toURI());
            // From a plain directory on the class path the transpiler is used where it lies, and
            // this replaces the configured working dir instead of copying.
            currentWorkingDir = Path.of(file.getAbsolutePath());
        }

        // A failed check is only logged; the directory is still recorded below, so a later
        // transpile runs against it anyway.
        if (!validateTranspilerFiles(currentWorkingDir)) {
            log.error("Failed to initialize transpiler");
        }
        BabelTranspilerConfiguration.getInstance().setTranspilerWorkingDir(currentWorkingDir.toString());
    }

    /**
     * Returns false if the folder is missing or as soon as any of MANDATORY_FILES is absent; it
     * checks existence only, not content.
     */
    private boolean validateTranspilerFiles(Path workingDir) {
        if (!workingDir.toFile().exists()) {
            log.debug("The folder: {} does not exist. Transpiler was not found", workingDir);
            return false;
        }
        for (String mandatoryFile : MANDATORY_FILES) {
            Path currentFile = workingDir.resolve(mandatoryFile);
            if (!currentFile.toFile().exists()) {
                log.debug("Mandatory file: {} does not exist. Transpiler not valid", mandatoryFile);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the whole source tree onto the target; an IOException is logged and not rethrown, so
     * the caller cannot tell whether the copy completed.
     */
    private void selfExtractTranspilerFromFolder(Path sourcePath, Path targetPath) {
        log.debug(">> Extracting babel transpiler to target path");
        try {
            FileUtils.copyDirectory(sourcePath.toFile(), targetPath.toFile());
        } catch (IOException e) {
            log.error("Failed to extract transpiler to target path");
        }
        log.debug("<< Extracting babel transpiler to target path");
    }

    private void selfExtractTranspilerFromRunningJar(Path targetPath) {
        log.info(">>> Extracting babel transpiler from running jar to: {}", targetPath);
        // The jar is located from where this class was loaded, and only entries under the
        // babel_transpiler folder are unpacked from it.
        String runningJarPath = FileUtil.getRunningJarPath(BabelTranspiler.class.getProtectionDomain().getCodeSource().getLocation().toString());
        extractPartialJar(runningJarPath, BABEL_TRANSPILER_FOLDER, targetPath);
        log.info("<<< Extracting babel transpiler from running jar");
    }

    private void extractPartialJar(String jarFile, String startingFolder, Path targetPath) {
        log.debug(">> extractPartialJar: jarFile:{}, startingFolder:{}, targetPath:{}", jarFile, startingFolder, targetPath);

        // Every entry of the jar is visited; a failure on one entry is only logged in
        // extractEntryIfNeeded, but failing to open or read the jar itself becomes a
        // SastRuntimeException carrying the jar path and cause.
        try (JarFile jar = new JarFile(jarFile)) {
            jar.stream().forEach(jarEntry -> extractEntryIfNeeded(jar, jarEntry, startingFolder, targetPath));
        } catch (IOException e) {
            MessageDto messageDto = JsCoreErrorMessages.FAILED_TO_EXTRACT_TRANSPILER.withArguments(jarFile, e.getMessage());
            log.error(messageDto.getMessage());
            throw new SastRuntimeException(messageDto);
        }
        log.debug("<< extractPartialJar returns void");
    }

    private boolean extractEntryIfNeeded(JarFile jarFile, JarEntry jarEntry, String startingFolder, Path targetPath) {
        log.debug(">> extractEntryIfNeeded: jarEntry:{}, startingFolder:{}, targetPath:{}", jarEntry.getName(), startingFolder, targetPath);
        boolean result = false;
        String entryName = jarEntry.getName();
        // The folder name may appear at any depth, such as below a class-path prefix; entries
        // whose names don't contain it are skipped and return false.
        if (entryName.contains(startingFolder)) {
            try {
                Path fullPath = Path.of(entryName);
                // Cuts the name after the first occurrence of the folder name: for
                // "BOOT-INF/classes/babel_transpiler/node_modules/a.js" the prefix is
                // "BOOT-INF/classes/babel_transpiler", the relative path is "node_modules/a.js",
                // and the file lands at targetPath/node_modules/a.js. The folder entry itself
                // relativizes to an empty path and maps to targetPath.
                Path initialPath = Path.of(entryName.substring(0, entryName.indexOf(startingFolder) + startingFolder.length()));
                Path relativePath = initialPath.relativize(fullPath);
                log.debug("relativePath: {}", relativePath);
                extractEntry(jarFile, jarEntry, targetPath.resolve(relativePath));
                result = true;
            } catch (IOException e) {
                log.warn("Failed to extract jarEntry: {}. Reason: {}", jarEntry.getName(), e.getMessage());
            }
        }
        log.trace("<< extractEntryIfNeeded (file extracted: {}) returns: {}", jarEntry.getName(), result);
        return result;
    }

    private void extractEntry(JarFile jarFile, JarEntry jarEntry, Path targetDir) throws IOException {
        log.debug(">> extractEntry: {}, to: {}", jarEntry.getName(), targetDir);
        // Directory entries only create the folder. File entries create missing parents first,
        // because a jar need not list a directory before its files, and they overwrite any file
        // already there.
        if (jarEntry.isDirectory()) {
            Files.createDirectories(targetDir);
        } else {
            Files.createDirectories(targetDir.getParent());
            Files.copy(jarFile.getInputStream(jarEntry), targetDir, StandardCopyOption.REPLACE_EXISTING);
        }
        log.debug("<< extractEntry returns void");
    }


    public ProcessRunner.ProcessRunnerResult transpile(IProjectContext projectContext) {
        Set<String> sourceFilePatterns = new HashSet<>(projectContext.getSourceFilePatterns());

        // Only these exact pattern strings are dropped, so template, HTML and Vue sources are not
        // handed to Babel; a differently written pattern for the same files stays in the set.
        sourceFilePatterns.removeAll(List.of(".*\\.ejs", ".*\\.html", ".*\\.vue"));
        // The pattern collections go to the DTO as their toString text, such as "[.*\.js,
        // .*\.ts]", with the entries in whatever order the HashSet yields them.
        BabelExecutableByPatternsDto dto = new BabelExecutableByPatternsDto(projectContext.getRootPath().toString(),
                BabelTranspilerConfiguration.getInstance().getTranspilerCacheDir(),
                sourceFilePatterns.toString(), projectContext.getExcludePatterns().toString());
        return transpile(dto.getArgs());
    }

    public ProcessRunner.ProcessRunnerResult transpile(String sourceFolder, List<String> relativeFiles) {
        // Transpiles an explicit list of files relative to sourceFolder, writing into the same
        // cache directory the pattern-based overload uses.
        BabelExecutableDto dto = new BabelExecutableDto(sourceFolder,
                BabelTranspilerConfiguration.getInstance().getTranspilerCacheDir(),
                relativeFiles);
        return transpile(dto.getArgs());
    }

    public ProcessRunner.ProcessRunnerResult transpile(List<String> processArgs) {
        log.info(">> transpile: Args: {}", processArgs);
        log.info("Node version is:");
        logNodeVersion();

        // The configured limit is in seconds; multiplying by 1000L gives milliseconds as a long,
        // so 300 s becomes 300000 ms, and a large limit cannot overflow int arithmetic.
        ProcessRunner runner = new ProcessRunner(Configuration.getInstance().getMaxTimeForJSTranspilerSec() * 1000L);
        runner.setProcessArgs(processArgs);
        // Each output line of the child process goes to standard output; error output is requested
        // as well through the config below.
        runner.setConsumer(System.out::println);
        runner.setWorkingDirectory(BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath());
        try {
            ProcessRunner.ProcessRunnerResult result = runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder().getErrorOutput(true).build());
            log.info("<< transpile returns: {}", result.getCode());
            return result;
        } catch (Exception e) {
            log.error("Failed to transpile: {}", e.getMessage());
            // Only unchecked exceptions can reach here, since the method declares none; they are
            // logged and rethrown unchanged.
            throw e;
        }
    }

    private void logNodeVersion() {
        BabelExecutableByPatternsDto dto = new BabelExecutableByPatternsDto();
        ProcessRunner runner = new ProcessRunner();
        // Runs the program named first in a default BabelExecutableByPatternsDto's arguments with
        // --version, without a timeout argument; any failure is only logged, so transpile carries
        // on.
        runner.setProcessArgs(List.of(dto.getArgs().get(0), "--version"));
        runner.setConsumer(System.out::println);
        runner.setWorkingDirectory(BabelTranspilerConfiguration.getInstance().getTranspilerWorkingDirAsPath());
        try {
            runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder()
                    .getErrorOutput(true).build());
        } catch (Exception e) {
            log.error("Failed to get node version: {}", e.getMessage());
        }
    }
}
