/*
 * Describes a module as its functions and fields, plus IContainerInfo's members.
 */
package io.mend.core.externaltypeinfo;

import java.util.List;

public interface IModuleInfo extends IContainerInfo {
    List<? extends IMethodInfo> getFunctions();

    List<? extends IFieldInfo> getFields();
}
