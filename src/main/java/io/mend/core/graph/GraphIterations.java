package io.mend.core.graph;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * This class provides an easy API for various implementations of graph iteration algorithms.
 * Generified because we construct different graphs for different applications.
 * Fluent because we want to be able to construct the different algorithm variations
 * in a concise readable sequence of calls.
 * class-members are not final, meaning the builder isn't immutable and the same builder instance can be used
 * to create algorithm variations for the same graph.
 *
 * @param <T> node type
 */
public class GraphIterations<T> {

    /**
     * Fixed at creation, so clone keeps the same traversal order.
     */
    private final boolean isDfs;
    private final Function<T,Iterable<T>> neighbours;
    private BiConsumer<T,T> onEdge;
    private Consumer<T> onNewNode;
    private Predicate<T> stoppingPredicate;

    /**
     * Zero means no depth limit; only BFS honours it.
     */
    private int bfsSearchLimitOrZero;

    private GraphIterations(boolean isDfs, Function<T,Iterable<T>> neighbours) {
        this.isDfs = isDfs;
        this.neighbours = neighbours;
        onEdge = (t1,t2) -> {};
        onNewNode = t -> {};
        stoppingPredicate = t -> false;
        bfsSearchLimitOrZero = 0;
    }

    public static <T> GraphIterations<T> dfs(Function<T,Iterable<T>> neighbours) {
        return new GraphIterations<>(true, neighbours);
    }

    public static <T> GraphIterations<T> bfs(Function<T,Iterable<T>> neighbours) {
        return new GraphIterations<>(false, neighbours);
    }

    public GraphIterations<T> setOnEdge(BiConsumer<T,T> onEdge) {
        this.onEdge = onEdge;
        return this;
    }

    public GraphIterations<T> setOnNewNode(Consumer<T> onNewNode) {
        this.onNewNode = onNewNode;
        return this;
    }

    /**
     * If we never want to cut the iteration short, keep this at the default - (t -> false)
     * @param stoppingPredicate - successors of a visited node are not explored when this Predicate returns true on it
     */
    public GraphIterations<T> setStoppingPredicate(Predicate<T> stoppingPredicate) {
        this.stoppingPredicate = stoppingPredicate;
        return this;
    }

    /**
     * In order for iterative deepening to work, we need to limit the depth to which we will
     * search. The function onNewNode should contain logic that increases the limit set here whenever limit is reached.
     * There is currently no support for DFS.
     * @param bfsSearchLimitOrZero - default is 0, meaning "do not limit search" which results in normal BFS.
     *                             any other value, when reached while iterating, will stop the exploration.
     */
    public GraphIterations<T> setBfsSearchLimit(int bfsSearchLimitOrZero) {
        this.bfsSearchLimitOrZero = bfsSearchLimitOrZero;
        return this;
    }

    /**
     * Each call builds a new GraphIterator from the current settings, so later setter calls do not
     * affect runs already made.
     */
    public GraphIterator.GraphExploration<T> iterate(T root) {
        return new GraphIterator<>(neighbours, onEdge, onNewNode, stoppingPredicate, bfsSearchLimitOrZero)
                .iterate(root,isDfs);
    }

    public GraphIterator.GraphExploration<T> iterateByPriority(T root, Comparator<T> priorityComparator) {
        return new GraphIterator<>(neighbours, onEdge, onNewNode, stoppingPredicate, bfsSearchLimitOrZero)
                .iterateByPriority(root,priorityComparator);
    }

    @Override
    public GraphIterations<T> clone() {
        GraphIterations<T> c = new GraphIterations<>(isDfs,neighbours);
        c.stoppingPredicate = this.stoppingPredicate;
        c.onNewNode = this.onNewNode;
        c.onEdge = this.onEdge;
        c.bfsSearchLimitOrZero = this.bfsSearchLimitOrZero;
        return c;
    }

    /**
     * Returns the nodes on which the stopping predicate holds, exploring no successors of them; with
     * the default predicate (t -> false) the whole graph is walked and the result is empty.
     */
    public Set<T> find(T root) {
        var c = clone();
        var res = new HashSet<T>();
        // Chained with "and", so the collecting step runs only on nodes where the existing
        // predicate already returns true.
        c.stoppingPredicate = c.stoppingPredicate.and(t -> {
            res.add(t);
            return true;
        });

        c.iterate(root);
        return res;

    }

    /**
     * Find all nodes reachable from the root, in the order they were visited
     * @param root node
     * @return nodes reachable from root node, including the root
     */
    public List<T> findAllNodesStartingFrom(T root) {
        var c = clone();
        var res = new HashSet<T>();
        c.stoppingPredicate = c.stoppingPredicate.and(t -> {
            res.add(t);
            return true;
        });

        return List.copyOf(c.iterate(root).visitedByOrder());

    }
}
