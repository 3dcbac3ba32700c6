package io.mend.analysis;

/**
 * A simple container class for storing flags that indicate which analysis limits have been hit, which might have
 * large influence on results, including precision and soundness.
 *
 * Operations indicating analysis limts being hit can be added to this class, and the class' {@link #hitAnyLimits()} method can be used to
 * query the accumulated state.<br>
 * The internal structure of the class (and visible methods) should be considered flexible.<br>
 * The class is similar to a bit container, but its degree of freedom in internal representation is wanted.
 */
public class AnalysisLimitsFlags {

	/**
	 * A global instance of an instance of this class that has no limits hit.
	 */
	public static final AnalysisLimitsFlags NO_LIMITS_HIT = new AnalysisLimitsFlags((byte) 0);

	/**
	 * A global instance of an instance of this class that has all limits hit.
	 */
	public static final AnalysisLimitsFlags ALL_LIMITS_HIT = new AnalysisLimitsFlags((byte) 3);

	/**
	 * Flag indicating call depth being reached in the course of the recursive invocation analysis.
	 */
	public static final AnalysisLimitsFlags CALL_DEPTH_HIT = new AnalysisLimitsFlags((byte) 1);

	/**
	 * Flag indicating file depth being reached in the course of the recursive file analysis.
	 */
	public static final AnalysisLimitsFlags FILE_DEPTH_HIT = new AnalysisLimitsFlags((byte) 2);

	private final byte flags;

	/**
	 * Constructor. The flags are internally represented by the order of least significant bit of the flags bit-"mask".
	 *
	 * @param flags a byte indicating (bitwise, starting from the least significant bit) which limits have been hit
	 */
	public AnalysisLimitsFlags(byte flags) {
		this.flags = flags;
	}

	/**
	 * Returns a new instance of this class that has all the information of this and the additional information of a
	 * given other instance of this class.
	 *
	 * @param other another instance to add information of
	 * @return a new instance of this class with all information specified in {@code this} and {@code other}
	 */
	public AnalysisLimitsFlags addFlags(AnalysisLimitsFlags other) {
		// Bitwise OR, so 1 | 2 = 3 sets both limits.
		return new AnalysisLimitsFlags((byte) (this.flags | other.flags));
	}

	/**
	 * Combines the flags in {@code initial} with those in {@code joined} according to the given {@link AnalysisLimitsFlagsJoinMode}.
	 *
	 * As there are three flag properties in the {@link AnalysisLimitsFlagsJoinMode} enum, this function can have three outcomes:<br>
	 *     - if 'LIMIT_HIT_IF_HIT_IN_ANY' is used, all flags set in either initial or joined will be set in the result<br>
	 *     - if 'LIMIT_HIT_IF_HIT_IN_ALL' is used, only flags set in both initial and joined will be set in the result<br>
	 *     - if 'OVERWRITE_FROM_JOINED' is used, all of initial's flags are discarded and joined's flags will be used instead
	 *
	 * @param joinMode
	 * 			the {@link AnalysisLimitsFlagsJoinMode} used for this combination
	 */
	public static byte join(byte initial, byte joined, AnalysisLimitsFlagsJoinMode joinMode) {
		return switch (joinMode) {
			// AND keeps only flags common to both, e.g. 3 & 1 = 1.
			case LIMIT_HIT_IF_HIT_IN_ALL -> (byte) (initial & joined);
			case LIMIT_HIT_IF_HIT_IN_ANY -> (byte) (initial | joined);
			// The initial byte is ignored entirely; AbstractStandardAnalysisState.clone uses this
			// mode.
			case OVERWRITE_FROM_JOINED -> joined;
		};
	}

	/**
	 * See {@link #flags}
	 */
	public byte asByte() {
		return flags;
	}

	/**
	 * @return {@code true} if this object represents any analysis limit has been hit, {@code false} if not
	 */
	public boolean hitAnyLimits() {
		// Any non-zero bit counts, including bits that have no named constant.
		return flags != 0;
	}

	/**
	 * @return {@code true} if this object represents the call depth analysis limit has been hit, {@code false} if not
	 */
	public boolean hitCallDepth() {
		return (flags & CALL_DEPTH_HIT.flags) != 0;
	}

	/**
	 * @return {@code true} if this object represents the file depth analysis limit has been hit, {@code false} if not
	 */
	public boolean hitFileDepth() {
		return (flags & FILE_DEPTH_HIT.flags) != 0;
	}

	/**
	 * Defines different modes for joining limit flag objects together.
	 */
	public enum AnalysisLimitsFlagsJoinMode {
		LIMIT_HIT_IF_HIT_IN_ANY, LIMIT_HIT_IF_HIT_IN_ALL, OVERWRITE_FROM_JOINED
	}

}
