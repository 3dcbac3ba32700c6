/*
 * Models a C# property with its type, static flag and get and set visibility, and lists further
 * Method entries tied to it in additionalMethods.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Property extends CSharpElement {
    @Getter
    @Setter
    public Visibility visibility;

    @Getter
    @Setter
    public RefType type;

    @Getter
    @Setter
    public boolean isStatic;

    @Getter
    @Setter
    public boolean hasVisibleGet;

    @Getter
    @Setter
    public boolean hasVisibleSet;

    @Getter
    @Setter
    public List<Method> additionalMethods;
}
