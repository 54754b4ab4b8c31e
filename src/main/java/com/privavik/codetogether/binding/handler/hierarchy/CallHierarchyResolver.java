/*
 * Resolver for call hierarchies that turns the requested call direction into the browser's
 * view-type string and keeps the direction for later reads.
 */
package com.privavik.codetogether.binding.handler.hierarchy;

import com.privavik.eclipse.lsp4j.CallHierarchyDirection;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

public class CallHierarchyResolver extends AbstractHierarchyResolver {
    private final CallHierarchyDirection direction;

    public CallHierarchyResolver(PsiElement target, CallHierarchyDirection direction, HierarchyBrowser browser, Document document) {
        super(target, getType(direction), browser, document);
        this.direction = direction;
    }

    public CallHierarchyDirection getDirection() {
        return direction;
    }

    /**
     * CallsTo maps to "Callers of {0}" and CallsFrom to "Callees of {0}". Any other direction
     * leaves the type null, and a null direction throws when switched on.
     */
    private static String getType(CallHierarchyDirection direction) {
        String type = null;
        switch (direction) {
            case CallsTo: {
                type = "Callers of {0}";
                break;
            }
            case CallsFrom: {
                type = "Callees of {0}";
                break;
            }
        }
        return type;
    }
}
