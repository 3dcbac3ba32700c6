// Stand-in for the agent library's process runner (org.lorlerix.utils.command.Command), which is not in the tree.
package org.lorlerix.utils.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs one program with its arguments in a working directory and waits for it. Standard output and
 * error are kept as lines unless reading or saving them is turned off. The program gets this
 * process's current environment (System.getenv() with the edits made to it) plus the custom
 * environment map, which is read when the command runs, so entries put into it after it was handed
 * over still count.
 * execute() is true only when the program ran to its end, within the timeout, with exit status 0.
 */
public class Command {
    private static final Logger logger = LoggerFactory.getLogger(Command.class);

    private final String workingDirectory;
    private final List<String> args;
    private List<String> printableArgs;
    private long timeout;
    private Map<String, String> customEnvironmentVariables = Collections.emptyMap();
    private boolean readOutput = true;
    private boolean readErrors = true;
    private boolean saveOutput = true;
    private boolean saveErrors = true;

    private List<String> outputLines = new ArrayList<>();
    private List<String> errorOutputLines = new ArrayList<>();
    private int exitStatus = -1;
    private boolean errorInProcess;
    private boolean timeOutErrorInProcess;

    public Command(String workingDirectory, String... args) {
        this(workingDirectory, Arrays.asList(args));
    }

    public Command(String workingDirectory, List<String> args) {
        this.workingDirectory = workingDirectory;
        this.args = new ArrayList<>(args);
    }

    public boolean execute() {
        logger.debug("Running command '{}' in {}", String.join(" ", printableArgs != null ? printableArgs : args), workingDirectory);
        File outputFile = null;
        File errorFile = null;
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            if (workingDirectory != null) {
                builder.directory(new File(workingDirectory));
            }
            // builder.environment() copies System.getenv() with this program's edits; left untouched, the
            // child would inherit the original OS environment. It cannot hold nulls, so such entries are left out.
            Map<String, String> environment = builder.environment();
            customEnvironmentVariables.forEach((key, value) -> {
                if (key != null && value != null) {
                    environment.put(key, value);
                }
            });
            outputFile = redirectTarget(readOutput && saveOutput, "out");
            errorFile = redirectTarget(readErrors && saveErrors, "err");
            builder.redirectOutput(outputFile != null ? ProcessBuilder.Redirect.to(outputFile) : ProcessBuilder.Redirect.DISCARD);
            builder.redirectError(errorFile != null ? ProcessBuilder.Redirect.to(errorFile) : ProcessBuilder.Redirect.DISCARD);

            process = builder.start();
            process.getOutputStream().close();
            if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
                timeOutErrorInProcess = true;
                errorInProcess = true;
                logger.warn("Command '{}' timed out after {} seconds", args.get(0), timeout);
            } else {
                exitStatus = process.waitFor();
            }
            outputLines = readLines(outputFile);
            errorOutputLines = readLines(errorFile);
        } catch (IOException e) {
            errorInProcess = true;
            errorOutputLines = new ArrayList<>(Collections.singletonList(e.getMessage()));
            logger.warn("Failed to run command '{}': {}", args.get(0), e.getMessage());
        } catch (InterruptedException e) {
            errorInProcess = true;
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } finally {
            deleteQuietly(outputFile);
            deleteQuietly(errorFile);
        }
        return !errorInProcess && exitStatus == 0;
    }

    private static File redirectTarget(boolean keep, String suffix) throws IOException {
        return keep ? File.createTempFile("command-", "." + suffix) : null;
    }

    private static List<String> readLines(File file) throws IOException {
        if (file == null) {
            return new ArrayList<>();
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.lines().collect(Collectors.toCollection(ArrayList::new));
    }

    private static void deleteQuietly(File file) {
        if (file != null && !file.delete()) {
            file.deleteOnExit();
        }
    }

    public List<String> getArgs() {
        return args;
    }

    public void addArgs(String... moreArgs) {
        args.addAll(Arrays.asList(moreArgs));
    }

    public void setPrintableArgs(List<String> printableArgs) {
        this.printableArgs = printableArgs;
    }

    /**
     * @param timeout seconds; 0 waits without limit
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setCustomEnvironmentVariables(Map<String, String> customEnvironmentVariables) {
        this.customEnvironmentVariables = customEnvironmentVariables;
    }

    public void setReadOutput(boolean readOutput) {
        this.readOutput = readOutput;
    }

    public void setReadErrors(boolean readErrors) {
        this.readErrors = readErrors;
    }

    public void setSaveOutput(boolean saveOutput) {
        this.saveOutput = saveOutput;
    }

    public void setSaveErrors(boolean saveErrors) {
        this.saveErrors = saveErrors;
    }

    public List<String> getOutputLines() {
        return outputLines;
    }

    public List<String> getErrorOutputLines() {
        return errorOutputLines;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    public boolean isTimeOutErrorInProcess() {
        return timeOutErrorInProcess;
    }
}
