/*
 * Defines a self-typed syntax tree node with parent and child links.
 */
package io.mend.core.parser.ast;

import io.mend.core.util.DoNotObfuscate;

import java.util.List;

@DoNotObfuscate
public interface IAstNode<N extends IAstNode<N>> {

    default N getRoot() {
        N ret = (N)this;
        while (null != ret.getParent()) ret = ret.getParent();
        return ret;
    }

    N getParent();

    void setParent(N parent);

    List<N> getChildren();

    void setFileText(String fileText);

}
