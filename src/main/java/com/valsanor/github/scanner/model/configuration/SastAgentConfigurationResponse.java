/*
 * Agent configuration carrying a single SAST token.
 */
package com.valsanor.github.scanner.model.configuration;

public class SastAgentConfigurationResponse extends AgentConfiguration {

  private String sastToken;

  /**
   * The only constructor, so a token value, possibly null, must be given at creation.
   */
  public SastAgentConfigurationResponse(String sastToken) {
    this.sastToken = sastToken;
  }

  public String getSastToken() {
    return sastToken;
  }

  public void setSastToken(String sastToken) {
    this.sastToken = sastToken;
  }
}
