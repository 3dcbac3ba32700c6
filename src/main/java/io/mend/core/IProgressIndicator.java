package io.mend.core;

/**
 * Indicates progress, e.g., to a GUI. After an initial call to {@link #startPhase},
 * the current phase goes from 0 to `maxValue` via calls to {@link #incrementCurrentValue}.
 */
public interface IProgressIndicator {
	/**
	 * Starts a new phase and resets its progress, which should reach maxValue after that many
	 * increments.
	 */
	void startPhase(String phaseDesignator, int maxValue);
	void incrementCurrentValue();

	/**
	 * Shared no-op instance for callers that need no progress reporting; it is stateless, so
	 * reusing it is fine.
	 */
	IProgressIndicator DUMMY = new IProgressIndicator() {
		@Override public void startPhase(String phaseDesignator, int maxValue) { /*no-op*/ }
		@Override public void incrementCurrentValue() { /*no-op*/ }
	};
}
