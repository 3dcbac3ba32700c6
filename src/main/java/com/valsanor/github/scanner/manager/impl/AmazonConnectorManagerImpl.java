/*
 * Connector manager for scan requests served from Amazon S3 packages rather than a git host.
 * Fetching files and the dequeue limit are delegated to an AmazonPackageConnector it creates
 * itself. Pushing a file back is not done here.
 */
package com.valsanor.github.scanner.manager.impl;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.amzonS3Connector.amzonS3ConnectorImpl.AmazonPackageConnector;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.LogScannerUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

public class AmazonConnectorManagerImpl implements ConnectorManager {
  private static final Logger logger = LoggerFactory.getLogger(AmazonConnectorManagerImpl.class);
  private WsConnector wsConnector;
  private AmazonPackageConnector amazonPackageConnector;

  public AmazonConnectorManagerImpl(WsConnector wsConnector) {
        this.amazonPackageConnector = new AmazonPackageConnector();
        this.wsConnector = wsConnector;
    }


  /**
   * Logs the source, then returns whatever the package connector yields for the request, passing
   * it a newly built AgentProjectInfo.
   */
  @Override
  public File getFilesToScan(LogContext logContext, SourceControlScanRequest sourceControlScanRequest, AgentProjectInfo projectInfo) {
    logger.info(LogScannerUtils.formatLogMessage(logContext,"Getting files to scan from amazon S3"));

    return amazonPackageConnector.getFilesToScan(logContext, sourceControlScanRequest, new AgentProjectInfo());
 }

  /**
   * Performs no push and reports false to the caller, which is the same value a failed push yields
   * in the git-based manager.
   */
  @Override
  public boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest sourceControlScanRequest, String folderToScan, boolean createBranch, String branchName, String filePath,
      String commoiMessage, PushMethod pushMethod) {
    return false;
  }

  /**
   * The retry limit comes from the package connector rather than from configuration.
   */
  @Override
  public int getMaxDequeueTimes(LogContext logContext) {
    return amazonPackageConnector.getMaxDequeueTimes(logContext);
  }
}
