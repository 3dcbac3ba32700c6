package io.mend.core.util;

import io.mend.core.exceptions.SastCoreErrorMessages;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.file.SystemUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs an external command and waits for it. Its standard output goes line by line to the consumer;
 * its error output is logged and, if the config asks for it, collected into the result.
 */
@Slf4j
@Setter
public class ProcessRunner {

    /**
     * 0 means no time limit.
     */
    private final long timeoutMillis;
    private List<String> processArgs;
    /**
     * Drops standard output unless a consumer is set.
     */
    private Consumer<String> consumer = SystemUtils.NOOP_LINE_CONSUMER;
    private Path workingDirectory;

    public ProcessRunner() {
        this(0);
    }

    public ProcessRunner(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * @throws SastRuntimeException if the command cannot be started, the wait is interrupted or the
     *                              command runs longer than the timeout (it is then killed)
     */
    public ProcessRunnerResult runSynchronously(ProcessRunnerConfig config) {
        // The joined string only names the command in messages and log labels; the process itself
        // gets the argument list unchanged.
        String command = String.join(" ", processArgs);
        ProcessBuilder processBuilder = new ProcessBuilder(processArgs);
        if (null != workingDirectory) {
            processBuilder.directory(workingDirectory.toFile());
        }
        try {
            Process process = processBuilder.start();
            // A StringBuffer, because the stderr reader thread appends to it while this thread
            // later reads it.
            StringBuffer errorOutput = new StringBuffer();
            Consumer<String> errorLineConsumer = config.getErrorOutput
                    ? line -> errorOutput.append(line).append(System.lineSeparator())
                    : SystemUtils.NOOP_LINE_CONSUMER;
            // Both streams are drained on their own threads, so the command cannot stall on a full
            // pipe while this thread waits for it.
            Thread outThread = SystemUtils.logAsynchronouslyAndCloseStream(process.getInputStream(), "stdout of " + command, consumer);
            Thread errThread = SystemUtils.logAsynchronouslyAndCloseStream(process.getErrorStream(), "stderr of " + command, errorLineConsumer);
            if (timeoutMillis > 0) {
                if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    // The command is killed before the exception, so a hung command does not keep
                    // running after the call fails.
                    process.destroyForcibly();
                    throw new SastRuntimeException(SastCoreErrorMessages.FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND
                            .withArguments(command, "Timed out after " + timeoutMillis + " ms"));
                }
            } else {
                process.waitFor();
            }
            // Joined before the result is built, so every line has reached the consumers and the
            // collected error output is complete.
            outThread.join();
            errThread.join();
            // exitValue needs a finished process; both wait branches above ensure it has ended.
            return new ProcessRunnerResult(process.exitValue(), config.getErrorOutput ? errorOutput.toString() : null);
        } catch (IOException e) {
            throw new SastRuntimeException(SastCoreErrorMessages.FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND.withArguments(command, e.getMessage()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new SastRuntimeException(SastCoreErrorMessages.FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND.withArguments(command, "Interrupted"));
        }
    }

    @Builder
    public static class ProcessRunnerConfig {
        /**
         * Whether the error output is collected into the result.
         */
        private final boolean getErrorOutput;
    }

    @Getter
    @AllArgsConstructor
    public static class ProcessRunnerResult {
        private final int code;
        /**
         * The collected error output, or null if the config did not ask for it.
         */
        private final String errorOutput;
    }
}
