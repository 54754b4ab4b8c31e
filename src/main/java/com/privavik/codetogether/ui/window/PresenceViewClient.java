/*
 * Shows a guest's view of one `ClSession`: a styled-text pane on top, the presence tree in the
 * middle and audio/video controls at the bottom. The constructor links itself to the session, the
 * session manager's client listeners and the authentication service. It also registers `dispose`
 * to run when the session is disposed. `getContent` builds the Swing components and the
 * `PresenceViewClientRenderer`, which fills them. Session state changes and authentication events
 * reach the renderer on the UI thread, and each is skipped while the renderer is still missing or
 * already disposed.
 */
package com.privavik.codetogether.ui.window;

import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IAuthenticationListener;
import com.privavik.codetogether.ui.av.AVControls;
import com.privavik.codetogether.ui.av.AVControlsInView;
import com.privavik.codetogether.ui.tree.StyledTreeManager;
import com.privavik.codetogether.ui.util.FirstSessionTracker;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

@SuppressWarnings("restriction")
public class PresenceViewClient implements IClIDEClientListener, IAuthenticationListener {
	public static final String ID = "CodeTogether"; //$NON-NLS-1$

	protected final Project project;
	private final ClSession session;

	private Tree tree;
	private PresenceViewProvider treeProvider;

	private static int lastHovered = -1;

	private AbstractPresenceViewRenderer presenceViewRenderer;

	private JTextPane styledText;
	private JPanel panel;
	private JBScrollPane treeScrollPane;

	private AVControls avControls;

	public PresenceViewClient(Project project, ClSession session) {
		this.project = project;
		this.session = session;

		session.setPresenceViewClient(this);

		ClSessionManager.getInstance().addClientListener(session.uuid, this);
		AuthenticationService.getInstance().addListener(this);

		FirstSessionTracker.sessionJoined();

		// Ties this view's cleanup to the session's lifetime, so the listeners added above are
		// removed when the session goes away.
		Disposer.register(session, () -> dispose());
	}

	/**
	 * Must run before state changes can render: the renderer, and with it the tree, is only
	 * created here. The tree is assigned before the renderer, so a non-null renderer implies a
	 * non-null tree.
	 */
	public JComponent getContent() {

		treeProvider = new PresenceViewProvider();
		StyledTreeManager manager = new StyledTreeManager(treeProvider);
		DefaultMutableTreeNode rootElement = treeProvider.getRootElement();
		TreeModel treeModel = new DefaultTreeModel(rootElement);

		panel = new JPanel();
		panel.setBorder( BorderFactory.createEmptyBorder());
		BorderLayout borderLayout = new BorderLayout();
		panel.setLayout(borderLayout);

		tree = new Tree(treeModel);
		// The root is hidden, but expanding it makes its first-level children visible.
		tree.expandPath(TreeUtil.getPathFromRoot(rootElement));
		tree.setRootVisible(false);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		treeScrollPane = new JBScrollPane(tree,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		treeScrollPane.setBorder( BorderFactory.createEmptyBorder());

		manager.connect(tree);
		treeProvider.setStyledTreeManager(manager);

		panel.add(treeScrollPane, BorderLayout.CENTER);

		styledText = new JTextPane();
		styledText.setCaretPosition(0);

		panel.add(styledText, BorderLayout.NORTH);

		// The renderer is built after the tree and text pane exist, so it can draw into them, and
		// `createContents` then fills them right away.
		presenceViewRenderer = new PresenceViewClientRenderer(styledText, project, session.clientService,
				this);

		createContents();

		avControls = new AVControlsInView();
		avControls.connect(project);
		panel.add( avControls.getContent(), BorderLayout.SOUTH);

		panel.setBackground(treeScrollPane.getBackground());
		styledText.setBackground(treeScrollPane.getBackground());
		avControls.setBackground(JBColor.PanelBackground);

		return panel;
	}

	private void createContents() {

		// Authentication callbacks can arrive before `getContent` or after `dispose`, and then
		// nothing is drawn.
		if (presenceViewRenderer != null) {
			presenceViewRenderer.refreshContents();
		}

	}

	public Tree getTree() {
		return tree;
	}

	public PresenceViewProvider getTreeProvider() {
		return treeProvider;
	}

	@Override
	public void authenticationChanged(boolean authenticated) {
		UIUtils.runInUIAsync(this::createContents);
	}

	@Override
	public void proDetected() {
		UIUtils.runInUIAsync( () -> createContents());
	}

	public void dispose() {
		if (presenceViewRenderer != null) {
			presenceViewRenderer.dispose();
			presenceViewRenderer.resetListeners();
			// Clearing the renderer makes any queued `stateChanged` task return at its null check.
			presenceViewRenderer = null;
		}

		if( avControls != null ) {
			avControls.dispose();
		}

		ClSessionManager.getInstance().removeClientListener(session.uuid, this);
		AuthenticationService.getInstance().removeListener(this);
	}

	@Override
	public void stateChanged(SessionState state) {
		if (presenceViewRenderer == null) {
			return;
		}

		// While the tree is off the screen, state changes are ignored; the renderer is kept, so
		// dispose() still releases it.
		if (!tree.isDisplayable()) {
			return;
		}

		// The null check is repeated inside the task because `dispose` may run between queuing and
		// execution.
		UIUtils.runInUIAsync( () -> {

			if (presenceViewRenderer == null) {
				return;
			}

			switch (state) {
				case CONNECTED:
					presenceViewRenderer.renderConnected();
					break;

				case CONNECTING:
					presenceViewRenderer.renderConnect(true);
					break;

				case ENDED:
					// After the session ends, the reconnecting view is shown only when the session
					// asks to reconnect. Otherwise the connect view is shown again.
					if (session.shouldReconnect()) {
						presenceViewRenderer.renderReconnecting();
					} else {
						presenceViewRenderer.renderConnect(true);
					}
					break;

				default:
					break;
			}
		});
	}

	/**
	 * The tree and the styled text are never shown together: each of these two methods hides the
	 * other one.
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
		// Does nothing before `getContent` has built the tree, or while the tree is off screen.
		if (tree == null || !tree.isDisplayable()) {
			return;
		}

		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		// Tells the model's listeners that the whole structure changed from the root, and
		// `updateUI` then re-applies the look-and-feel to the tree.
		model.reload( );
		tree.updateUI();
	}
}
