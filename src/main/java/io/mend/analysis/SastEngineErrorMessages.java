/*
 * Fixed error messages for entry finder failures, each with a numeric code offset from a shared
 * base and a placeholder that takes the file.
 */
package io.mend.analysis;

import io.mend.core.exceptions.MessageDto;

public class SastEngineErrorMessages {
	/**
	 * Base code; the three messages below use 1101, 1102 and 1103.
	 */
	private static final int START = 1100;

	private SastEngineErrorMessages() {}

	public static final MessageDto ENTRY_FINDER_TIMEOUT_ERROR = new MessageDto("Entry finder timed out for file {0}", START + 1, MessageDto.Level.ERROR);
	public static final MessageDto ENTRY_FINDER_PARSE_ERROR = new MessageDto("Entry finder failed for file {0}",START + 2, MessageDto.Level.ERROR);
	public static final MessageDto ENTRY_FINDER_GEF_RESULTS_COMBINE_ERROR = new MessageDto("Could not combine entry finder results inside GEF for file {0}", START + 3, MessageDto.Level.ERROR);
}
