package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.file.FileUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiPredicate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ShouldJumpUtil {

    /**
     *
     * @param scopeOrNull
     * @param target target of the call
     * @param invocation call node
     * @return `true` if the call from invocation.containingType -> target.containingType should be jumped
     *      (should we move to `target` or not)
     */
    public static boolean checkShouldJump(BiPredicate<Path, Path> scopeOrNull, ArType target,
            ArInvocation invocation) {
        // No scope predicate means no filtering, so every call is followed.
        if (null == scopeOrNull) {
            return true;
        }
        // A call or target whose path cannot be normalized is followed rather than dropped, so
        // unknown locations never cut the graph.
        final Path candidateFrom = FileUtil.mkNormalizedFilePathOrNull(invocation.getFilepathOrNull());
        if (null == candidateFrom) {
            return true;
        }
        final Path candidateTo = FileUtil.mkNormalizedFilePathOrNull(target.getFilepathOrNull());
        if (null == candidateTo) {
            return true;
        }
        // Reference equality is only a shortcut; the equals check below covers distinct but equal
        // paths.
        if (candidateFrom == candidateTo) {
            return true;
        }
        if (candidateFrom.equals(candidateTo)) {
            return true;
        }
        // Only calls that cross files reach the predicate, tested as (from, to).
        return scopeOrNull.test(candidateFrom, candidateTo);
    }

    /**
     * Similar to {@link #checkShouldJump(BiPredicate, ArType, ArInvocation) checkShouldJump(scope, ArType, ArInvocation)}.
     */
    public static boolean checkShouldJump(BiPredicate<Path, Path> scopeOrNull, ArImport importNode) {
        // The source path comes from the importing file and the target path from the imported file.
        if (null == scopeOrNull) {
            return true;
        }
        Path candidateFrom = FileUtil.mkNormalizedFilePathOrNull(importNode.getFilepathOrNull());
        if (null == candidateFrom) {
            return true;
        }
        // An import without an imported file path is not followed.
        String importedFilePathOrNull = importNode.getImportedFilepathOrNull();
        if (null == importedFilePathOrNull) {
            return false;
        }
        Path candidateTo = null;
        try {
            candidateTo = FileUtil.normalize(Path.of(importedFilePathOrNull));
            // This is a reference comparison of two separately built paths, so it rarely holds;
            // equal paths still go to the predicate.
            if (candidateFrom == candidateTo) {
                return true;
            }
        } catch (IOException ex) {
            // A path that fails to normalize is logged and the import is not followed, unlike the
            // call overload, which follows it.
            log.warn("Problem normalizing file path {}", importedFilePathOrNull, ex);
            return false;
        }
        return scopeOrNull.test(candidateFrom, candidateTo);
    }

}
