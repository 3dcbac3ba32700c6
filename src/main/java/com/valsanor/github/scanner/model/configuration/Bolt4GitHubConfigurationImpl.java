/*
 * Plain mutable bean holding the user name, web and API SCM URLs, private key and application id
 * for the GitHub agent type. Only the implicit no-argument constructor exists, so every field
 * stays null until its setter is called.
 */
package com.valsanor.github.scanner.model.configuration;

public class Bolt4GitHubConfigurationImpl extends AgentConfiguration {

  private String userName;
  private String scmUrl;
  /**
   * API endpoint kept separate from scmUrl, since the code offers no way to derive one from the
   * other.
   */
  private String scmApiUrl;
  private String privateKey;
  private String applicationId;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getScmUrl() {
    return scmUrl;
  }

  public void setScmUrl(String scmUrl) {
    this.scmUrl = scmUrl;
  }

  public String getScmApiUrl() {
    return scmApiUrl;
  }

  public void setScmApiUrl(String scmApiUrl) {
    this.scmApiUrl = scmApiUrl;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }
}
