/*
 * Spring service that passes the JavaScript input converter, FQN converter, entry parser and
 * vulnerability repository, plus the shared FileReachability, into the generic PrioritizeService
 * over FileElement graphs. It adds no behaviour of its own.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.file.FileReachability;

import org.springframework.stereotype.Service;

@Service
public class JSPrioritizeService extends PrioritizeService<FileElement> {

    public JSPrioritizeService(JSFileInputConverter inputConverter,
                               JSFileVulInfoConverter vulInfoConverter,
                               FileReachability reachability,
                               JSFileEntryParser entryParser,
                               JSFileVulRepository vulRepository) {
        super(inputConverter, vulInfoConverter, reachability, entryParser, vulRepository);
    }
}
