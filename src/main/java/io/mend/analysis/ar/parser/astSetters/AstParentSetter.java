/*
 * Walks an ArFile tree and sets each node's parent to the node whose child list holds it.
 */
package io.mend.analysis.ar.parser.astSetters;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFile;

public class AstParentSetter extends ArVisitor<Void, Void> {

    public void setAstParentsOfChildrenRecursively(final ArFile root) {
        root.accept(this, null);
    }

    @Override
    public Void visit(final ArNode node, final Void data) {
        // All children get their parent before any is visited, so the recursion descends only
        // after the whole level is linked.
        node.getChildren().forEach(child -> child.setParent(node));
        node.getChildren().forEach(child -> child.accept(this, null));
        return null;
    }
}
