// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/** An open completion list: a popup menu of the items at the caret; choosing one inserts it. */
public class LookupImpl implements LookupEx {
	private final Editor editor;
	private final List<LookupElement> items;
	private final String prefix;
	private final JPopupMenu popup = new JPopupMenu();

	public LookupImpl(Editor editor, List<LookupElement> items, String prefix) {
		this.editor = editor;
		this.items = items;
		this.prefix = prefix;
		for (LookupElement item : items) {
			LookupElementPresentation presentation = new LookupElementPresentation();
			item.renderElement(presentation);
			popup.add(presentation.getItemText()).addActionListener(e -> finishLookup('\n', item));
		}
	}

	public List<LookupElement> getItems() {
		return items;
	}

	public void show() {
		JComponent component = editor.getContentComponent();
		if (component.isShowing()) {
			Rectangle at = new Rectangle();
			try {
				at = ((JTextComponent) component).modelToView2D(editor.getCaretModel().getOffset()).getBounds();
			} catch (Exception e) {
				// shown at the top instead
			}
			popup.show(component, at.x, at.y + at.height);
		}
	}

	public void hide() {
		popup.setVisible(false);
	}

	/**
	 * Closes the list and inserts the item in place of the typed prefix, then lets the item finish its insertion; an item
	 * asking for direct insertion does it all itself.
	 */
	public void finishLookup(char completionChar, LookupElement item) {
		LookupManager.getInstance(editor.getProject()).hideActiveLookup();
		int caret = editor.getCaretModel().getOffset();
		int start = caret - prefix.length();
		int tail = caret;
		if (!Boolean.TRUE.equals(item.getUserData(CodeCompletionHandlerBase.DIRECT_INSERTION))) {
			WriteAction.run(() -> editor.getDocument().replaceString(start, caret, item.getLookupString()));
			tail = start + item.getLookupString().length();
			editor.getCaretModel().moveToOffset(tail);
		}
		item.handleInsert(new InsertionContext(PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument()),
				editor, completionChar, start, tail));
	}

	/** Runs a document change that must not close the list. */
	public void performGuardedChange(Runnable change) {
		// This stub just runs the change; the platform also keeps the list open while the document
		// changes.
		change.run();
	}
}
