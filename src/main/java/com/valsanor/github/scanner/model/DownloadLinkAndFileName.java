package com.valsanor.github.scanner.model;

import lombok.Data;

/**
 * A file of a package request: where to download it and the name to store it under.
 */
@Data
public class DownloadLinkAndFileName {
    private String downloadLink;
    private String fileName;
    /**
     * Free-form; nothing here limits it to a known set of types.
     */
    private String type;
}
