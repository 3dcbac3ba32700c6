/*
 * Holds a JavaScript field's name, static flag, type name and optional generic signature, with
 * Lombok @Data supplying the IFieldInfo accessors.
 */
package io.mend.analysis.externaltypeinfo.javascript;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.util.DoNotObfuscate;

import lombok.Data;

@DoNotObfuscate
@Data
public class JSFieldInfoDto implements IFieldInfo {
    private String name;
    /**
     * Lombok names this boolean's accessors isStatic() and setStatic(boolean).
     */
    private boolean isStatic;
    private String typeFqn;
    private String genericSignatureOrNull;
}
