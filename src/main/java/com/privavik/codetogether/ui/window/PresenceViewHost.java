/*
 * Builds the collaboration tool-window panel and keeps its contents current. The panel stacks a
 * styled text pane, a tree in a scroll pane, and audio/video controls. The constructor registers
 * this host with the authentication service, the settings service and the project's team manager,
 * and dispose removes each of them. Every callback posts a renderer refresh to the UI thread.
 * Refreshes do nothing until getContent has created the renderer, and the renderer switches
 * between text and tree through showStyledText and showTree.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IAuthenticationListener;
import com.privavik.codetogether.ui.av.AVControls;
import com.privavik.codetogether.ui.av.AVControlsInView;
import com.privavik.codetogether.ui.settings.ISettingsListener;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.tree.StyledTreeManager;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.project.Project;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PresenceViewHost implements IAuthenticationListener {
    public final static String ID = "CodeTogether";

    protected final Project project;
    private final ISettingsListener settingsListener;
    private final TeamManager.TeamConnectionListener teamConnectionListener;

    private JTextPane styledText;
    private AbstractPresenceViewRenderer presenceViewRenderer;
    private Tree tree;
    private PresenceViewProvider treeProvider;
    private JPanel panel;
    private JBScrollPane treeScrollPane;
    private AVControls avControls;

     /**
      * Each listener registered here must be removed again in dispose, or the services keep a
      * reference to this host after the view is gone.
      */
     public PresenceViewHost(Project project) {
        this.project = project;

        AuthenticationService.getInstance().addListener(this);
        settingsListener = pref -> {
            // Only these three preference keys cause a refresh; changes to any other key are
            // ignored.
            if (pref.equals("codetogether.backend.url") || pref.equals("codetogether.trust.all.ssl") || "username".equals(pref)) {
                // The renderer is created in getContent, so settings changes that arrive before
                // the panel is built are dropped rather than queued.
                if (presenceViewRenderer != null) {
                    UIUtils.runInUIAsync(() -> {
                        presenceViewRenderer.refreshContents();
                    });
                }
            }
        };

        // Every team connection event triggers a full refresh, whatever value it carries.
        teamConnectionListener = s -> {
            if (presenceViewRenderer != null) {
                UIUtils.runInUIAsync(() -> presenceViewRenderer.refreshContents());
            }
        };
        TeamContainerManager.getInstance().getFor(project).getManager().addTeamConnectionListener(teamConnectionListener);

        SettingsService.getInstance().addSettingsListener(settingsListener);
    }

    /**
     * Each call builds a new component tree and replaces all view fields, including the renderer
     * that the listeners use.
     */
    public JComponent getContent() {
         panel = new JPanel();
         BorderLayout borderLayout = new BorderLayout();
         panel.setLayout(borderLayout);

         styledText = new JTextPane();
         styledText.setCaretPosition(0);
         panel.add(styledText, BorderLayout.NORTH);

         treeProvider = new PresenceViewProvider();
         StyledTreeManager manager = new StyledTreeManager(treeProvider);
         DefaultMutableTreeNode rootElement = treeProvider.getRootElement();
         TreeModel treeModel = new DefaultTreeModel(rootElement);
         tree = new Tree(treeModel);
         // The root is expanded even though it is hidden below, so its children appear as the
         // top-level rows.
         tree.expandPath(TreeUtil.getPathFromRoot(rootElement));
         tree.setRootVisible(false);
         tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

         treeScrollPane = new JBScrollPane(tree, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         treeScrollPane.setBorder(BorderFactory.createEmptyBorder());

         // The manager is attached to the tree before the provider receives it, so the provider's
         // later updates reach a tree that is already connected.
         manager.connect(tree);
         treeProvider.setStyledTreeManager(manager);

         panel.add(treeScrollPane, BorderLayout.CENTER);

         // The renderer gets the text pane and this host, which lets it fill the text or switch
         // the view through showTree and showStyledText.
         presenceViewRenderer = new PresenceViewHostRenderer(styledText, project, this);

         // The first fill happens here, now that the renderer exists; later fills come from the
         // listeners.
         createContents();

         avControls = new AVControlsInView();
         avControls.connect(project);

         panel.add(avControls.getContent(), BorderLayout.SOUTH);

         // The panel and the text pane take the scroll pane's background, so the three middle
         // areas look like one surface.
         panel.setBackground(treeScrollPane.getBackground());
         styledText.setBackground(treeScrollPane.getBackground());
         avControls.setBackground(JBColor.PanelBackground);

         return panel;
    }

    /**
     * Returns without doing anything when called before getContent.
     */
    private void createContents() {
         if (presenceViewRenderer != null) {
             presenceViewRenderer.refreshContents();
         }
    }

    @Override
    public void authenticationChanged(boolean authenticated) {
        UIUtils.runInUIAsync(() -> createContents());
    }

    @Override
    public void proDetected() {
        UIUtils.runInUIAsync(this::createContents);
    }

    /**
     * Unregisters from the settings, team and authentication services and disposes the renderer
     * and A/V controls, which exist only if getContent ran.
     */
    public void dispose() {
         if (settingsListener != null) {
             SettingsService.getInstance().removeSettingsListener(settingsListener);
         }

         TeamContainerManager.getInstance().getFor(project).getManager().removeTeamConnectionListener(teamConnectionListener);

         if (presenceViewRenderer != null) {
             presenceViewRenderer.dispose();
         }

         if (avControls != null) {
             avControls.dispose();
         }

         AuthenticationService.getInstance().removeListener(this);
    }

    public Tree getTree() {
        return tree;
    }

    public PresenceViewProvider getTreeProvider() {
        return treeProvider;
    }

    /**
     * Exactly one of the tree and the styled text is visible after this call or showStyledText.
     */
    public void showTree() {
         treeScrollPane.setVisible(true);
         styledText.setVisible(false);
    }

    public void showStyledText() {
         treeScrollPane.setVisible(false);
         styledText.setVisible(true);
    }

    public void reloadTree() {
         // Skipped when the tree has not been built or is not currently displayable.
         if (tree == null || !tree.isDisplayable()) {
             return;
         }

         DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
         // reload signals a structure change from the root, so every node is re-read from the
         // provider; updateUI then refreshes the tree's look.
         model.reload();
         tree.updateUI();
    }
}
