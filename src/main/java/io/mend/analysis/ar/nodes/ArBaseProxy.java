package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.proxy.ArFileProxy;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.util.StringCanonifier;

import java.io.Serial;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * One ArBaseProxy per ArBaseImpl. ArBaseProxy acts normally as a thin wrapper (only associating nodeId with filepath) so that no large trees get serialized.
 */
@Slf4j
@Data
@EqualsAndHashCode(exclude = "arFileProxy")
public abstract class ArBaseProxy implements ArBase {

    @Serial
    private static final long serialVersionUID = -5930012698747041034L;

    /**
     * Canonical path of the {@link ArFile}. Canonicalized in {@link #ArBaseProxy(String, int)}. Needed in {@link #getArBaseImpl()} and {@link #getArFileOrNull()}. Needed for {@link #equals(Object)}.
     */
    protected final String filePath;

    /**
     * Needed by {@link ArBaseProxy#getArBaseImpl()}. Needed for {@link #equals(Object)}.
     */
    protected final int nodeId;

    /**
     * Cache for {@link #getArFileOrNull()}.
     */
    private ArFileProxy arFileProxy;

    /**
     * Navigates from filepath -> {@link ArFile} -> node id map -> node impl
     *
     * @param absFilePath absolute path to file
     */
    public static ArBaseImpl getArNodeImplOrNull(String absFilePath, int nodeId) {
        // fetch file
        ArFileImpl file;
        try {
            // Any cache failure is logged and treated like a missing file, so this lookup returns
            // null instead of throwing.
            file = ArFileCache.getInstance().get(absFilePath);
        } catch (Exception e) {
            log.warn("Unexpected problem accessing ArFileCache for file '{}'", absFilePath, e);
            return null;
        }

        if (null == file) {
            return null;
        }

        // fetch node impl
        return file.getNodeIdMap().get(nodeId);
    }

    public ArBaseProxy(String absFilePath, int nodeId) {
        // Canonicalizing the path lets proxies for the same file share one string instance.
        this.filePath = StringCanonifier.get(absFilePath);
        this.nodeId = nodeId;
    }

    @Override
    public int getId() {
        return this.nodeId;
    }

    @Override
    public ArBase getArBaseImpl() {
        // fetch file
        ArFileImpl file;
        try {
            // Unlike the static lookup, cache failures here end in IllegalStateException through
            // the null check below.
            file = ArFileCache.getInstance().get(this.filePath);
        } catch (Exception e) {
            log.warn("Unexpected problem accessing ArFileCache for file '{}'", this.filePath, e);
            file = null;
        }

        // exception if file does not exist
        if (file == null) {
            log.error("File '{}' does not exist in cache", this.filePath);
            throw new IllegalStateException("File '" + this.filePath + "' does not exist in cache");
        }

        // exception if node is not in map
        ArBase result;
        // The lookup is repeated on every call; only the file proxy is cached, not the impl.
        if ((result = file.getNodeIdMap().get(this.nodeId)) == null) {
            log.error("File '{}' does not contain nodeId: {}. This class is: {}", this.filePath, nodeId, this.getClass().getSimpleName());
            throw new IllegalStateException("File '" + this.filePath + "' does not contain nodeId: " + this.nodeId + ". This class is: " + this.getClass().getSimpleName());
        }

        return result;
    }

    @Override
    public ArFile getArFileOrNull() {
        // The file proxy is resolved once and reused; it is excluded from equals and hashCode so
        // the cache never changes equality.
        if (null == this.arFileProxy) {
            // The result will *either* be the node implementation *or* an exception will be thrown.
            ArBase arBase;
            try {
                arBase = getArBaseImpl();
            } catch (IllegalStateException e) {
                log.error("Concurrency: Failed to get getArBaseImpl for class: {} (in method getArFileOrNull)", this.getClass().getSimpleName());
                throw e;
            }
            // The impl's file is converted to its proxy so that no full tree is kept on this
            // object.
            this.arFileProxy = (ArFileProxy) ArProxyUtils.implToProxy(arBase.getArFileOrNull());
        }

        return this.arFileProxy;
    }
}
