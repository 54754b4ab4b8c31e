/*
 * Gives run configurations of this kind a read-only editor that shows only a fixed notice. Reset
 * and apply do nothing, so the dialog never reads or changes the configuration.
 */
package com.privavik.codetogether.idetoide.launch;

import com.intellij.openapi.options.SettingsEditor;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

public class ClRunSettingsEditor extends SettingsEditor<ClRunConfiguration> {

	private final JPanel myPanel;

	public ClRunSettingsEditor() {
		myPanel = new JPanel();
		// The 50-pixel empty bottom border places the label above the bottom edge.
		myPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		myPanel.add(new JLabel("This configuration cannot be edited.", SwingConstants.CENTER));
	}

	@Override
	protected void resetEditorFrom(@NotNull ClRunConfiguration runConfiguration) {
	}

	@Override
	protected void applyEditorTo(@NotNull ClRunConfiguration runConfiguration) {
	}

	@NotNull
	@Override
	protected JComponent createEditor() {
		return myPanel;
	}
}
