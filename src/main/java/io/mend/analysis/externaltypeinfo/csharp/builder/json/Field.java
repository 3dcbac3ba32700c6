/*
 * Models a C# field by its visibility, referenced type and static flag.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import lombok.Getter;
import lombok.Setter;

public class Field extends CSharpElement {
    @Getter
    @Setter
    public Visibility visibility;

    @Getter
    @Setter
    public RefType type;

    @Getter
    @Setter
    public boolean isStatic;
}
