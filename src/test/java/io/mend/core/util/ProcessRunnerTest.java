/*
 * Checks running an external command synchronously. The arguments, a line consumer and a working
 * directory are set on the runner, then runSynchronously returns the exit code and, when the
 * config asks for it, the error output. A timeout or a command that cannot start surfaces as a
 * runtime exception. The commands assume that sh and sleep are available.
 */
package io.mend.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.mend.core.exceptions.SastCoreErrorMessages;
import io.mend.core.exceptions.SastRuntimeException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRunnerTest {

    /**
     * This config collects standard error into the result.
     */
    private static final ProcessRunner.ProcessRunnerConfig WITH_ERRORS =
            ProcessRunner.ProcessRunnerConfig.builder().getErrorOutput(true).build();

    @Test
    void runsCommandInWorkingDirectory(@TempDir Path dir) throws Exception {
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        ProcessRunner runner = new ProcessRunner(10_000);
        // Prints the working directory and one more line to standard output, writes a line to
        // standard error, and exits with code 3.
        runner.setProcessArgs(List.of("sh", "-c", "pwd; echo two; echo oops >&2; exit 3"));
        runner.setConsumer(lines::add);
        runner.setWorkingDirectory(dir);

        ProcessRunner.ProcessRunnerResult result = runner.runSynchronously(WITH_ERRORS);
        assertEquals(3, result.getCode());
        assertEquals("oops", result.getErrorOutput().strip());
        // Only standard output lines reach the consumer. pwd prints the real path, so the
        // temporary directory is compared after resolving links.
        assertEquals(List.of(dir.toRealPath().toString(), "two"), lines);

        runner.setProcessArgs(List.of("sh", "-c", "echo oops >&2"));
        // Without the error output flag, standard error is not kept and the getter returns null.
        assertNull(runner.runSynchronously(ProcessRunner.ProcessRunnerConfig.builder().build()).getErrorOutput());
    }

    @Test
    void failsOnTimeoutOrUnstartableCommand() {
        ProcessRunner runner = new ProcessRunner(300);
        runner.setProcessArgs(List.of("sleep", "20"));
        long start = System.nanoTime();
        SastRuntimeException timeout = assertThrows(SastRuntimeException.class, () -> runner.runSynchronously(WITH_ERRORS));
        // The 20-second sleep must be cut short by the timeout, well before 10 seconds have
        // passed.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
        // A timeout is reported with the same error code used for a failed command.
        assertEquals(SastCoreErrorMessages.FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND.getCode(), timeout.getMessageDto().getCode());

        // This runner uses the no-argument constructor. The command name does not exist, so
        // starting it fails.
        ProcessRunner missing = new ProcessRunner();
        missing.setProcessArgs(List.of("no-such-command-4711"));
        assertThrows(SastRuntimeException.class, () -> missing.runSynchronously(WITH_ERRORS));
    }
}
