package io.mend.core.parser.ast;

import io.mend.core.util.StringCanonifier;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Class holding an implementation of the traversal of an AST of type N without using recursion.
 * @param <N> - type of node in the AST
 */
public abstract class AbstractAstTraversal<N extends AstNode<N>> {

    //-----------------------------------------------------------------------------------------------------------------
    protected AbstractAstTraversal() {}
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public void traverse(final N baseNode) {

        // start runs before anything is pushed, and finish runs only after the stack is empty, so
        // both hooks run exactly once per traversal, even when the base node is rejected by
        // accept.
        start();

        // holds both nodes still to be visited and the pending post-children callbacks
        final ArrayList<Object> workStack = new ArrayList<Object>();

        // A null base node is pushed as is and reaches accept and preChildren unchecked.
        workStack.add(baseNode);

        // An explicit stack replaces recursion, so tree depth is bounded by heap size rather than
        // by the thread's call stack.
        while (!workStack.isEmpty()) {
            // take the last one
            Object current = workStack.remove(workStack.size() - 1);

            // Only the callbacks this method pushes are Runnable; a node type that also implements
            // Runnable would be run here instead of visited.
            if (current instanceof Runnable) {
                ((Runnable)current).run();
                continue;
            }

            N astNode = (N)current;

            // A node rejected by accept gets neither preChildren nor postChildren, and its whole
            // subtree is skipped; when preChildren returns false, postChildren is skipped too.
            if (accept(astNode) && preChildren(astNode)) {

                // Pushed before the children so that it pops after all of them, which makes
                // postChildren fire once the whole subtree is done.
                workStack.add(new Runnable() {
                    @Override
                    public void run() {
                        postChildren(astNode);
                    }
                });

                List<N> children = astNode.getChildren();
                if (null != children) {
                    // Children are pushed in reverse so that the first child is on top of the
                    // stack and is visited first. For children [a, b, c], the stack receives c, b,
                    // a, and a pops next.
                    for (int i = children.size() - 1; i >= 0; --i) {
                        workStack.add(children.get(i));
                    }
                }
            }
        }
        finish();

    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function to be overwritten to handle the start of the operation
     */
    protected void start() {
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function to be overwritten to handle the pre children part of the traversal of the node
     * @param node
     * @return true if children should be processed
     */
    protected boolean preChildren(final N node) {
        return true;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function to be overwritten to handle the post children part of the traversal of the node
     * @param node
     */
    protected void postChildren(final N node) {
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function to be overwritten to handle the finish of the operation
     */
    protected void finish() {
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function to be overwritten to handle only certain nodes
     * @param node
     * @return true if the node should be processed
     */
    protected boolean accept(final N node) {
        return true;
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function helping with pre-populating a map with callback functions, using the prefixes "pre" and "post"
     * @param subClass             - sub class of the traversal class
     * @param typeOfN              - used to narrow down the type of the functions
     * @param typeToPre            - map to enter the pre child callback functions
     * @param typeToPost           - map to enter the post child callback functions
     */
    protected void fillInTraversalFunctions(final Class<? extends AbstractAstTraversal<N>> subClass,
                                            final Class<N> typeOfN,
                                            final Map<String, Predicate<N>> typeToPre,
                                            final Map<String, Consumer<N>> typeToPost) {
        // Delegates with the default prefixes, so preFoo(N) returning boolean registers under the
        // key for "Foo", and postFoo(N) returning void does the same.
        fillInTraversalFunctions(subClass, typeOfN, "pre", typeToPre, "post", typeToPost);
    }
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * function helping with pre-populating a map with callback functions
     * @param subClass             - sub class of the traversal class
     * @param typeOfN              - used to narrow down the type of the functions
     * @param prePrefix            - prefix of the pre child callbacks
     * @param typeToPre            - map to enter the pre child callback functions
     * @param postPrefix           - prefix of the post child callbacks
     * @param typeToPost           - map to enter the post child callback functions
     */
    protected void fillInTraversalFunctions(final Class<? extends AbstractAstTraversal<N>> subClass,
                                            final Class<N> typeOfN,
                                            final String prePrefix,
                                            final Map<String, Predicate<N>> typeToPre,
                                            final String postPrefix,
                                            final Map<String, Consumer<N>> typeToPost) {

        // The lengths are taken up front for the substring calls below. An empty prefix matches
        // every method name and keeps the whole name as the key.
        final int prePrefixLength = prePrefix.length();
        final int postPrefixLength = postPrefix.length();

        // getMethods lists public methods only, inherited ones included, so callbacks must be
        // public to be found.
        for (final Method m: subClass.getMethods()) {

            // Static methods are skipped because every callback below is invoked on this instance.
            if (0 != (Modifier.STATIC & m.getModifiers())) {
                continue;
            }

            final Parameter [] params = m.getParameters();
            // The parameter type must equal typeOfN exactly; a method taking a subtype or a
            // supertype of N is not picked up.
            if (params.length != 1 || params[0].getType() != typeOfN) {
                continue;
            }

            String methodName = m.getName();

            // Only the primitive boolean return type qualifies; a method returning Boolean is
            // ignored. A later method with the same canonical key replaces the earlier entry in
            // the map.
            if (methodName.startsWith(prePrefix) && m.getReturnType() == Boolean.TYPE) {
                typeToPre.put(StringCanonifier.get(methodName.substring(prePrefixLength)),
                        (node) -> {
                            try {
                                // Reflective failures are rethrown unchecked so the lambda fits
                                // Predicate. An exception thrown inside the callback arrives
                                // wrapped in InvocationTargetException, which is not a
                                // RuntimeException and so gets wrapped again.
                                return (Boolean) m.invoke(this, node);
                            } catch (final Exception ex) {
                                throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
                            }
                        });
            } else {
                // The else branch means a method that matches the pre prefix but not its return
                // type can still register here as a post callback if it also matches the post
                // prefix.
                if (methodName.startsWith(postPrefix) && m.getReturnType() == Void.TYPE) {
                    typeToPost.put(StringCanonifier.get(methodName.substring(postPrefixLength)),
                            (node) -> {
                                try {
                                    m.invoke(this, node);
                                } catch (final Exception ex) {
                                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                                }
                            });
                }
            }
        }

    }
    //-----------------------------------------------------------------------------------------------------------------
}
