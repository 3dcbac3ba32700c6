/*
 * Scan kinds, each carrying its own name as its value.
 */
package com.valsanor.github.scanner.model.queue;

public enum ScanType {
	SAST("SAST"), SCA("SCA");

	private final String value;

	ScanType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
