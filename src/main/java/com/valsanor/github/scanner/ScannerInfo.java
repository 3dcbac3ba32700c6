/*
 * Describes a scanner's agent type and its scanner, unified agent and agents version strings.
 */
package com.valsanor.github.scanner;

public interface ScannerInfo {
    String getAgentType();

    String getScannerVersion();

    String getUnifiedAgentVersion();

    String getAgentsVersion();
}
