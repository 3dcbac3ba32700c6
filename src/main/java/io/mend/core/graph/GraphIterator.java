/*
 * Walks a graph from one root using a neighbour function, as DFS, plain BFS, depth-limited BFS, or
 * priority order. Each node enters the worklist at most once. When visited it is recorded in order
 * and onNewNode fires; unless the stopping predicate holds, its successors are enumerated and
 * onNewEdge fires for every edge, even to nodes already seen. The result holds each node's first
 * discoverer, the leaves (nodes that pushed no new successor) and the visit order. iterate stores
 * isDfs on the instance, which poll reads.
 */
package io.mend.core.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class GraphIterator<T> {

    /**
     * Not final because iterate sets it on every call and poll depends on it. iterateByPriority
     * leaves it untouched.
     */
    private boolean isDfs;
    private final Function<T,Iterable<T>> neighbours;
    private final BiConsumer<T,T> onNewEdge;
    private final Consumer<T> onNewNode;

    private final Predicate<T> stoppingPredicate;
    private final int bfsSearchLimitOrZero;

    GraphIterator(Function<T,Iterable<T>> neighbours, BiConsumer<T,T> onNewEdge, Consumer<T> onNewNode,
                  Predicate<T> stoppingPredicate, int bfsSearchLimitOrZero) {
        this.neighbours = neighbours;
        this.onNewEdge = onNewEdge;
        this.onNewNode = onNewNode;
        this.stoppingPredicate = stoppingPredicate;
        this.bfsSearchLimitOrZero = bfsSearchLimitOrZero;
    }

    public record GraphExploration<T>(
            Map<T,T> parentTree,
            Set<T> leaves, // leaves of the graph induced by root
            List<T> visitedByOrder) {
    }

    public GraphExploration<T> iterate(T root, boolean isDfs) {
        this.isDfs = isDfs;
        // The limit applies only to BFS with a nonzero value, so DFS ignores bfsSearchLimitOrZero.
        boolean iterateBfsWithLimit = !isDfs && 0 != bfsSearchLimitOrZero;

        Map<T,T> parentTree = new HashMap<>(); // a node has at most 1 parent
        Set<T> leaves = new HashSet<>();

        int limit = bfsSearchLimitOrZero;

        // node is visited if it was ever pushed into worklist (cannot repeat visits)
        List<T> visitedByOrder = new ArrayList<>();

        Deque<T> worklist = new LinkedList<>();
        worklist.add(root);
        // A null entry marks the end of a BFS level, which means null cannot serve as a node while
        // a limit is set.
        if (iterateBfsWithLimit) {
            worklist.add(null);
        }
        Set<T> wereInWorklist = new HashSet<>();
        wereInWorklist.add(root);

        while (!worklist.isEmpty()) {
            T cur = poll(worklist);

            if (iterateBfsWithLimit && (null == cur)) {
                // pushed marker in BFS mode with limit
                if ((--limit < 0) || worklist.isEmpty()) {
                    break;
                } else {
                    worklist.add(null);
                }
            } else {
                boolean pushedSuccessor = false;

                visitedByOrder.add(cur);
                onNewNode.accept(cur);

                if (!stoppingPredicate.test(cur)) {
                    for (T successor : neighbours.apply(cur)) {
                        onNewEdge.accept(cur, successor);

                        // Nodes are marked when pushed, not when visited. So parentTree keeps the
                        // first discoverer, and an edge to a node already seen still reaches
                        // onNewEdge but changes nothing else.
                        if (!wereInWorklist.contains(successor)) {
                            parentTree.put(successor, cur);
                            worklist.add(successor);
                            wereInWorklist.add(successor);
                            pushedSuccessor = true;
                        }
                    }
                }

                // A stopped node, or one whose neighbours were all seen earlier, counts as a leaf
                // even if it has edges.
                if (!pushedSuccessor) {
                    leaves.add(cur);
                }

            }
        }

        return new GraphExploration<T>(parentTree, leaves, visitedByOrder);
    }

    public GraphExploration<T> iterateByPriority(T root, Comparator<T> priorityComparator) {
        // if priority is AS high as possible- we push deeper and deeper, thus iterate with dfs
        // if priority is AS low as possible - we queue first then continue deeper one level at a time, thus iterate with bfs

        Map<T,T> parentTree = new HashMap<>(); // a node has at most 1 parent
        Set<T> leaves = new HashSet<>();

        List<T> visitedByOrder = new ArrayList<>();

        PriorityQueue<T> worklist = new PriorityQueue<>(priorityComparator);
        worklist.add(root);
        Set<T> wereInWorklist = new HashSet<>();
        wereInWorklist.add(root);

        while (!worklist.isEmpty()) {
            // PriorityQueue.poll takes the least element by the comparator, and ties come out in
            // no fixed order. Neither isDfs nor the BFS limit applies here.
            T cur = worklist.poll();

            {
                boolean pushedSuccessor = false;

                visitedByOrder.add(cur);
                onNewNode.accept(cur);

                if (!stoppingPredicate.test(cur)) {
                    for (T successor : neighbours.apply(cur)) {
                        onNewEdge.accept(cur, successor);

                        if (!wereInWorklist.contains(successor)) {
                            parentTree.put(successor, cur);
                            worklist.add(successor);
                            wereInWorklist.add(successor);
                            pushedSuccessor = true;
                        }
                    }
                }

                if (!pushedSuccessor) {
                    leaves.add(cur);
                }

            }
        }

        return new GraphExploration<T>(parentTree, leaves, visitedByOrder);
    }

    private T poll(Deque<T> worklist) {
        // The deque acts as a stack for DFS and as a queue for BFS. In DFS, the last successor
        // pushed is explored first.
        return isDfs ? worklist.pollLast() : worklist.pollFirst();
    }

}
