/*
 * Wraps an IDE hierarchy browser so a hierarchy tree for one element can be walked without showing
 * the browser. The constructor writes the requested view type into the browser, then builds the
 * tree structure for that type through reflection. The root descriptor and the children are read
 * from that structure. When reflection fails the structure is null, and the resolver answers with
 * a null root and no children.
 */
package com.privavik.codetogether.binding.handler.hierarchy;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractHierarchyResolver {
    private final HierarchyTreeStructure treeStructure;
    private final Document document;

    public AbstractHierarchyResolver(PsiElement target, String type, HierarchyBrowser browser, Document document) {
        // A failure to set the type is only logged, and the tree structure is still built.
        setViewType(browser, type);
        this.treeStructure = createTreeStructure(browser, target, type);
        this.document = document;
    }

    public HierarchyNodeDescriptor getBaseDescriptor() {
        return treeStructure != null ? treeStructure.getBaseDescriptor() : null;
    }

    public Object[] getChildElements(HierarchyNodeDescriptor descriptor) {
        return treeStructure != null ? treeStructure.getChildElements(descriptor) : new Object[0];
    }

    public Document getDocument() {
        return document;
    }

    @Nullable
    protected HierarchyTreeStructure createTreeStructure(HierarchyBrowser browser, PsiElement psiElement, String type) {
        try {
            // getDeclaredMethod looks only at the browser's runtime class, not its superclasses,
            // so a browser that inherits this method gets a null structure.
            Method method = browser.getClass().getDeclaredMethod("createHierarchyTreeStructure", String.class, PsiElement.class);
            method.setAccessible(true);
            return (HierarchyTreeStructure) method.invoke(browser, type, psiElement);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    private void setViewType(HierarchyBrowser browser, String type) {
        try {
            Field field = HierarchyBrowserBaseEx.class.getDeclaredField("myCurrentViewType");
            field.setAccessible(true);
            field.set(browser, type);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            CodeTogetherCore.log("Could not set a hierarchy type");
        }
    }
}
