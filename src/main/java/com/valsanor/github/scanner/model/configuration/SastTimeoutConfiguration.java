/*
 * Builder-built record of how a SAST timeout was obtained, plus an error message.
 */
package com.valsanor.github.scanner.model.configuration;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class SastTimeoutConfiguration {
  public enum Type {
    EnvDerived,
    RepoSpecified,
    Misconfigured;

    /**
     * Lower-cases the constant name, so EnvDerived prints as "envderived".
     */
    public String toString() {
      return this.name().toLowerCase();
    }
  }

  private Type type;
  private String errorMessage;
}
