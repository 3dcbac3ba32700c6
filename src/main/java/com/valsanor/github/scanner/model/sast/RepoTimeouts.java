/*
 * Three optional timeouts; null Integers mark limits left unset, unlike zero.
 */
package com.valsanor.github.scanner.model.sast;

import lombok.Data;

@Data
public class RepoTimeouts {
    private Integer perScan;
    private Integer perLanguage;
    private Integer perFile;

}
