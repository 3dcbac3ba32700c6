/*
 * Phases a failure can be tagged with through addPhaseStatus; each value() returns the constant's
 * own name.
 */
package com.valsanor.github.scanner.model.queue;

public enum ScmPhase {
	CLONING("CLONING"), PRIVATE_REGISTRIES("PRIVATE_REGISTRIES"), APPLICATION_REQUESTS("APPLICATION_REQUESTS"), SCA_SCAN("SCA_SCAN"), SCANNING("SCANNING");

	private final String value;

	ScmPhase(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
