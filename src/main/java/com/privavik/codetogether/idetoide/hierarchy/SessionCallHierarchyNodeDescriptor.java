/*
 * Describes one node of the call hierarchy tree and renders its label from a language-server call
 * hierarchy item. update sets the icon, overlaying a marker on the base node, and rebuilds the
 * highlighted text from the item's name, additional properties, usage count and detail. It reports
 * a change when the parent update did or when the new text differs from the previous text.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.intellij.icons.AllIcons;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LayeredIcon;

import java.awt.Font;
import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node descriptor for a call hierarchy item
 */
public final class SessionCallHierarchyNodeDescriptor extends HierarchyNodeDescriptor {
	/**
	 * May be null; update then leaves the label text empty and returns false.
	 */
	private final CallHierarchyItem item;
	/**
	 * Number of call sites, shown only when greater than one.
	 */
	private final int usageCount;
	private final Icon icon;

	public SessionCallHierarchyNodeDescriptor(@NotNull Project project, HierarchyNodeDescriptor parentDescriptor, 
			@NotNull PsiElement element, @Nullable CallHierarchyItem item, int usageCount, Icon icon, boolean isBase) {
		super(project, (NodeDescriptor) parentDescriptor, element, isBase);
		this.item = item;
		this.usageCount = usageCount;
		this.icon = icon;
	}

	@Override
	public final boolean update() {
		boolean changes = super.update();

		if( icon != null) {
			// the base node gets a marker on top of its icon
			if (myIsBase)
				setIcon(doGetBaseMarkerIcon(icon));
			else
				setIcon(icon);
		}

		CompositeAppearance oldText = myHighlightedText;
		myHighlightedText = new CompositeAppearance();
		TextAttributes classNameAttributes = null;
		if (myColor != null) {
			// The descriptor's color, when set, styles only the name; the other parts use the
			// package-name style.
			classNameAttributes = new TextAttributes(myColor, null, null, null, Font.PLAIN);
		}
		
		if( item == null)
			return false;
		
		Map<String, String> props = item.getAdditionalProperties();
		if( props == null)
			props = Collections.emptyMap();
		
			String name = item.getName();
			// An enclType property qualifies the name: enclosing type "Foo" and name "bar" render
			// as "Foo.bar".
			final String enclosingType = props.get("enclType");
			if( enclosingType != null)
				name = enclosingType + "." + name;
			CompositeAppearance.DequeEnd ending = myHighlightedText.getEnding();
			ending.addText(name, classNameAttributes);
			if (usageCount > 1) {
				// With a count of 3 the appended text is "  (3 usages)": the message's own leading
				// space plus the one added below.
				final String message = " (" + usageCount + " usages)";
				ending.addText(" " + message, HierarchyNodeDescriptor.getPackageNameAttributes());
			}
			if( props.containsKey("package")) {
				final String packageName = "(" + props.get("package") + ")";
				ending.addText(" " + packageName, HierarchyNodeDescriptor.getPackageNameAttributes());
			}
			// The detail is shown only when the item has no additional properties at all.
			if( props.isEmpty()) {
				if( item.getDetail() != null) {
					ending.addText(" " + item.getDetail(), HierarchyNodeDescriptor.getPackageNameAttributes());
				}
			}

		// The plain name follows the freshly built highlighted text.
		myName = myHighlightedText.getText();

		if (!Comparing.equal(myHighlightedText, oldText))
			changes = true;

		return changes;
	}

	@Nullable
	public CallHierarchyItem getItem() {
		return item;
	}

	private Icon doGetBaseMarkerIcon(@Nullable Icon sourceIcon) {
		LayeredIcon icon = new LayeredIcon(2);
		icon.setIcon(sourceIcon, 0);
		// The marker sits in the second layer, shifted horizontally by minus its own width
		// relative to the source icon.
		icon.setIcon(AllIcons.General.Modified, 1, -AllIcons.General.Modified.getIconWidth(), 0);
		return icon;
	}
}
