/*
 * Builds a display tree of TestItem nodes that mirrors part of the TestRoot element tree held by
 * the test manager, creating nodes on demand for requested test ids. updateTestTree turns ids into
 * test definitions and hands them to buildTreeStructure, which creates a node for each test,
 * attaches it to a given parent or to ancestors found or created by getParentTreeItem, and then
 * recurses into the element's children. Nodes are cached by test id in treeItemsById and are never
 * removed, so repeated calls reuse existing nodes instead of duplicating them. A node without a
 * parent node goes into roots with "0" as its parent node id.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class TestTreeStructure {

    private final List<TestItem> roots = new ArrayList<>();
    private final Map<String, TestItem> treeItemsById = new HashMap<>();
    private final ClTestManager testManager;

    public TestTreeStructure(ClTestManager testManager) {

        this.testManager = testManager;
    }

    /**
     * Builds the node only when it isn't cached, with just this id included, so the new node gets
     * its ancestors but none of its children; the Optional is empty when the root has no element
     * for the id.
     */
    public Optional<TestItem> getOrCreate(String testId) {
        TestItem tree = getTreeItemById(testId);
        if (tree == null) {
            updateTestTree(new String[] { testId }, true);
            tree = getTreeItemById(testId);
        }
        return Optional.ofNullable(tree);
    }

    public void updateTestTree(String[] testIds, boolean includedOnly) {
        // Ids unknown to the root are dropped from the definitions but stay in the included list,
        // where they match nothing.
        List<Test> tests = Arrays.stream(testIds)
                .map(id -> {
                    TestElement testElement = testManager.getRoot().getTestByID(id);
                    return testElement != null ? testElement.getDefinition() : null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        buildTreeStructure(tests, Arrays.asList(testIds), null, includedOnly);
    }

    public List<TestItem> getRoots() {
        return roots;
    }

    /**
     * When includedOnly is true, only children whose ids are in includedTests are followed; e.g.
     * for ids s and t1, where s has children t1 and t2, nodes are made for s and t1, and the later
     * top-level pass over t1 finds it cached.
     */
    private void buildTreeStructure(List<Test> tests, List<String> includedTests, @Nullable TestItem parent, boolean includedOnly) {
        for (Test test : tests) {
            TestItem treeItem = treeItemsById.get(test.id);
            if (treeItem == null) {
                treeItem = new TestItem();
                treeItem.testElement = testManager.getRoot().getTestByID(test.id);
                // During recursion the given parent is used; at the top level the parent is looked
                // up by the definition's parentId, which may create missing ancestor nodes.
                treeItem.parent = parent != null ? parent : getParentTreeItem(test.parentId);
                if (treeItem.parent != null) {
                    treeItem.nodeId = test.id;
                    treeItem.parentNodeId = treeItem.parent.testElement.getId();
                    treeItem.parent.children.add(treeItem);
                } else {
                    treeItem.nodeId = test.id;
                    treeItem.parentNodeId = "0";
                    roots.add(treeItem);
                }
                treeItemsById.put(treeItem.testElement.getId(), treeItem);
            }
            // Existing nodes are still walked, so children added to the element since the last
            // call get nodes too.
            TestElement testElement = testManager.getRoot().getTestByID(test.id);
            List<Test> children;
            if (includedOnly) {
                children = testElement.getChildren().stream()
                        .map(TestElement::getDefinition)
                        .filter(child -> includedTests.contains(child.id))
                        .collect(Collectors.toList());
            } else {
                children = testElement.getChildren().stream()
                        .map(TestElement::getDefinition)
                        .collect(Collectors.toList());
            }
            if (children.size() > 0) {
              buildTreeStructure(children, includedTests, treeItem, includedOnly);
            }
        }
    }

    /**
     * Recursively creates nodes for the chain of missing ancestors, so the highest one is attached
     * first; it returns null for a null id or for an id with no element, such as the root's id
     * when no test shares it, which makes the topmost found ancestor a root node.
     */
    private TestItem getParentTreeItem(@Nullable String parentId) {
        if (parentId != null) {
            TestItem treeItem = treeItemsById.get(parentId);
            if (treeItem == null) {
                TestElement testElement = testManager.getRoot().getTestByID(parentId);
                if (testElement != null) {
                    treeItem = new TestItem();
                    treeItem.testElement = testElement;
                    treeItem.parent = getParentTreeItem(treeItem.testElement.getParent().getId());
                    if (treeItem.parent != null) {
                        treeItem.nodeId = treeItem.testElement.getId();
                        treeItem.parentNodeId = treeItem.parent.testElement.getId();
                        treeItem.parent.children.add(treeItem);
                    } else {
                        treeItem.nodeId = treeItem.testElement.getId();
                        treeItem.parentNodeId = "0";
                        roots.add(treeItem);
                    }
                    treeItemsById.put(treeItem.testElement.getId(), treeItem);
                }
            }
            return treeItem;
        }
        return null;
    }

    @Nullable
    public TestItem getTreeItemById(String id) {
        return treeItemsById.get(id);
    }

    public static class TestItem {
        public String nodeId;
        public String parentNodeId;
        public TestElement testElement;
        public TestItem parent;
        /**
         * New nodes start as SCHEDULED with no result.
         */
        public TestItemState state = TestItemState.SCHEDULED;
        public TestResult result;
        public final List<TestItem> children = new ArrayList<>();
    }

    public enum TestItemState {
        SCHEDULED,
        STARTED,
        FINISHED
    }

}
