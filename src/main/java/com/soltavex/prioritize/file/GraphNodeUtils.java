/*
 * Static helpers that read boolean flags stored as string attributes on graph nodes, and that
 * rewrite internal file nodes into module-relative paths. normalizeNode skips nodes already
 * flagged as normalized. For the rest, it rewrites internal values to the moduleName/relative/path
 * form and leaves external values as they are. It then stores the result as the node's value and
 * label and sets the normalized flag.
 */
package com.soltavex.prioritize.file;

import com.soltavex.analysis.reachability.graph.Node;
import com.soltavex.analysis.reachability.model.FileElement;
import com.soltavex.prioritize.common.utils.ValidationUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphNodeUtils {

    private static final Logger logger = LoggerFactory.getLogger(GraphNodeUtils.class);
    public static final String EXTENDED = "extended";
    public static final String NORMALIZED = "normalized";
    public static final String LABEL = "label";
    public static final String TRUE = "true";
    public static final String SLASH = "/";
    public static final String BACK_SLASH = "\\";

    public static boolean isExtended(Node node) {
        String extended = node.getAttribute(GraphNodeUtils.EXTENDED);
        return Boolean.parseBoolean(extended);
    }

    public static boolean isNormalized(Node node) {
        String normalized = node.getAttribute(GraphNodeUtils.NORMALIZED);
        return Boolean.parseBoolean(normalized);
    }

    public static boolean isInternal(Node node) {
        String internal = node.getAttribute("internal");
        return Boolean.parseBoolean(internal);
    }

    /**
     * Example, when the value is resolved against the base: srcRoot /work/app with value
     * src/Main.java becomes /work/app/src/Main.java. That relativizes to src/Main.java and,
     * prefixed with the root's last name, gives app/src/Main.java. Backslash separators are turned
     * into slashes.
     */
    public static String normalizeLabel(Path srcRoot, String nodeValue) throws IOException {
        Path basePath = getCanonicalPath(srcRoot);
        Path moduleName = basePath.getFileName();
        Path nodePath = Paths.get(nodeValue);
        Path resolvedPath = getResolvedPath(basePath, nodePath);
        Path relativePath = basePath.relativize(resolvedPath);
        Path normalizedPath = moduleName.resolve(relativePath);
        return normalizedPath.toString().replace(BACK_SLASH, SLASH);
    }

    public static Path getResolvedPath(Path basePath, Path nodePath) throws IOException {
        // Values accepted by ValidationUtils.isValidPath are canonicalized as given; any other
        // value is resolved against the base first. Both sides end up canonical, so relativize
        // compares like with like.
        if (ValidationUtils.isValidPath(nodePath)) {
            return getCanonicalPath(nodePath);
        } else {
            Path resolved = basePath.resolve(nodePath);
            return getCanonicalPath(resolved);
        }
    }

    public static Path getCanonicalPath(Path path) throws IOException {
        return path.toFile().getCanonicalFile().toPath();
    }

    public static void normalizeNode(Path srcRoot, FileElement node) {
        // The normalized flag makes a second call do nothing, so the module name is not prefixed
        // twice.
        if (!GraphNodeUtils.isNormalized(node)) {
            try {
                String normalizedValue = getNormalizedValue(srcRoot, node);
                setNormalizedValue(node, normalizedValue);
            } catch (IOException e) {
                // On I/O failure the node keeps its old value and stays unflagged, so a later call
                // tries again.
                logger.warn("Unable to normalize node value {}", node);
            }
        }
    }

    public static void setNormalizedValue(FileElement node, String normalizedValue) {
        node.setValue(normalizedValue);
        node.setAttribute(LABEL, normalizedValue);
        node.setAttribute(NORMALIZED, TRUE);
    }

    private static String getNormalizedValue(Path srcRoot, FileElement node) throws IOException {
        final String nodeValue = node.getValue();
        return GraphNodeUtils.isInternal(node) ? GraphNodeUtils.normalizeLabel(srcRoot, nodeValue) : nodeValue;
    }

}
