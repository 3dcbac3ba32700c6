/*
 * Models one method parameter: its type reference plus flags for a default value, out passing and
 * a params array.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import lombok.Getter;
import lombok.Setter;

public class MethodParameter extends CSharpElement {
    @Getter
    @Setter
    public RefType type;

    @Getter
    @Setter
    public boolean hasDefault;

    @Getter
    @Setter
    public boolean isOut;

    @Getter
    @Setter
    public boolean isParams;
}
