/*
 * Builds one shared scan-outcome message, serialized to JSON and posted to a failure queue.
 * Callers fill request details with setMetaData, record phase results with addPhaseStatus, then
 * call addMessageToQueue, which posts only once a phase status exists. All calls act on the single
 * instance from getInstance, so status entries accumulate across uses.
 */
package com.valsanor.github.scanner.model.queue;

import com.google.gson.Gson;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PublishResultsMsg {

	/**
	 * Lazily created on the first getInstance call; every later call returns this same object.
	 */
	private static PublishResultsMsg publishResultsMsg;

	private String logCtx;
	private String ownerName;
	private String repoName;
	private String commitId;
	private String branchName;
	private String baseBranch;
	private String prId;
	private String scmInstallationId;
	private String orgToken;
	private String projectToken;
	private Map<String, String> extraData;
	
	private ScanType scanType;
	private String sastResultsUrl;
	private String sastScanId;
	
	/**
	 * Phase results in the order they were added; a non-empty list is what lets addMessageToQueue
	 * post.
	 */
	private List<PhaseStatus> status = new ArrayList<PhaseStatus>();
	private boolean retryRequired;
	
	/**
	 * Private, so instances come only from getInstance; retryRequired stays true unless its setter
	 * changes it.
	 */
	private PublishResultsMsg() {
		extraData = new HashMap<String, String>();
		retryRequired = true;
	}
	
	public static PublishResultsMsg getInstance() {
		if(publishResultsMsg == null) {
			publishResultsMsg = new PublishResultsMsg();
		}
		return publishResultsMsg;
	}
	
	public void addMessageToQueue(LogContext logContext, WsConnector connector, SourceControlScanRequest scanRequest) {
		if (status != null && status.size() > 0) {
			Gson gson = new Gson();
			// Gson skips the static field, so the JSON carries the instance fields, including
			// status and extraData.
			String messageContent = gson.toJson(PublishResultsMsg.getInstance());
			// the failure queue name gets a per-agent suffix for Azure Repos and Bitbucket
			String queueName = Constants.SCM_FAILURE_QUEUE;
			// Case is ignored: a match on the first agent value appends AZDO_SUFFIX, the second
			// BBC_SUFFIX, and any other origin keeps the base failure queue name.
			if(SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())) {
				queueName += Constants.AZDO_SUFFIX;
			}
			else if(SupportedAgents.BOLT_4_BITBUCKET_SCANNER.value().equalsIgnoreCase(scanRequest.getRequestOrigin())) {
				queueName += Constants.BBC_SUFFIX;
			}
			connector.addMessageToQueue(logContext, queueName, messageContent);
		}
	}
	
	/**
	 * Each call appends a new entry; earlier entries are never replaced.
	 */
	public void addPhaseStatus(String message, String duration, int exitCode, ScmPhase errorType) {
		final PhaseStatus phaseStatus = new PhaseStatus();
		phaseStatus.setDuration(duration);
		phaseStatus.setExitCode(exitCode);
		phaseStatus.setMessage(message);
		phaseStatus.setErrorType(errorType);
		status.add(phaseStatus);
	}
	
	/**
	 * The hook name becomes branchName; baseBranch and extraData are left untouched here.
	 */
	public void setMetaData(SourceControlScanRequest scanRequest) {
		logCtx = scanRequest.getLogContext();
		ownerName = scanRequest.getOwner();
		repoName = scanRequest.getRepository();
		commitId = scanRequest.getCommitId();
		projectToken = scanRequest.getProjectToken();
		branchName = scanRequest.getHookName();
		prId = scanRequest.getPrId();
		scmInstallationId = scanRequest.getScmInstallationId();
		orgToken = scanRequest.getOrgToken();
		if(scanRequest.isSastScan()) {
			scanType = ScanType.SAST;
		}
		else {
			scanType = ScanType.SCA;
		}
	}

}
