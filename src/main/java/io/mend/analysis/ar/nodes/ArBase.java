package io.mend.analysis.ar.nodes;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.core.Language;

import java.io.Serializable;

/**
 * Nodes order by id, so sorting follows creation order; a proxy and its impl share the id and
 * therefore compare as equal.
 */
public interface ArBase extends Comparable<ArBase>, Serializable {

    /**
     * During each run of parsing, nodes receive ids as running counter. Each node must have a unique id so that we can compare nodes at arbitrary points in time.
     * Also it ensures that an ArBaseProxy will return a valid ArBaseImpl.
     */
    int getId();

    /**
     * {@link ArFile} is the global scope for all {@link ArBase} objects.
     */
    ArFile getArFileOrNull();

    /**
     * Proxy handling is only supported by implementations that override it; the default throws,
     * naming the class and id.
     */
    default void setProxy(ArBaseProxy proxy) {
        throw new UnsupportedOperationException("setProxy is not supported for class: " + this.getClass().getSimpleName() + " nodeId: " + getId());
    }

    default ArBaseProxy getOrCreateProxy() {
        throw new UnsupportedOperationException("getOrCreateProxy is not supported for class: " + this.getClass().getSimpleName() + " nodeId: " + getId());
    }

    default ArBaseProxy createProxy() {
        throw new UnsupportedOperationException("createProxy is not supported for class: " + this.getClass().getSimpleName() + " nodeId: " + getId());
    }

    /**
     * An ArBaseImpl returns itself.
     * <p>
     * An ArBaseProxy returns the ArBaseImpl from the cached ArFile, or throws an IllegalStateException if the ArFile
     * or the node does not exist.
     */
    default ArBase getArBaseImpl() {
        throw new UnsupportedOperationException("Cannot getArImpl: for class" + this.getClass().getSimpleName());
    }

    @Override
    default int compareTo(ArBase other) {
        // Ids are non-negative counters from creation, so this difference only overflows after
        // more than the int range of nodes.
        return getId() - other.getId();
    }

    default Language getLanguage() {
        ArFile found = getArFileOrNull();
        if (null == found) {
            // A node with no file falls back to Java rather than returning null.
            return Language.Java;
        }

        return found.getLanguage();
    }

}
