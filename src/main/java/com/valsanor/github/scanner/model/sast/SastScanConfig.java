/*
 * Scan settings whose lists, template, timeouts and maximum file size start non-null, with an
 * empty string, empty lists, an empty timeouts object and zero.
 */
package com.valsanor.github.scanner.model.sast;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SastScanConfig {
    private List<String> engines = new ArrayList<>();
    private String template = "";
    private List<String> pathExclusions = new ArrayList<>();
    private RepoTimeouts timeouts = new RepoTimeouts();
    private boolean noDefaultExclusions;
    private Integer maxFileSize = 0;
    /**
     * Each engine generation stays null until set.
     */
    private Integer javaEngineGeneration;
    private Integer jsEngineGeneration;
    private Integer csharpEngineGeneration;
    private Integer pythonEngineGeneration;
    private Integer cppEngineGeneration;
}
