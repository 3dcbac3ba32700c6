package io.mend.analysis.intf;

/**
 * Maps internal names to the names shown to users; both defaults return their input unchanged.
 */
public interface IInternalToDisplayNameConversion {

    /**
     * converts an internal type fqn into a type name that is displayed to the user when
     * only a type name (like in the call graph) can be displayed.
     *
     * By default, this does nothing.
     * @param typeName internal type name
     * @return fqn cleaned up
     */
    default String convertInternalTypeNameIntoDisplayTypeName(String typeName) {
        return typeName;
    }

    /**
     * converts an internal method fqn into a method name that is displayed to the user when
     * only a method name (like in the call graph) can be displayed.
     *
     * By default, this does nothing.
     * @param methodName internal method name
     * @return fqn cleaned up
     */
    default String convertInternalMethodNameIntoDisplayMethodName(String methodName) {
        return methodName;
    }
}
