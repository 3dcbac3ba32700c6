/*
 * Node factory for file graphs: each call wraps the given string value, unchanged and unvalidated,
 * in a new FileElement.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.NodeGenerator;

import org.springframework.stereotype.Component;

@Component
public class FileElementGenerator implements NodeGenerator<FileElement> {
    @Override
    public FileElement get(String value) {
        return new FileElement(value);
    }
}
