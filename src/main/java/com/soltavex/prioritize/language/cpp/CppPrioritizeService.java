/*
 * Assembles the C++ prioritization pipeline. It passes the C++ input converter, vulnerability
 * converter, entry parser and vulnerability repository, together with the shared FileReachability,
 * to the generic PrioritizeService.
 */
package com.soltavex.prioritize.language.cpp;

import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.file.FileReachability;

import org.springframework.stereotype.Service;

@Service
public class CppPrioritizeService extends PrioritizeService<FileElement> {

    /**
     * Spring supplies these arguments through this single constructor.
     */
    public CppPrioritizeService(CppFileInputConverter inputConverter,
                                CppFileVulInfoConverter vulInfoConverter,
                                FileReachability reachability,
                                CppFileEntryParser entryParser,
                                CppFileVulRepository vulRepository) {
        super(inputConverter, vulInfoConverter, reachability, entryParser, vulRepository);
    }
}
