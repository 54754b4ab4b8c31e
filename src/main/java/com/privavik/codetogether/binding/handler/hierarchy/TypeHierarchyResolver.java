/*
 * Resolver for type hierarchies that maps the requested direction to one of the session
 * type-hierarchy browser's view-type constants and keeps the direction for later reads.
 */
package com.privavik.codetogether.binding.handler.hierarchy;

import com.privavik.codetogether.idetoide.hierarchy.SessionTypeHierarchyBrowser;
import com.privavik.eclipse.lsp4j.TypeHierarchyDirection;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

public class TypeHierarchyResolver extends AbstractHierarchyResolver {
    private final TypeHierarchyDirection direction;

    public TypeHierarchyResolver(PsiElement target, TypeHierarchyDirection direction, HierarchyBrowser browser, Document document) {
        super(target, getType(direction), browser, document);
        this.direction = direction;
    }

    public TypeHierarchyDirection getDirection() {
        return direction;
    }

    /**
     * Parents selects the supertypes view, Children the subtypes view and Both the full type view.
     * Any other direction yields null, and a null direction throws when switched on.
     */
    private static String getType(TypeHierarchyDirection direction) {
        String type = null;
        switch (direction) {
            case Parents: {
                type = SessionTypeHierarchyBrowser.SUPERTYPES_HIERARCHY_TYPE;
                break;
            }
            case Children: {
                type = SessionTypeHierarchyBrowser.SUBTYPES_HIERARCHY_TYPE;
                break;
            }
            case Both: {
                type = SessionTypeHierarchyBrowser.TYPE_HIERARCHY_TYPE;
                break;
            }
        }
        return type;
    }
}
