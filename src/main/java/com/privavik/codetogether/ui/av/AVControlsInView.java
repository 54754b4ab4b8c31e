/*
 * Shows the state of an audio/video meeting in a view as a status label above or beside a row of
 * buttons. The fill hooks build the label and the buttons: a join/leave toggle, a headphones
 * indicator and the shared A/V controls. renderStatus and renderUsers turn backend status and user
 * counts into label text and toggle state. checkVisibilityAndWrapping hides the A/V buttons unless
 * the meeting is ON, and places the two panels in one row or two depending on status and width.
 */
package com.privavik.codetogether.ui.av;

import com.privavik.codetogether.av.BrowserAVService.BackendAVStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.UsersStatus;
import com.privavik.codetogether.ui.util.GridBagConstraintsFactory;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

public class AVControlsInView extends AVControls {

    private JLabel activityLabel;
    private AVToggleButton toggle;

    @Override
    protected void fillActivityPanel(JPanel panel) {
        int gap=2;
        activityLabel = new JLabel();
        // The sample text only sizes the label: its minimum size is read and pinned as both
        // minimum and preferred size, so later status texts of other lengths do not change the
        // preferred width.
        activityLabel.setText("ARandomName is presenting...");
        Dimension preferredSize = activityLabel.getMinimumSize();
        activityLabel.setMinimumSize(preferredSize);
        activityLabel.setPreferredSize(preferredSize);
        Insets insets = JBUI.insets(2, 6, 2, 2);
        panel.add(activityLabel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.HORIZONTAL).insets(insets)
                .gridx(0).weightx(1).create());
    }

    @Override
    protected void fillControlsPanel(JPanel panel) {
        int gap=2;
        // Buttons are placed right to left: the toggle takes the last column (6), headphones take
        // 5, and the shared A/V controls take 4.
        createToggle(panel, JBUI.insets(2,0,2,6), 6);  // gridx 6 (last)
        createHeadphones(panel,JBUI.insets(2,6,2,0), 5); // gridx 5
        createAVControls(panel, JBUI.insets(2), 4);  // gridx 4
    }

    @Override
    protected MatteBorder createBorder() {
        return BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border());
    }

    protected void createHeadphones(JPanel panel, Insets insets, int gridx) {
        // The click handler is empty and selection is not painted, so clicking does nothing here;
        // only the icon and tooltip carry meaning.
        headphones = new AVControlButton("headset", "You are not on audio", (isSelected)->{});
        headphones.setFocusPainted(false);
        headphones.setSelectionPainted(false);
        panel.add(headphones, getButtonConstraints(insets, gridx--));
    }

    protected void createToggle(JPanel panel, Insets insets, int gridx) {
        toggle = new AVToggleButton("toggle", "Join audio/video meeting",     // Leave audio/video meeting
            (isSelected)->{
                // When the callback reports the toggle as not selected, the meeting is opened in
                // the browser and the tooltip switches to "leave". Otherwise the browser meeting
                // is ended and the tooltip switches back to "join".
                if (!isSelected) {
                    service.openBrowser();
                    toggle.setToolTipText("Leave audio/video meeting");
                }
                else {
                    service.endBrowser();
                    toggle.setToolTipText("Join audio/video meeting");
                }
            }
        );
        panel.add(toggle, getButtonConstraints(insets, gridx--));
    }

    @Override
    protected void renderStatus(BackendAVStatus status) {
        // Only the pre-meeting states write the label. For ON the current text stays, because
        // renderUsers fills it with the activity text.
        switch (status) {
            case NA:
                activityLabel.setText("No session active");
                break;
            case OFF:
                activityLabel.setText("");
                break;
            case OPENING:
                activityLabel.setText("Opening in browser...");
                break;
            case JOINING:
                activityLabel.setText("Connecting meeting...");
                break;
            default:
                break;
        }
        // The toggle is synced before the inherited rendering runs.
        renderToggle(status);
        super.renderStatus(status);
    }

    @Override
    protected void renderUsers(UsersStatus usersStatus) {
        String activity = usersStatus.activity;
        // A lone participant in a live meeting sees "Waiting for others..." in place of the
        // backend activity. For example, connectedUsers 1 with status ON shows the waiting text,
        // while connectedUsers 2 shows usersStatus.activity. A null activity becomes an empty
        // label.
        if (usersStatus.connectedUsers==1 && service.getGeneralStatus() == BackendAVStatus.ON)
            activity = "Waiting for others...";
        if (activity==null)
            activity = "";
        activityLabel.setText(activity);
        super.renderUsers(usersStatus);
    }

    @Override
    protected void checkVisibilityAndWrapping(BackendAVStatus status) {
        // Audio, video, screenshare and chat appear only while the meeting is ON.
        boolean excludeAVControls = status!=BackendAVStatus.ON;
        audio.setVisible(!excludeAVControls);
        video.setVisible(!excludeAVControls);
        screenshare.setVisible(!excludeAVControls);
        chat.setVisible(!excludeAVControls);
        boolean repaint = false;
        // Any status other than ON forces a single row, since only the toggle and headphones
        // remain. While ON, a single row needs the panel to be at least singleRowMinWidth wide.
        boolean singleRowNow = status!=BackendAVStatus.ON ||
                mainPanel.getSize().width >= singleRowMinWidth;
        if (singleRowMode!=singleRowNow) {
            singleRowMode = singleRowNow;
            repaint = true;
        }
        // The layout is rebuilt only when the row mode flips, or on the first call. For example,
        // shrinking below singleRowMinWidth while ON moves the activity panel to gridy 0 with 6px
        // vertical insets and the controls to gridy 1.
        if (repaint || firstPaint) {
            if (firstPaint)
                firstPaint = false;
            mainPanel.remove(activityPanel);
            mainPanel.remove(controlPanel);
            if (singleRowNow) {
                mainPanel.add(activityPanel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.HORIZONTAL).gridx(0).weightx(1).create());
                mainPanel.add(controlPanel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.EAST).fill(GridBagConstraints.NONE).gridx(1).weightx(1).create());
            } else {
                mainPanel.add(activityPanel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.WEST).fill(GridBagConstraints.HORIZONTAL).insets(new Insets(6,0,6,0)).gridy(0).weightx(1).create());
                mainPanel.add(controlPanel, GridBagConstraintsFactory.fillDefaults().anchor(GridBagConstraints.EAST).fill(GridBagConstraints.NONE).gridy(1).weightx(1).create());
            }
            UIUtils.runInUIAsync(()->{
                mainPanel.repaint();
            });
        }
    }

    /**
     * Intermediate state is set before selection because AVToggleButton.setSelected reads it to
     * pick the connecting icon. Status values not listed leave the toggle unchanged.
     */
    private void renderToggle(BackendAVStatus status) {
        switch (status) {
            case NA:
            case OFF:
                toggle.setIntermediateState(true);
                toggle.setSelected(false);
                toggle.setToolTipText("Join audio/video meeting");
                break;

            case OPENING:
            case JOINING:
                toggle.setIntermediateState(true);
                toggle.setSelected(true);
                toggle.setToolTipText("Leave audio/video meeting");
                break;

            case ON:
                toggle.setIntermediateState(false);
                toggle.setSelected(true);
                toggle.setToolTipText("Leave audio/video meeting");
                break;
        }
    }

}
