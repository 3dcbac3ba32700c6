/*
 * Holds the user name, token and SCM URL for the Bitbucket-style agent type. Callers can build it
 * from the two-argument constructor or chain the fluent setters.
 */
package com.valsanor.github.scanner.model.configuration;

public class Bolt4BBConfigurationImpl extends AgentConfiguration {

  private String userName;
  private String scmUrl;
  private String personalAccessToken;

  public Bolt4BBConfigurationImpl() {}

  /**
   * Leaves scmUrl null; that value has to be supplied afterwards through setScmUrl.
   */
  public Bolt4BBConfigurationImpl(String userName, String personalAccessToken) {
    this.userName = userName;
    this.personalAccessToken = personalAccessToken;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Returns this so calls can be chained, for example new
   * Bolt4BBConfigurationImpl().setUserName(u).setPersonalAccessToken(t).
   */
  public Bolt4BBConfigurationImpl setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public String getPersonalAccessToken() {
    return personalAccessToken;
  }

  public Bolt4BBConfigurationImpl setPersonalAccessToken(String personalAccessToken) {
    this.personalAccessToken = personalAccessToken;
    return this;
  }

  public String getScmUrl() {
    return scmUrl;
  }

  /**
   * Unlike the other setters this returns void, so it cannot be chained and must be called on its
   * own.
   */
  public void setScmUrl(String scmUrl) {
    this.scmUrl = scmUrl;
  }
}
