/*
 * Binds the generic DOT graph converter to ClassElement nodes for .NET, and passes in the
 * ClassElementGenerator that creates each node while a DOT graph is imported.
 */
package com.soltavex.prioritize.language.dotnet;

import com.soltavex.analysis.reachability.model.ClassElement;
import com.soltavex.prioritize.common.service.analysis.repositories.dot.DotGraphConverter;
import com.soltavex.prioritize.klass.ClassElementGenerator;

import org.springframework.stereotype.Component;

@Component
public class DotnetClassDotGraphConverter extends DotGraphConverter<ClassElement> {

    public DotnetClassDotGraphConverter(ClassElementGenerator nodeGenerator) {
        super(nodeGenerator);
    }
}
