/*
 * Models a C# event: its visibility, handler type, static flag, which of its add, remove and
 * invoke accessors are visible, and any further Method entries tied to it.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Event extends CSharpElement {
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
    public boolean hasVisibleAdd;

    @Getter
    @Setter
    public boolean hasVisibleRemove;

    @Getter
    @Setter
    public boolean hasVisibleInvoke;

    @Getter
    @Setter
    public List<Method> additionalMethods;
}
