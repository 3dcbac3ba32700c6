package com.valsanor.github.scanner.model;

import com.valsanor.github.scanner.ScannerInfo;
import com.valsanor.github.scanner.ScmScannerInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * Identifies the scanner in the logs it echoes to the backend.
 */
@Getter
@Setter
public class AgentInfo {
    private String agentType;
    private String agentVersion;

    public AgentInfo() {
        // Both values are read when this object is built, not when a log line is written.
        ScannerInfo scannerInfo = new ScmScannerInfo();
        this.agentType = scannerInfo.getAgentType();
        this.agentVersion = scannerInfo.getScannerVersion();
    }
}
