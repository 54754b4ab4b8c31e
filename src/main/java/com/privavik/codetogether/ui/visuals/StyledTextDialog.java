/*
 * Base for dialogs whose whole body is one styled text pane that subclasses fill through
 * createContent. show runs init and sets the title before delegating, so the panel is built when
 * the dialog is first displayed.
 */
package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.ui.dialog.AsyncDialogWrapper;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.UIUtils;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.Nullable;

public abstract class StyledTextDialog extends AsyncDialogWrapper {
	public static final int TEXT_WIDTH = 480;
	
	private String title;
	
	public StyledTextDialog(String title) {
		super(true);
		this.title = title;
	}

	@Override
	public void show() {
		init();
		setTitle(title);
		super.show();	
	}

	@Nullable
	protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JTextPane descriptionText = new JTextPane();
        // Matching the panel background and zeroing the margin make the text read as plain dialog
        // content.
        descriptionText.setBackground(panel.getBackground());
        descriptionText.setMargin(new Insets(0, 0, 0, 0));
        panel.add(descriptionText);
        
        StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
        createContent(builder);
        
        // Applied after createContent, so everything the subclass wrote is in the pane before
        // sizing.
        builder.applyNow();
        
        // Sizing comes last so the preferred size reflects the final text at the fixed TEXT_WIDTH.
        UIUtils.setPreferredSize(descriptionText, TEXT_WIDTH);
        
        return panel;
	}
	
	protected abstract void createContent(StyledTextBuilder builder);
}
