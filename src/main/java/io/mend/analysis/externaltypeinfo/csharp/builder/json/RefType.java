/*
 * References a type; generic arguments nest as further RefTypes, and declaringType points to the
 * enclosing type.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RefType extends Type {
    @Getter
    @Setter
    public List<RefType> genericArguments;

    @Getter
    @Setter
    public RefType declaringType;
}
