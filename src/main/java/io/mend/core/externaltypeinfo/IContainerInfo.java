package io.mend.core.externaltypeinfo;

import java.util.Collection;
import java.util.List;

/**
 * Information about containers, e.g. modules, packages, namespaces - not only Java.
 */
public interface IContainerInfo {

    // -- API --
    abstract public List<String> getPrefixedMemberNames();

    /**
     * Takes a prefixed name as returned by getPrefixedMemberNames, as the parameter name
     * indicates.
     */
    abstract public Collection<?> getMemberInfosByPrefixedMemberName(String prefixedMemberName);

}
