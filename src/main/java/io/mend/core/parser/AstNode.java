/*
 * Mutable parse-tree node over the half-open text range [startIdx, endIdx), with a replaceable
 * type, a parent link and ordered children. The parser widens a node by moving endIdx while
 * startIdx stays fixed. Traversal walks a subtree with an explicit work stack instead of
 * recursion.
 */
package io.mend.core.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class AstNode<T extends IAstNodeType> implements IParseResult<T> {

    private T type;
    private final int startIdx;
    private int endIdx;
    private AstNode<T> parentOrNull;
    /**
     * getChildren returns a read-only view of this list, so it reflects later adoptChild and
     * removeChild calls.
     */
    private final List<AstNode<T>> children = new LinkedList<>();

    public AstNode(T type, int startIdx, int endIdx) {
        this.type = type;
        this.startIdx = startIdx;
        this.endIdx = endIdx;
    }

    public T getType() {
        return type;
    }

    public void replaceType(T newType) {
        this.type = newType;
    }

    /**
     * 
     * @return the index of the first character included in this node
     */
    public int getStartIdx() {
        return startIdx;
    }

    /**
     * Just an update, used from the parser mechanism
     * 
     * @param idx new end index
     */
    public void setEndIdx(int idx) {
        this.endIdx = idx;
    }

    /**
     * 
     * @return the index of the first character NOT included in this node (this charcter might be part of an AST node, though)
     */
    public int getEndIdx() {
        return endIdx;
    }

    public AstNode<T> getParentOrNull() {
        return parentOrNull;
    }

    public List<AstNode<T>> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void adoptChild(AstNode<T> child) {
        // The child is not removed from an earlier parent's list; adopting the same node twice
        // lists it twice.
        child.parentOrNull = this;
        this.children.add(child);
    }

    public void removeChild(AstNode<T> previouslyAdoptedAstNode) {
        // Removes the first match by identity, since equals is not overridden, and leaves the
        // removed node's parent link unchanged.
        this.children.remove(previouslyAdoptedAstNode);
    }

    @Override
    public String toString() {
        return type + "[" + startIdx + "," + endIdx + ")";
    }

    public static abstract class Traversal<T extends IAstNodeType> {

        public void traverse(AstNode<T> node) {
            ArrayList<Object> work = new ArrayList<>();
            work.add(node);
            while (!work.isEmpty()) {
                Object current = work.remove(work.size() - 1);
                if (current instanceof Runnable) {
                    ((Runnable) current).run();
                } else {
                    @SuppressWarnings("unchecked")
                    AstNode<T> astNode = (AstNode<T>) current;
                    if (preChildren(astNode)) {
                        Runnable post = new Runnable() {
                            @Override
                            public void run() {
                                postChildren(astNode);
                            }
                        };
                        // Pushed below the children, so it runs only after every descendant is
                        // finished; if preChildren returns false, neither the children nor
                        // postChildren are visited.
                        work.add(post);
                        List<AstNode<T>> children = astNode.getChildren();
                        // Reverse push order makes the first child pop first: for R with children
                        // A and B the calls run pre R, pre A, post A, pre B, post B, post R.
                        for (int i = children.size() - 1; i >= 0; i--) {
                            work.add(children.get(i));
                        }
                    }
                }
            }
        }

        public boolean preChildren(AstNode<T> node) {
            return true;
        }

        public void postChildren(AstNode<T> node) {
        }
    }
}
