/*
 * Holds a JavaScript method description for IMethodInfo; @Data generates accessors, equals,
 * hashCode and toString over all six fields, and two getters are written out by hand.
 */
package io.mend.analysis.externaltypeinfo.javascript;

import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.util.DoNotObfuscate;

import java.util.List;
import java.util.Map;

import lombok.Data;

@DoNotObfuscate
@Data
public class JSMethodInfoDto implements IMethodInfo {
    private String name;
    private boolean isStatic;
    private String returnTypeFqn;
    private String genericSignatureOrNull;
    private List<String> typeParamNamesOrNull;
    private Map<Integer, Map<Integer, Integer>> callbackBindings;

    /**
     * Because this getter is declared here, Lombok does not generate it, and it returns the stored
     * map itself.
     */
    @Override
    public Map<Integer, Map<Integer, Integer>> getCallbackBindings() {
        return callbackBindings;
    }

    /**
     * Exposes returnTypeFqn under the interface's OrNull name, and Lombok still also generates
     * getReturnTypeFqn().
     */
    @Override
    public String getReturnTypeFqnOrNull() {
        return returnTypeFqn;
    }
}
