package io.mend.analysis.intf;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.imports.ImportResolver;
import io.mend.core.Language;

import java.io.Closeable;
import java.nio.file.Path;

/**
 * An instance of this can parse source files and can create ar.ArFiles from them.
 */
public interface IParser extends Closeable
{

    /**
     * Returns null instead of failing when the file cannot be parsed.
     */
    ArFile parseOrNull(Path path);

    ArFile parse(Path path);

    ArFile parse(Path path, boolean suppressErrorOutputs);

    /**
     * Sets the input used to build the import resolver for later parses.
     */
    void setImportResolverInput(ImportResolver.Input importResolverInput);

    Language getLanguage();

    Path getRootPathOrNull();

    void setRootPath(Path rootPath);

    /**
     * Both counters add up over the parser's lifetime.
     */
    int getParseCount();

    long getParseTimeNanos();

    @Override
    void close();
}
