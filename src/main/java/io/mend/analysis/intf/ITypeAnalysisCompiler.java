package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

/**
 * An instance of this can produce a solution based on an AR.
 */
public interface ITypeAnalysisCompiler
{
    IParser getParser();

    /**
     * Empty when the file cannot be parsed.
     */
    Optional<ArFile> parseFile(Path relativeFilePath);

    ArExternalTypeImpl.ExternalTypeCache getExternalTypeCache();

    /**
     * Returns the types that override t.
     */
    Set<ArType> getOverridingArTypes(ArType t);
}
