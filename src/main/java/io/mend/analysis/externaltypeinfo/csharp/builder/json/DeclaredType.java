/*
 * Describes one C# type declaration: its kind, visibility, abstract and sealed modifiers, the base
 * type and interfaces it references, and its members, with nestedTypes making the model a tree of
 * DeclaredType nodes.
 */
package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class DeclaredType extends Type {
    @Getter
    @Setter
    public TypeKind kind;

    @Getter
    @Setter
    public Visibility visibility;

    /**
     * Lombok derives isAbstract() and setAbstract(boolean) from this boolean field name, and
     * likewise isSealed() and setSealed(boolean) below.
     */
    @Getter
    @Setter
    public boolean isAbstract;

    @Getter
    @Setter
    public boolean isSealed;

    @Getter
    @Setter
    public RefType baseType;

    @Getter
    @Setter
    public List<RefType> interfaces;

    @Getter
    @Setter
    public List<String> genericParameters;

    @Getter
    @Setter
    public List<Field> fields;

    @Getter
    @Setter
    public List<Method> methods;

    @Getter
    @Setter
    public List<Property> properties;

    @Getter
    @Setter
    public List<Event> events;

    @Getter
    @Setter
    public List<DeclaredType> nestedTypes;
}
