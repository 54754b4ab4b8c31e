/*
 * Tells the user that the session invite URL is on the clipboard and that participants can join
 * from a browser or a supported IDE. StyledTextDialog supplies the titled frame. createContent
 * fills the body with two styled text blocks separated by a paragraph break. createButtonsPanel
 * narrows the button row to a single button.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.StyledTextDialog;
import com.intellij.CommonBundle;
import com.intellij.ui.components.panels.NonOpaquePanel;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class URLCopiedDialog extends StyledTextDialog {

    public URLCopiedDialog() {
        super("Invite URL Copied");
    }

    @Override
    protected void createContent(StyledTextBuilder builder) {
        builder.addText(
            "The session URL has been copied to the clipboard and can be shared with your peers.");
        builder.addParagraphBreak();
        builder.addText(
            "Participants can join from a browser or inside VS Code, IntelliJ or Eclipse with the CodeTogether plug-in.");
    }

    @Override
    @NotNull
    protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
        JPanel buttonsPanel = new NonOpaquePanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));

        // Only the first button whose label equals the platform's OK text is added, and any others
        // passed in are dropped; if none matches, the returned panel has no buttons.
        for (JButton button : buttons) {
            if (button.getText().equals(CommonBundle.getOkButtonText())) {
                buttonsPanel.add(button);
                break;
            }
        }
        return buttonsPanel;
    }

}
