/*
 * Shared base that adds a namespace to both DeclaredType and RefType.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import lombok.Getter;
import lombok.Setter;

public abstract class Type extends CSharpElement {
    @Getter
    @Setter
    public String namespace;
}
