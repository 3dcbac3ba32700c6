package com.valsanor.github.scanner.utils.versioning;

import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.SCSLogContext;

import org.apache.commons.lang3.StringUtils;

public class VersioningHandler {
    /**
     * Java is switched first so the Gradle check sees the updated java.home; the Gradle check runs
     * even when no Java version was requested.
     */
    public static void versioningHandler(SCSLogContext logContext, SourceControlScanRequest scanRequest) {
        // if java version defined, try select it on the system
        if (StringUtils.isNotBlank(scanRequest.getJavaVersion())) {
            JavaVersionHandler.handleJavaVersion(logContext, scanRequest.getJavaVersion());
        }
        // Match Gradle version to the current Java version if necessary
        JavaVersionHandler.matchGradleToJava(logContext);
    }
}
