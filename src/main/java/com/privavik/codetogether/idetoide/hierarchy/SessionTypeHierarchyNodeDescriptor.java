/*
 * Tree node for one language-server type hierarchy item. Each node registers itself with its
 * parent at construction. A parent's cached children therefore grow in creation order, and the
 * tree structure serves them without another query. update() rebuilds the label from the item's
 * name, an optional package property or detail text, and the node colour. It also sets the icon,
 * adding a marker overlay on the base node.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.eclipse.lsp4j.TypeHierarchyItem;
import com.intellij.icons.AllIcons;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LayeredIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SessionTypeHierarchyNodeDescriptor extends HierarchyNodeDescriptor {

    private final List<HierarchyNodeDescriptor> children = new ArrayList<>();
    private final TypeHierarchyItem item;
    private final Icon icon;

    public SessionTypeHierarchyNodeDescriptor(
            @NotNull Project project,
            final HierarchyNodeDescriptor parentDescriptor,
            @NotNull PsiElement element,
            TypeHierarchyItem item,
            Icon icon,
            boolean isBase) {
        super(project, parentDescriptor, element, isBase);
        this.item = item;
        this.icon = icon;
        // Only parents of this class collect children. Other parent types leave the new node
        // unregistered.
        if (parentDescriptor instanceof SessionTypeHierarchyNodeDescriptor) {
            ((SessionTypeHierarchyNodeDescriptor)parentDescriptor).addCachedChild(this);
        }
    }

    @Override
    public final boolean update() {
        boolean changes = super.update();

        // With no icon, whatever icon the superclass update set is kept.
        if (icon != null) {
            if (myIsBase) {
                setIcon(doGetBaseMarkerIcon(icon));
            } else {
                setIcon(icon);
            }
        }

        final CompositeAppearance oldText = myHighlightedText;
        myHighlightedText = new CompositeAppearance();
        final CompositeAppearance.DequeEnd ending = myHighlightedText.getEnding();
        TextAttributes classNameAttributes = null;
        // Without a node colour, the name uses default text attributes.
        if(myColor != null) {
            classNameAttributes = new TextAttributes(myColor, null, null, null, 0);
        }
        ending.addText(item.getName(), classNameAttributes);
        Map<String, String> props = item.getAdditionalProperties();
        // A null property map is treated as empty, so the checks below need no null guard.
        if (props == null) {
            props = Collections.emptyMap();
        }
        // For example, name "Foo" with package "a.b" renders as "Foo (a.b)".
        if (props.containsKey("package")) {
            String packageMessage = "(" + props.get("package") + ")";
            ending.addText(" " + packageMessage, getPackageNameAttributes());
        }

        // Detail is shown only when there are no additional properties at all. A map that is
        // non-empty but has no "package" key shows just the name.
        if (props.isEmpty() && item.getDetail() != null) {
            ending.addText(" " + item.getDetail(), getPackageNameAttributes());
        }

        myName = myHighlightedText.getText();

        // The return value reports a change when either the superclass update or the rebuilt label
        // differs from the previous text.
        if (!Comparing.equal(myHighlightedText, oldText)) {
            changes = true;
        }
        return changes;
    }

    public String getName() {
        return item.getName();
    }

    private Icon doGetBaseMarkerIcon(@Nullable final Icon origIcon) {
        // Two layers: the original icon, with the marker placed over it and shifted horizontally
        // by the negative of the marker's width.
        final LayeredIcon icon = new LayeredIcon(2);
        icon.setIcon(origIcon, 0);
        icon.setIcon(AllIcons.General.Modified, 1, -AllIcons.General.Modified.getIconWidth(), 0);
        return icon;
    }

    private void addCachedChild(HierarchyNodeDescriptor child) {
        children.add(child);
        // The whole list is copied into a new array on every addition, so the cached children
        // always reflect all registered nodes.
        setCachedChildren(children.toArray(new HierarchyNodeDescriptor[0]));
    }
}
