package com.valsanor.github.scanner.manager;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.model.SourceControlScanRequest;

import java.io.File;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Contract for fetching a repository's files for scanning and pushing a result file back to a
 * branch; each implementation picks its own credential and transport handling.
 */
public interface ConnectorManager {
    /**
     * Fallback cap on how many times one queue message may be dequeued, used when no configured
     * value overrides it.
     */
    int MAX_MESSAGE_DEQUEUE_TIMES = 3;
  /**
   * Return the file to scan.
   * For BB it will return the file full path with all files under it.
   * For github it will return the local folder that contain the files.
   * @param logContext
   * @param sourceControlScanRequest
   * @param projectInfo
   * @return
   */
  File getFilesToScan(LogContext logContext, SourceControlScanRequest sourceControlScanRequest,
      AgentProjectInfo projectInfo);

  /**
   * Push file to GitHub branch for bolt 3 and GitLab for Bolt 4 repository
   * @param logContext
   * @param sourceControlScanRequest
   * @param folderToScan - the local folder that was given by the ws agent to push result from
   * @param createBranch
   * @param branchName - branch name
   * @param filePath - file path to the payload file
   * @param pushMethod - api or local
   * @return
   */
  boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest sourceControlScanRequest,
      String folderToScan, boolean createBranch, String branchName, String filePath,
      String commoiMessage, PushMethod pushMethod);

  /**
   * Returns how many times a message may be dequeued before it stops being retried.
   */
  int getMaxDequeueTimes(LogContext logContext);
}
