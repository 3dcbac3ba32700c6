/*
 * Turns a source file path into an ArFile for one language and caches results at two levels: a
 * soft cache per parser and the shared ArFileCache. A subclass supplies getArFile to read a file
 * and isSyntaxError to classify failures. parse wraps these with path normalization, per-path
 * locking, post-processing and mapping of errors to ParseException types. Each fresh parse is
 * finished by initArFile, which sets AST parents, joins the CFGs of every type, sets parents
 * again, then sets scopes and closure variables. Parse count and CPU time are kept per thread.
 */
package io.mend.analysis.ar.parser;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArFileProxy;
import io.mend.analysis.ar.parser.astSetters.AstParentSetter;
import io.mend.analysis.ar.parser.astSetters.ClosureVariablesSetter;
import io.mend.analysis.ar.parser.astSetters.ScopeSetter;
import io.mend.analysis.ar.parser.exceptions.EmptyFilepathException;
import io.mend.analysis.imports.ImportResolver;
import io.mend.analysis.intf.IParser;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.intf.ISuppressibleException;
import io.mend.analysis.utils.Configuration;
import io.mend.analysis.utils.NonZeroExitCodeException;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.analysis.utils.cache.EHCacheManager;
import io.mend.core.Language;
import io.mend.core.file.FileUtil;
import io.mend.core.util.FastStringSyncer;
import io.mend.core.util.SoftCache;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Data
@Slf4j
public abstract class Parser implements IParser {
    /**
     * System temp directory from commons-io, computed once for all parsers.
     */
    protected static final String tmpFolder = FileUtils.getTempDirectory().getAbsolutePath();

    private final ScopeSetter.TypeScopeSettingVisitor typeScopeSettingVisitor =
            new ScopeSetter.TypeScopeSettingVisitor();
    private final ClosureVariablesSetter closureVariablesSetter = new ClosureVariablesSetter();
    /**
     * Built in the constructor from the visitor field, so both use one TypeScopeSettingVisitor.
     */
    private final ScopeSetter scopeSetter;
    protected ImportResolver.Input importResolverInput;
    private IProjectContext projectContextOrNull;
    private final Language language;
    private Path rootPathOrNull;

    /**
     * Paths already warned about, so each failing path is logged at most once per parser.
     */
    private final Set<Path> alreadyWarnedThatFileCannotBeParsed = new HashSet<>();

    /**
     * ThreadLocal, so getParseTimeNanos and getParseCount report only the calling thread's work.
     */
    private final ThreadLocal<Long> parseTimeNanos = ThreadLocal.withInitial(() -> 0L);
    private final ThreadLocal<Integer> parseCount = ThreadLocal.withInitial(() -> 0);

    /**
     * Keyed by the normalized path string, or by the UUID-suffixed key after a forced parse;
     * skipped on read when forceNew is set.
     */
    private final SoftCache<String, ArFile> firstLevelCache = new SoftCache<>();

    public Parser(final IProjectContext projectContextOrNull, final Language language) {
        this.projectContextOrNull = projectContextOrNull;
        if (null != projectContextOrNull) {
            // The root path comes from the context when one is given; setRootPath can replace it
            // later.
            rootPathOrNull = projectContextOrNull.getRootPath();
        }
        this.language = language;
        scopeSetter = new ScopeSetter(getTypeScopeSettingVisitor());
    }

    @Override
    public void setRootPath(final Path rootPath) {
        this.rootPathOrNull = rootPath;
    }

    @Override
    public void close() {
        // Closes the process-wide cache instances rather than anything held by this parser.
        IOUtils.closeQuietly(ArFileCache.getInstance());
        EHCacheManager.getInstance().close();
    }

    @Override
    public ArFile parseOrNull(final Path filepath) {
        try {
            return parse(filepath);
        } catch (final Exception ex) {
            if (!(ex instanceof ISuppressibleException)) {
                log.warn("Caught exception parsing {}", filepath, ex);
            }
            return null;
        }
    }

    @Override
    public ArFile parse(final Path filepath) {
        return parse(filepath, false);
    }

    @Override
    public ArFile parse(Path filepath, final boolean forceNew) {
        // A path that normalizes to null throws EmptyFilepathException before the try, so it
        // reaches the caller unwrapped.
        filepath = FileUtil.normalizeQuietly(filepath);
        if (filepath == null) {
            throw new EmptyFilepathException("Filepath cannot be null or empty");
        }
        try {
            String filekey = filepath.toString();
            ArFile arFile = null;
            if (!forceNew) {
                arFile = firstLevelCache.getOrNull(filekey);
            }
            if (null != arFile) {
                return arFile;
            }
            final ArFileCache arFileCache = ArFileCache.getInstance();
            // The contains check sits inside the lock, so a thread that waited on the same path
            // finds the stored file instead of parsing it again.
            synchronized (FastStringSyncer.getObjectToSynchronizeOn(filekey)) {
                if (forceNew || !arFileCache.contains(filekey)) {
                    arFile = innerParseOrNull(filepath);
                    // getArFile gave no result: warn once for this path, then throw the
                    // suppressible exception.
                    if (null == arFile) {
                        String msg = "File '" + filepath + "' cannot be parsed"; // suppressible
                        if (alreadyWarnedThatFileCannotBeParsed.add(filepath)) {
                            log.warn(msg);
                        }
                        throw new AlreadyLoggedParseException(msg);
                    }
                    // A forced parse is stored under its file path plus a random UUID, so it does
                    // not collide with a copy already cached; the new key is also used for the
                    // lookups below.
                    if (forceNew) {
                        filekey = arFile.getFilepath() + UUID.randomUUID();
                        arFile.setFilepath(filekey);
                    }
                    arFileCache.putParsedFileOnlyIfNotStored(arFile);
                }
            }
            // Reads back from the shared cache, because arFile is still null when another call had
            // already stored the file.
            arFile = arFileCache.get(filekey);
            // With proxies enabled, the proxy is returned and also put into the first-level cache.
            if (Configuration.getInstance().isUseProxy()) {
                arFile = (ArFileProxy) arFile.getOrCreateProxy();
            }
            firstLevelCache.put(filekey, arFile);
            // Records the normalized path, not the UUID key.
            if (null != projectContextOrNull) {
                projectContextOrNull.addSourceFileThatWasTranslatedToAr(filepath);
            }
            return arFile;
        } catch (final AlreadyLoggedParseException ex) {
            throw ex;
        } catch (final Exception ex) {
            // The subclass decides which exceptions are syntax errors; those become
            // SyntaxErrorException carrying the path, and a RuntimeException cause is rethrown
            // wrapped.
            if (isSyntaxError(ex)) {
                throw new SyntaxErrorException(filepath.toString(), ex);
            } else if (ex.getCause() instanceof RuntimeException &&
                    !(ex.getCause() instanceof NonZeroExitCodeException)) {
                // A NonZeroExitCodeException cause is not rethrown; the file is then reported as unparsed below.
                throw new RuntimeException(ex.getCause());
            }
            // Every other failure is logged once per path and turned into the suppressible
            // AlreadyLoggedParseException.
            String msg = "Couldn't parse file " + filepath + ". Details = " + ex.getMessage();
            if (alreadyWarnedThatFileCannotBeParsed.add(filepath)) {
                log.warn(msg, ex);
            }
            throw new AlreadyLoggedParseException(msg);
        }
    }

    protected abstract boolean isSyntaxError(Exception ex);

    /**
     * Measures CPU time of the current thread, not wall time, across getArFile and initArFile; a
     * null result returns before the counters change, so only files that were read successfully
     * are counted.
     */
    private ArFile innerParseOrNull(final Path filepath) throws IOException {
        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        final long beforeNanos = threadMXBean.getCurrentThreadCpuTime();
        final ArFile parsedFile = getArFile(filepath);
        if (null == parsedFile) {
            return null;
        }
        initArFile(parsedFile);
        final long totalNanos = (threadMXBean.getCurrentThreadCpuTime() - beforeNanos);
        parseTimeNanos.set(totalNanos + parseTimeNanos.get());
        parseCount.set(1 + parseCount.get());

        return parsedFile;
    }

    protected void initArFile(final ArFile parsedArFile) {
        final AstParentSetter astParentSetter = new AstParentSetter();
        astParentSetter.setAstParentsOfChildrenRecursively(parsedArFile);
        optimizeCfgs(parsedArFile);
        astParentSetter.setAstParentsOfChildrenRecursively(parsedArFile); // set again after optimizing the CFGs
        setScopes(parsedArFile);
        closureVariablesSetter.set(parsedArFile);
    }

    /**
     * Protected, so a subclass can replace scope setting on its own.
     */
    protected void setScopes(ArFile parsedArFile) {
        scopeSetter.set(parsedArFile);
    }

    protected abstract ArFile getArFile(final Path filepath) throws IOException;

    /**
     * Two passes over the file and its nested declarations: every uninitialized type is
     * initialized with this parser's language before any type connects its parts, so no join runs
     * on an uninitialized type.
     */
    private void optimizeCfgs(final ArFile parsedArFile) {
        final List<ArType> types = parsedArFile.getRecursiveDeclarations();
        types.add(parsedArFile);
        for (final ArType type : types) {
            if (!type.isInitialized()) {
                type.initialize(getLanguage());
            }
        }
        for (final ArType type : types) {
            type.connectPartsAndJoinNodes();
        }
    }

    @Override
    public int getParseCount() {
        return parseCount.get();
    }

    @Override
    public long getParseTimeNanos() {
        return parseTimeNanos.get();
    }

    /**
     * Unchecked base of the parse failures thrown here, so callers need not declare it.
     */
    public static class ParseException extends RuntimeException {
        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public ParseException(String message) {
            super(message);
        }
    }

    public static class SyntaxErrorException extends ParseException {
        public SyntaxErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Marks a failure whose warning was already written; as an ISuppressibleException it is not
     * logged again by parseOrNull.
     */
    public static class AlreadyLoggedParseException extends ParseException implements ISuppressibleException {
        public AlreadyLoggedParseException(final String message) {
            super(message);
        }
    }
}
