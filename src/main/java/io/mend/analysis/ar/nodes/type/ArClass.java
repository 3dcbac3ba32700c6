/*
 * Exposes a class node's constructors and its superclass expressions, together with a separately
 * stored list of statically resolved superclasses and a flag telling whether that resolution was
 * attempted.
 */
package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.nodes.ArNode;

import java.util.List;
import java.util.Set;

public interface ArClass extends ArType {
    Set<ArMethod> getConstructors();

    boolean wasStaticSuperclassResolutionAttempted();

    void setStaticallyResolvedSuperclasses(List<ArType> staticallyResolvedSuperclasses);

    List<ArType> getStaticallyResolvedSuperclassesOrNull();

    List<ArNode> getSuperClassExpressions();

    void addSuperclassExpression(ArNode superClassExpression);

    @Override
    boolean isAbstract();
}
