/*
 * Assembles the shared prioritize pipeline for .NET by passing the NuGet input converter, class
 * vulnerability converter, .NET reachability, entry parser and vulnerability repository to
 * PrioritizeService.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.PrioritizeService;
import com.soltavex.prioritize.klass.ClassVulInfoConverter;

import org.springframework.stereotype.Service;

@Service
public class DotnetPrioritizeService extends PrioritizeService<ClassElement> {

    public DotnetPrioritizeService(DotnetClassInputConverter inputConverter,
                                   ClassVulInfoConverter vulInfoConverter,
                                   DotnetClassReachability reachability,
                                   DotnetClassEntryParser entryParser,
                                   DotnetClassVulRepository vulRepository) {
        // Spring supplies each argument; every one except ClassVulInfoConverter is a class from
        // this package.
        super(inputConverter, vulInfoConverter, reachability, entryParser, vulRepository);
    }
}
