/*
 * Models a C# method signature, with flags that mark constructors, extension methods and
 * operators, generic parameter names kept as plain strings, a return type reference and the
 * parameters in a list.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Method extends CSharpElement {
    @Getter
    @Setter
    public Visibility visibility;

    @Getter
    @Setter
    public boolean isStatic;

    @Getter
    @Setter
    public boolean isConstructor;

    @Getter
    @Setter
    public boolean isExtensionMethod;

    @Getter
    @Setter
    public boolean isOperator;

    @Getter
    @Setter
    public List<String> genericParameters;

    @Getter
    @Setter
    public RefType returnType;

    @Getter
    @Setter
    public List<MethodParameter> parameters;
}
