/*
 * Message templates for sast-core errors, each a MessageFormat pattern with a fixed level and a
 * code counted up from a base; withArguments fills the placeholders.
 */
package io.mend.core.exceptions;

public class SastCoreErrorMessages {

    private SastCoreErrorMessages() {
    }

    /**
     * Equals the sast-core value in StartErrorCode, so the codes below run 1001 to 1004.
     */
    private static final int START = 1000;

    public static final MessageDto EMPTY_GENERAL_ERROR = new MessageDto("{0}", START + 1, MessageDto.Level.ERROR);
    public static final MessageDto NOT_IMPLEMENTED_ERROR = new MessageDto("Not implemented. Reason: {0}", START + 2, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_EXECUTE_PROCESS_RUNNER_COMMAND = new MessageDto("Failed to execute process runner command {0}. Reason: {1}", START + 3, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_RELEVANT_AST_CREATOR = new MessageDto("Failed to resolve relevant ast creator for file {0} in root path {1}", START + 4, MessageDto.Level.ERROR);

}
