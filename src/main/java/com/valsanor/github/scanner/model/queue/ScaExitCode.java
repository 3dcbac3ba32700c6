/*
 * Exit codes with fixed numeric values; PARTIAL_SCAN maps to 4.
 */
package com.valsanor.github.scanner.model.queue;

public enum ScaExitCode {
	PARTIAL_SCAN(4);
	
	private final int value;

	ScaExitCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
