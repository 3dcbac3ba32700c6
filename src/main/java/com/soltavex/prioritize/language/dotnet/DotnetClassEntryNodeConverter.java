/*
 * Turns an entry point string into a ClassElement node by wrapping the string unchanged, for use
 * by the shared entry node converter.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.converters.EntryNodeConverter;

import org.springframework.stereotype.Component;

@Component
public class DotnetClassEntryNodeConverter extends EntryNodeConverter<ClassElement> {

    @Override
    public ClassElement convert(String entryPointElement) {
        return new ClassElement(entryPointElement);
    }
}
