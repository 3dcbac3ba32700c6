/*
 * Turns internal names into display names. Type names starting with a slash are normalized with
 * FqnUtils and other type names pass through unchanged. A method name for which ArUtils finds a
 * property name is shown as that property name.
 */
package io.mend.analysis.utils;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.intf.IInternalToDisplayNameConversion;
import io.mend.core.util.FqnUtils;

public class InternalToDisplayNameConversion implements IInternalToDisplayNameConversion {

    @Override
    public String convertInternalTypeNameIntoDisplayTypeName(String typeName) {
        return typeName.startsWith("/")
                ? FqnUtils.normalizeToProtocolFqn(typeName)
                : typeName;
    }

    @Override
    public String convertInternalMethodNameIntoDisplayMethodName(String methodName) {
        var propertyName = ArUtils.getPropertyNameOrNull(methodName);
        if (propertyName != null) {
            // is getter or setter
            return propertyName;
        } else {
            return methodName;
        }
    }
}
