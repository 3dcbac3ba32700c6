/*
 * Turns an entry-point string into a file graph node by wrapping it unchanged in a new
 * FileElement, one fresh instance per call.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import org.springframework.stereotype.Component;

@Component
public class FileEntryNodeConverter extends EntryNodeConverter<FileElement> {
    @Override
    public FileElement convert(String entryPointElement) {
        return new FileElement(entryPointElement);
    }
}
