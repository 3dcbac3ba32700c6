package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import lombok.Getter;
import lombok.Setter;

/**
 * Common base of every named element in the C# type description: types, members and parameters.
 */
public abstract class CSharpElement {
    /**
     * Public as well as wrapped by accessors, so both direct access and getName work.
     */
    @Getter
    @Setter
    public String name;
}
