/*
 * A toolbar variant of the controls. On the left are the plugin icon, a headphones indicator and a
 * "Join Audio" link that opens the browser; on the right are the four AV buttons, with no border.
 * Instead of hiding its panel, it records a hidden flag and bumps ActivityTracker, so the toolbar
 * can query isHidden again. While the status is not ON, the AV buttons give way to the join link,
 * and OFF versus OPENING or JOINING decides whether that link is in link mode.
 */
package com.privavik.codetogether.ui.av;

import com.privavik.codetogether.av.BrowserAVService.BackendAVStatus;
import com.privavik.codetogether.ui.util.GridBagConstraintsFactory;
import com.intellij.ide.ActivityTracker;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import icons.CodeTogetherIcons;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import org.wso2.lsp4intellij.utils.ApplicationUtils;

public class AVControlsInToolbar extends AVControls {
    private AVHyperlink joinText;
    private boolean hidden;

    /**
     * Runs after the base constructor, so all three panels already exist.
     */
    public AVControlsInToolbar() {
        setBackground(JBColor.PanelBackground);
    }

    @Override
    protected void fillActivityPanel(JPanel panel) {
        int gap = 2;

        JLabel ctIcon = new JLabel();
        ctIcon.setIcon(CodeTogetherIcons.CodeTogetherIcon);
        panel.add(ctIcon,
            (GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.HORIZONTAL)
                .insets(JBUI.insets(0, 5, 0, 2)).gridx(0).weightx(1).create()));
        // Headphones sit in column 1, between the icon in column 0 and the join link in column 2.
        createHeadphones(panel, JBUI.insets(0, 2), 1);
        joinText = new AVHyperlink("Join Audio", "Joining...", true, () -> this.service.openBrowser());
        panel.add(joinText, (GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST)
            .fill(GridBagConstraints.HORIZONTAL).insets(JBUI.insets(0, 2, 0, 7)).gridx(2).weightx(1).create()));
    }

    @Override
    protected void fillControlsPanel(JPanel panel) {
        int gap = 2;
        Insets insets = JBUI.insets(0, 2);

        // Starting at 4 puts audio in column 1 through chat in column 4; column 0 stays empty.
        this.createAVControls(panel, insets, 4);
    }

    @Override
    protected MatteBorder createBorder() {
        return null;
    }

    /**
     * Leaves the main panel's visibility alone. It only records the flag and asks the toolbar to
     * refresh.
     */
    @Override
    protected void hide(final boolean hideUI) {
        this.hidden = hideUI;
        refreshToolbar();
    }

    protected void refreshToolbar() {
        ApplicationUtils.invokeLater(() -> ActivityTracker.getInstance().inc());
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Any status other than ON hides the four AV buttons and shows the join link. Headphones stay
     * visible either way.
     */
    @Override
    protected void checkVisibilityAndWrapping(BackendAVStatus status) {
        boolean excludeAVControls = status != BackendAVStatus.ON;

        this.audio.setVisible(!excludeAVControls);
        this.video.setVisible(!excludeAVControls);
        this.screenshare.setVisible(!excludeAVControls);
        this.chat.setVisible(!excludeAVControls);

        this.joinText.setVisible(excludeAVControls);
    }

    /**
     * The no-op action and disabled focus painting keep clicks from changing anything. Disabled
     * selection painting leaves the talking state visible only through the icon.
     */
    protected void createHeadphones(JPanel panel, Insets insets, int gridx) {
        headphones = new AVControlButton("headset", "You are not on audio", (isSelected) -> {
        });
        headphones.setFocusPainted(false);
        headphones.setSelectionPainted(false);
        panel.add(headphones,
            GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.EAST).fill(GridBagConstraints.NONE)
                .gridx(gridx).insets(insets).create());
    }

    /**
     * OFF turns the join text into a clickable link, while OPENING and JOINING take it out of link
     * mode. Other statuses leave it unchanged before the base render runs.
     */
    @Override
    protected void renderStatus(BackendAVStatus status) {
        switch (status) {
            case OFF:
                joinText.setLinkMode(true);
                break;
            case OPENING:
            case JOINING:
                joinText.setLinkMode(false);
                break;
            default:
                break;
        }
        super.renderStatus(status);
    }
}
