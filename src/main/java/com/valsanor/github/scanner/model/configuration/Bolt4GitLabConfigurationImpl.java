/*
 * Mutable bean holding the SCM URL and personal access token for the GitLab agent type. Both
 * fields start null.
 */
package com.valsanor.github.scanner.model.configuration;

public class Bolt4GitLabConfigurationImpl extends AgentConfiguration {

  private String scmUrl;

  private String personalAccessToken;

  public String getScmUrl() {
    return scmUrl;
  }

  public void setScmUrl(String scmUrl) {
    this.scmUrl = scmUrl;
  }

  public String getPersonalAccessToken() {
    return personalAccessToken;
  }

  public void setPersonalAccessToken(String personalAccesToken) {
    this.personalAccessToken = personalAccesToken;
  }
}
