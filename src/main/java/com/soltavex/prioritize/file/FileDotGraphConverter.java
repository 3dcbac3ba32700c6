/*
 * Spring bean that adapts the shared DOT graph converter to file graphs by giving the superclass
 * FileElementGenerator as its node generator.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;

import org.springframework.stereotype.Component;

@Component
public class FileDotGraphConverter extends DotGraphConverter<FileElement> {
    public FileDotGraphConverter(FileElementGenerator nodeGenerator) {
        super(nodeGenerator);
    }
}
