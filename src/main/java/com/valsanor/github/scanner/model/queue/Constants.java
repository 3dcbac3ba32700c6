/*
 * Queue names and suffixes; the failure queue name gets an agent-specific suffix appended when a
 * message is posted.
 */
package com.valsanor.github.scanner.model.queue;

public class Constants {
	public static final String SAST_SUCCESS_QUEUE = "sastpublishresults";
	public static final String SCM_FAILURE_QUEUE = "scm-scanner-failure";
	public static final String AZDO_SUFFIX = "-azdo";
	public static final String BBC_SUFFIX = "-bbc";
}
