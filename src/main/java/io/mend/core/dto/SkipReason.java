/*
 * Lists the reasons an item can be skipped; Jackson reads and writes each value as its name
 * string.
 */
package io.mend.core.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.mend.core.util.DoNotObfuscate;

@JsonFormat(shape = JsonFormat.Shape.STRING)
@DoNotObfuscate
public enum SkipReason {
	TIMEOUT, ENTRY_FINDER, MAX_FILE_SIZE, MAX_PREPROCESSED_FILE_SIZE, MINIFIED, UNKNOWN, LEGACY
}
