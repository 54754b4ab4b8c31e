/*
 * Builds and drives the teams panel: a header label above a stacked area holding a read-only text
 * pane and a scrollable tree of team elements, of which one is shown at a time. The constructor
 * registers listeners for team state, connection status, alerts and Pro detection. Each listener
 * clears provider caches and then, on the UI thread, either reloads the tree and restores
 * expansion or re-runs renderContent. The text pane, tree and provider are created in getContent,
 * not in the constructor, so these UI callbacks rely on getContent having run. renderContent shows
 * the tree when connected or expired, and otherwise a message from TeamMessagesRenderer.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.alerts.AlertsEventBus;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IAuthenticationListener;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.teams.views.TeamProvider;
import com.privavik.codetogether.ui.tree.StyledTreeManager;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.StackLayout;

public class TeamsContent {
    private final TeamContainer teamContainer;
    private TeamMessagesRenderer messagesRenderer;
    private JTextPane styledText;
    private Tree tree;
    private TeamProvider teamProvider;
    /**
     * User objects of rows to expand again after a rebuild. saveExpandedTreeElements fills the
     * list and expandElements consumes it, matching entries through equals via List.contains.
     */
    private List<Object> toExpandElements;
    /**
     * Stays true only until the first save, so the first reload also expands every top-level
     * element.
     */
    private boolean expandTopLevelElements = true;
    private JBScrollPane treeScrollPane;

    public TeamsContent(TeamContainer container) {
        this.teamContainer = container;
        messagesRenderer = new TeamMessagesRenderer(this, teamContainer);
        // Cache clearing runs on the notifying thread, while the tree reload and expansion are
        // queued to the UI thread.
        container.getManager().addTeamStateListener(() -> {
            teamProvider.clearCaches();
            UIUtils.runInUIAsync(() -> {
                reloadTree();
                expandElements();
            });
        });
        container.getManager().addTeamConnectionListener((status) -> {
            teamProvider.clearCaches();
            UIUtils.runInUIAsync(() -> {
                renderContent();
            });
        });
        // The first render is queued to the UI thread instead of running inside the constructor.
        UIUtils.runInUIAsync(() -> {
            renderContent();
        });
        AlertsEventBus.getInstance().addListener(() -> {
            teamProvider.clearCaches();
            UIUtils.runInUIAsync(() -> {
                reloadTree();
                expandElements();
            });
        });
        AuthenticationService.getInstance().addListener(new IAuthenticationListener() {
            // Authentication changes are ignored by this listener; only Pro detection triggers a
            // redraw.
            @Override public void authenticationChanged(boolean authenticated) {
            }

            @Override public void proDetected() {
                UIUtils.runInUIAsync(() -> {
                    renderContent();
                });
            }
        });
    }

    public JComponent getContent() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel top = new JPanel(new GridBagLayout());
        top.setBackground(JBUI.CurrentTheme.Popup.headerBackground(true));
        JLabel toolTip = new JLabel();
        toolTip.setText("CodeTogether Teams");
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(2, 6, 3, 0);
        top.add(toolTip, gbc);
        panel.add(top, BorderLayout.NORTH);
        JPanel content = new JPanel();
        StackLayout stack = new StackLayout();
        content.setLayout(stack);
        styledText = new JTextPane();
        styledText.setCaretPosition( 0 );
        styledText.setEditable(false);
        // The text pane (TOP) and the tree scroll pane (BOTTOM) share the same area in the
        // StackLayout. showTree and showStyledText choose between them by toggling visibility.
        content.add(styledText, StackLayout.TOP);
        // The JBColor is white in light themes and dark gray in dark ones. It is applied only when
        // Darcula is not active, so Darcula keeps its default backgrounds.
        JBColor bg = new JBColor(new Color(255, 255, 255), new Color(40, 40, 40));
        if (!UIUtil.isUnderDarcula()) {
            content.setBackground(bg);
            styledText.setBackground(bg);
        }
        teamProvider = new TeamProvider(teamContainer);
        StyledTreeManager stm = new StyledTreeManager(teamProvider);
        DefaultMutableTreeNode rootElement = teamProvider.getRootElement();
        TreeModel model = new DefaultTreeModel(rootElement);
        tree = new Tree(model);
        // The root is hidden, so expanding it shows its children as the top-level rows.
        tree.expandPath(TreeUtil.getPathFromRoot(rootElement));
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treeScrollPane = new JBScrollPane(
                tree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        treeScrollPane.setBorder(BorderFactory.createEmptyBorder());
        stm.connect(tree);
        // The provider receives the styled tree manager only after the manager is connected to the
        // tree.
        teamProvider.setStyledTreeManager(stm);
        content.add(treeScrollPane, StackLayout.BOTTOM);
        panel.add(content, BorderLayout.CENTER);
        return panel;
    }

    public StyledTextBuilder newStyledTextBuilder() {
        return new StyledTextBuilder(getStyledText());
    }

    private JTextPane getStyledText() {
        return this.styledText;
    }

    public Tree getTree() {
        return tree;
    }

    public TeamProvider getTreeProvider() {
        return teamProvider;
    }

    public void showTree() {
        styledText.setVisible(false);
        treeScrollPane.setVisible(true);
    }

    public void showStyledText() {
        styledText.setVisible(true);
        treeScrollPane.setVisible(false);
    }

    public void reloadTree() {
        // Expansion is recorded before the rebuild, because it is read from the rows currently
        // shown.
        saveExpandedTreeElements();
        teamProvider.clearCaches();
        teamProvider.rebuildTree();
        if (this.tree == null) {
            return;
        }
        DefaultTreeModel defaultModel = (DefaultTreeModel) tree.getModel();
        // reload announces a structure change for the whole model, which collapses the tree.
        // Callers follow reloadTree with expandElements to restore the saved rows.
        defaultModel.reload();
        tree.updateUI();
    }

    public void renderContent() {
        // A disabled manager skips the status switch. Authenticated with status offlineSass gives
        // the offline message; every other combination gives the not-on-team message.
        if (!teamContainer.getManager().isEnabled()) {
            if (AuthenticationService.getInstance().isAuthenticated() &&
                    teamContainer.getManager().getStatus().equals(TeamManager.TeamConnectionStatus.offlineSass)) {
                messagesRenderer.renderOffline();
            } else {
                messagesRenderer.renderNotOnTeam();
            }
            return;
        }
        switch (teamContainer.getManager().getStatus()) {
            case connected:
            case expired: {
                // A null tree means getContent has not built the panel yet, so the current view is
                // left as it is.
                if (this.tree == null) {
                    return;
                }
                reloadTree();
                showTree();
                expandElements();
                break;
            }
            case connecting: {
                messagesRenderer.renderConnectingTeam();
                break;
            }
            case offlineSass:
            case offline: {
                messagesRenderer.renderOffline();
                break;
            }
            case networkIssue: {
                messagesRenderer.renderNetworkIssueTeam();
                break;
            }
            case ssoLoginRequired: {
                renderSSOChallenge();
                break;
            }
        }
    }

    /**
     * Walks the visible rows from the top, and getRowCount is re-read on each pass, so children
     * revealed by an expansion are visited in the same loop. Example: saved [A, B] with B a child
     * of A. Row 0 is A, which is expanded; B appears as row 1 and is expanded; the counter reaches
     * 0 and the loop stops early.
     */
    private void expandElements() {
        if (toExpandElements.isEmpty()) {
            return;
        }
        int toExpand = toExpandElements.size();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object data = node.getUserObject();
            if (toExpandElements.contains(data)) {
                tree.expandRow(row);
                if (--toExpand == 0) {
                    break;
                }
            }
        }
    }

    private void saveExpandedTreeElements() {
        toExpandElements = new ArrayList<>();
        // The first call seeds the list with every top-level element and clears the flag. Later
        // calls keep only the rows the user left expanded.
        if (expandTopLevelElements) {
            expandTopLevelElements = false;
            for (Object child : teamProvider.getElements()) {
                toExpandElements.add(child);
            }
        }
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object data = node.getUserObject();
            // Skipping entries already listed keeps the list free of duplicates, so the counter in
            // expandElements matches the number of distinct entries.
            if (!toExpandElements.contains(data)) {
                if (tree.isExpanded(row)) {
                    toExpandElements.add(data);
                }
            }
        }
    }

    /**
     * The single sign-on message carries no link or action; it stays until another render replaces
     * it.
     */
    private void renderSSOChallenge() {
        StyledTextBuilder styledTextBuilder = newStyledTextBuilder();
        styledTextBuilder.addText(
                "You must first authenticate with your organization's single sign-on service to access the Teams " +
                        "management console.");
        styledTextBuilder.applyNow();
        showStyledText();
    }

}
