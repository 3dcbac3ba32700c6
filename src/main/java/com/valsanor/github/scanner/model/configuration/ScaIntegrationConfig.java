/*
 * Builds the name, version and property map passed to an SCA integration. The request-based
 * constructor fills name and version. initProperties has to be called separately, and until then
 * properties stays null. getConfigProps merges every loaded Config, then adds proxy and
 * request-specific entries over them.
 */
package com.valsanor.github.scanner.model.configuration;

import com.valsanor.github.scanner.ScannerInfo;
import com.valsanor.github.scanner.ScmScannerInfo;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.configuration.Config;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ScaIntegrationConfig {
  private String name;
  private String version;
  private Map<String, String> properties;
  private Map<String, String> extraProperties;

  public ScaIntegrationConfig(SourceControlScanRequest request) {
    ScannerInfo scannerInfo = new ScmScannerInfo();
    // StringUtils.isEmpty treats null and "" alike, so either one falls back to the scanner's own
    // agent type.
    String agentType =
        StringUtils.isEmpty(request.getRequestOrigin())
            ? scannerInfo.getAgentType()
            : request.getRequestOrigin();
    name = agentType;
    version = scannerInfo.getScannerVersion();
  }

  /**
   * Leaves every field null, for callers that fill them through the Lombok setters.
   */
  public ScaIntegrationConfig() {}

  public void initProperties(SourceControlScanRequest request) {
    this.properties = getConfigProps(request);
  }

  private Map<String, String> getConfigProps(SourceControlScanRequest request) {
    Map<String, String> result = new HashMap<>();
    List<Config> configs = ConfigurationMgr.getConfigs();
    // Configs are merged in list order, so a later config's value replaces an earlier one for the
    // same key. Null values are skipped, which keeps an earlier non-null value.
    for (Config config : configs) {
      Map<String, String> configProperties = config.getProperties();
      configProperties.forEach(
          (key, value) -> {
            if (value != null) {
              result.put(key, value);
            }
          });
    }
    result.put("proxy.user", ConfigurationMgr.getString("proxy.user", ""));
    // Reads the "proxy.password" setting but stores it under "proxy.pass".
    result.put("proxy.pass", ConfigurationMgr.getString("proxy.password", ""));
    String proxyHost = ConfigurationMgr.getString("proxy.host", null);
    String proxyProtocol = ConfigurationMgr.getString("proxy.protocol", "http");
    String proxyPort = ConfigurationMgr.getString("proxy.port", null);
    // Without a host, no proxy.host entry is written here, and any proxy.host copied from the
    // configs stays as it was.
    if (proxyHost != null) {
      // combine protocol, host and port into a single proxy address
      if (StringUtils.isNotEmpty(proxyProtocol)) {
        proxyHost = proxyProtocol + "://" + proxyHost;
      }
      if (proxyPort != null) {
        result.put("proxy.host", proxyHost + ":" + proxyPort);
      } else {
        result.put("proxy.host", proxyHost);
      }
    }

    result.put("mainOrgUserEmail", request.getMainOrgUserEmail());
    result.put("mainOrgUserKey", request.getMainOrgUserKey());
    // Both self-hosted flags come from the same isSelfHostedRequest call, stored as "true" or
    // "false".
    result.put(
        "isSelfHostedScanner",
        String.valueOf(ConfigurationMgr.isSelfHostedRequest(request)));
    result.put(
        "isSelfHostedController",
        String.valueOf(ConfigurationMgr.isSelfHostedRequest(request)));
    return result;
  }
}
