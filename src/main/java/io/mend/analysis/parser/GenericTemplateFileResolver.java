package io.mend.analysis.parser;

import io.mend.analysis.intf.IProjectContext;
import io.mend.core.exceptions.TimeoutRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds the file a template refers to, first relative to the using file, then by suffix match over
 * the project's source files, and records the dependency.
 */
@Slf4j
public class GenericTemplateFileResolver {

    protected final IProjectContext projectContext;
    /** Type of parser's templates, e.g. "Blade" */
    protected final String templateTypeForLog;
    /** Name of corresponding path type, e.g. "template", "file", ... */
    protected final String pathTypeForLog;
    /** Name of corresponding operation, e.g. "layout", "child include", ... */
    protected final String operationNameForLog;
    /** The relative parsing timeout in milliseconds used for logging, or -1 if that is not known */
    protected final long relativeParsingTimeoutMillisForLoggingOrMinus1;

    /**
     * Pass -1 as the timeout when it is unknown; that value also switches off dependency recording
     * and the timeout abort.
     */
    public GenericTemplateFileResolver(IProjectContext projectContext, String templateTypeForLog, String pathTypeForLog,
                                       String operationNameForLog, long relativeParsingTimeoutMillisForLoggingOrMinus1) {
        this.projectContext = projectContext;
        this.templateTypeForLog = templateTypeForLog;
        this.pathTypeForLog = pathTypeForLog;
        this.operationNameForLog = operationNameForLog;
        this.relativeParsingTimeoutMillisForLoggingOrMinus1 = relativeParsingTimeoutMillisForLoggingOrMinus1;
    }
    
    public Path resolveTemplateFileOrNull(String templateFileToBeResolved, Path pathUsingFile, Path pathUsingFileTemplateDirOrNull) {
        try {
            // try resolving relative to the using file first, then fall back to matching against the source files
            Path resolvedTemplateFileOrNull = resolveTemlateFileRelativeOrNull(templateFileToBeResolved, pathUsingFile);
            if (resolvedTemplateFileOrNull == null) {
                resolvedTemplateFileOrNull = resolveTemplateFileAbsoluteToWebappOrNullBasedOnFilesToBeAnalyzed(templateFileToBeResolved,
                        pathUsingFileTemplateDirOrNull, projectContext);
            }
            if (resolvedTemplateFileOrNull == null) {
                log.info("{} file '{}' to be {} {} file '{}' was excluded, skipped or does not exist", templateTypeForLog, templateFileToBeResolved,
                    operationNameForLog, pathTypeForLog, pathUsingFile);
                return null;
            }
            var resolvedTemplateFile = resolvedTemplateFileOrNull;
            // file exists, but maybe it was excluded
            if (!projectContext.getSourceFiles().contains(resolvedTemplateFile)) {
                log.info("{} file '{}' to be {} {} file '{}' was excluded or skipped", templateTypeForLog, resolvedTemplateFile,
                    operationNameForLog, pathTypeForLog, pathUsingFile);
                return null;
            }
            // we now know that the parent depends on the template
            if (relativeParsingTimeoutMillisForLoggingOrMinus1 != -1) {
                projectContext.getIncrementalReachabilityData().addAdditionalFileDependency(
                        projectContext.getRelativeOriginalFile(pathUsingFile), projectContext.getRelativeOriginalFile(resolvedTemplateFile));
            }
            if (projectContext.getParsedFileCache().wasTimedOutBefore(resolvedTemplateFile)) {
                // With a known timeout, a template that timed out before aborts the caller,
                // because its result would be incomplete anyway.
                if (relativeParsingTimeoutMillisForLoggingOrMinus1 > -1) {
                    // stop caller's parsing immediately
                    log.warn("{} parsing for '{}' stopped prematurely since timeout ({} ms) has been reached "
                            + "before for {} {} file: {}", templateTypeForLog, pathUsingFile, relativeParsingTimeoutMillisForLoggingOrMinus1,
                        operationNameForLog, pathTypeForLog, resolvedTemplateFile);
                    throw new TimeoutRuntimeException();
                } else {
                    // timeout unknown: only log and still return the resolved file
                    log.info("Could not resolve '{}' to be {} {} file '{}' because parsing of {} file timed out before: {}", templateFileToBeResolved,
                        operationNameForLog, pathTypeForLog, pathUsingFile,  templateTypeForLog, resolvedTemplateFile);
                }
            }
            return resolvedTemplateFile;
        } catch (TimeoutRuntimeException e) {
            // mark the using file as timed out as well
            projectContext.getParsedFileCache().timedOut(pathUsingFile);
            throw e;
        } catch (RuntimeException e) {
            log.warn("Could not resolve '{}' to be {} {} file '{}': {}", templateFileToBeResolved, operationNameForLog, pathTypeForLog,
                pathUsingFile, e.getMessage());
            return null;
        }
    }

    /**
     *
     * @param templatefileToBeResolved e.g., "./../header.blade.php"
     * @param pathUsingFile e.g., "src/resources/views/foo.blade.php"
     * @return e.g. "src/resources/views/header.blade.php" if this file exists, else {@code null}
     */
    protected Path resolveTemlateFileRelativeOrNull(String templatefileToBeResolved, Path pathUsingFile) {
        // Throws if pathUsingFile has no parent; the outer catch then turns that into null.
        var filePath = pathUsingFile.getParent().resolve(templatefileToBeResolved);
        // Only an existing file is normalized; "views/./../header" becomes "header" beside the
        // views directory.
        return Files.exists(filePath) ? filePath.normalize() : null;
    }

    /**
     *
     * @param templateFileToBeResolvedRaw (usually) absolute path to file that has to be resolved
     * @param pathUsingFileTemplateDirOrNull template directory of the using file, not used here
     * @return the first source file whose path ends with the given template file, or {@code null} if there is none
     */
    protected Path resolveTemplateFileAbsoluteToWebappOrNullBasedOnFilesToBeAnalyzed (String templateFileToBeResolvedRaw,
                                                                                      Path pathUsingFileTemplateDirOrNull,
                                                                                      IProjectContext projectContext) {
        // Backslashes are changed to slashes on both sides so Windows-style references still
        // match.
        var templateFileToBeResolved = templateFileToBeResolvedRaw.replace('\\', '/');


        // Resolve by matching the end of each source file's path
        for (Path sourceFile : projectContext.getSourceFiles()) {
            // Plain string suffix match, so "a.html" also matches "data.html"; the first source
            // file in iteration order wins.
            if (sourceFile.toString().replace('\\', '/').endsWith(templateFileToBeResolved)) {
                return sourceFile;
            }
        }
        return null;
    }
}
