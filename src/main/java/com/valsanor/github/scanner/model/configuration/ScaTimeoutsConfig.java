/*
 * Holds integer timeout settings in two parallel groups, commands and engines, each with the same
 * four keys; Lombok's @Data generates the accessors.
 */
package com.valsanor.github.scanner.model.configuration;

import lombok.Data;

@Data
public class ScaTimeoutsConfig {

	private Commands commands;
	private Engines engines;

	@Data
	public static class Commands {
		/**
		 * Primitive ints default to 0, so any key left unset reads as zero rather than null.
		 */
		private int psb;
		private int unifiedAgent;
		private int reachability;
		private int cli;
	}

	@Data
	public static class Engines {
		private int psb;
		private int unifiedAgent;
		private int reachability;
		private int cli;
	}
}
