/*
 * Unchecked exception for a command that ended with a non-zero exit code, carrying its command
 * line, exit code and error text.
 */
package io.mend.analysis.utils;

public class NonZeroExitCodeException extends RuntimeException {

    private final String commandLine;
    private final int exitCode;
    private final String errorMessage;

    public NonZeroExitCodeException(String commandLine, int exitCode, String errorMessage) {
        super();
        this.commandLine = commandLine;
        this.exitCode = exitCode;
        this.errorMessage = errorMessage;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        // The message holds only the exit code and command line; the error text is read through
        // getErrorMessage.
        return String.format("Exit code: %d, Command line: %s", exitCode, commandLine);
    }
}
