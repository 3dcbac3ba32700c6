/*
 * Carries external type info for one JavaScript type, keyed by its FQN, with its members,
 * supertypes, inner types and type parameters; Lombok generates accessors, equals and hashCode.
 */
package io.mend.analysis.externaltypeinfo.javascript;

import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.util.DoNotObfuscate;

import java.util.List;

import lombok.Data;

@DoNotObfuscate
@Data
public class JSTypeInfoDto implements ITypeInfo {
    private String fqn;
    private List<JSFieldInfoDto> fields;
    private List<JSMethodInfoDto> methods;
    private List<String> supertypeFqns;
    private List<String> nonStaticInnerTypeNames;
    private List<String> staticInnerTypeNames;
    private List<String> typeParamNamesOrNull;
}
