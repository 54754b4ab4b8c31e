/*
 * Runs a depth-first search over a TestTreeGraph from a source test, recording every test it
 * reaches and the vertex through which each was first reached. hasPathTo checks the reached set,
 * pathTo walks the recorded links back to the source, and getParent takes the next-to-last entry
 * of that path. The search runs once, in the constructor.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.apis.structs.Test;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class TreeGraphSearch {
    private final boolean[] marked;
    /**
     * For each reached vertex other than the source, this holds the vertex it was discovered from.
     * Entries for unreached vertices stay 0.
     */
    private final int[] edgeTo;

    private final Set<Test> tests = new HashSet();
    public final TestsMonitor.TestTreeGraph graph;
    private final Test source;

    public TreeGraphSearch(TestsMonitor.TestTreeGraph graph, Test sourceTest) {
        this.graph = graph;
        this.source = sourceTest;
        this.marked = new boolean[graph.getVertices()];
        this.edgeTo = new int[graph.getVertices()];
        this.dfs(graph, graph.getIndexForTest(sourceTest));
    }

    /**
     * Recursion depth follows the tree depth. marked stops revisits if the parent links form a
     * cycle.
     */
    private void dfs(TestsMonitor.TestTreeGraph graph, int vertex) {
        this.marked[vertex] = true;
        this.tests.add(graph.getTestForIndex(vertex));
        Iterator<Integer> neighbours = graph.adj(vertex).iterator();

        while (neighbours.hasNext()) {
            int w = neighbours.next().intValue();
            if (!this.marked[w]) {
                this.edgeTo[w] = vertex;
                this.dfs(graph, w);
            }
        }

    }

    /**
     * Decided by Test equality against the set filled during the search.
     */
    public boolean hasPathTo(Test test) {
        return this.tests.contains(test);
    }

    public Test getSource() {
        return this.source;
    }

    public Set<Test> getTests() {
        return this.tests;
    }

    /**
     * With r→a→b and source r, pathTo(b) walks indexes 2→1→0 and returns [r, a, b]. An unreached
     * test gives an empty list.
     */
    public LinkedList<Test> pathTo(Test test) {
        LinkedList<Test> path = new LinkedList();
        if (!this.hasPathTo(test)) {
            return path;
        } else {
            Integer index = this.graph.getIndexForTest(test);
            Integer sourceIndex = this.graph.getIndexForTest(this.source);
            if (index == null) {
                return path;
            } else {
                int x;
                for (x = index.intValue(); x != sourceIndex.intValue(); x = this.edgeTo[x]) {
                    path.addFirst(this.graph.getTestForIndex(x));
                }

                path.addFirst(this.source);
                return path;
            }
        }
    }

    /**
     * The parent is the next-to-last entry of the path: [r, a, b] gives a. The source, whose path
     * has one entry, and unreached tests both give null.
     */
    public Test getParent(Test test) {
        LinkedList<Test> treePath = this.pathTo(test);
        if (!treePath.isEmpty() && treePath.size() != 1) {
            Iterator<Test> descendingIterator = treePath.descendingIterator();
            descendingIterator.next();
            return descendingIterator.next();
        } else {
            return null;
        }
    }
}
