package io.mend.javascript.core.reachability.model;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Plain value holder; equality and hashing cover all fields, so set membership depends on the
 * configuration path too.
 */
@Data
@AllArgsConstructor
public class JavascriptModuleInformation {
    private String moduleName;
    private String version;
    private Path moduleConfigurationPath;
    private Path dotFilePath;

    public JavascriptModuleInformation(String moduleName, String version, Path moduleConfigurationPath) {
        this(moduleName, version, moduleConfigurationPath, null);
    }
}
