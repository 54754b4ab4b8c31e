package com.privavik.codetogether.terminal;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.Tree;
import com.privavik.codetogether.apis.IRemoteTerminalService;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.TerminalUtils;

/**
 * Shared terminals: the host opens one from the Terminal tool window and runs a command; a guest in a second IDE sees
 * the output, asks for write access, the host allows or denies it, and an allowed guest's command runs in the host's
 * shell; the host stops sharing from its presence view.
 */
public class TerminalTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static SecondIde guestIde;
	/**
	 * Set by hostWithSharedTerminal and stays null in a test that fails before hosting; end()
	 * reads it.
	 */
	private Session host;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		// Only ends a session that is still connected, then lets the guest see it end before the
		// next test.
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	/** A guest joining after the host opened a shared terminal gets it and sees the host's commands run. */
	@Test
	void aGuestJoiningLaterSeesTheHostsSharedTerminal() throws Exception {
		hostWithSharedTerminal(false);
		join();
		// The guest shows this text before the host has run any command.
		guestIde.call(TerminalTest.class, "awaitText", host.uuid, "Waiting for host output");
		// The shell works out $((6*7)), so "host-42" appears only in the output, never in the
		// typed command line.
		hostRuns("echo host-$((6*7))", "host-42");
	}

	/**
	 * The guest sees a terminal the host opens, asks for write access, and once allowed its command runs; input
	 * without the team key is dropped.
	 */
	@Test
	void theGuestTypesInTheHostsTerminalOnceAllowed() throws Exception {
		String uuid = hostWithSharedTerminal(true);
		hostRuns("echo host-$((6*7))", "host-42");
		// A guest's first keystroke without write access asks the guest to confirm the request
		// before the host is asked.
		guestIde.call(TerminalTest.class, "type", uuid, "x");
		guestIde.call(TerminalTest.class, "answer", "Terminal Read/Write Request", "Yes");
		answer("Terminal Write Access Request", "Allow");
		guestIde.call(TerminalTest.class, "awaitNotice", "You now have write access");
		guestIde.call(TerminalTest.class, "type", uuid, "echo guest-$((7*8))\n");
		awaitText(host.project, "guest-56");
		guestIde.call(TerminalTest.class, "awaitText", uuid, "guest-56");

		// input arriving without the session's team key does not reach the shell
		IRemoteTerminalService service = host.clientService.getService(IRemoteTerminalService.class).get(5, TimeUnit.SECONDS);
		// Sent on the first terminal context with a wrong key; if it ran, it would print 25.
		service.sendData("not-the-key", host.terminalManager.getTerminalContexts()[0].id, "echo $((5*5))\n");
		// A later command, so the check below is not made before the rejected input could have
		// shown.
		hostRuns("echo done-$((3*3))", "done-9");
		// No other command in this test prints 25 (42, 56 and 9), so any "25" could only come from
		// the rejected input.
		assertFalse(terminal(host.project).getText().contains("25"));
	}

	/** Denied, the guest is told so and what it types afterwards asks again instead of reaching the host's shell. */
	@Test
	void aDeniedGuestCannotType() throws Exception {
		String uuid = hostWithSharedTerminal(true);
		hostRuns("echo host-$((6*7))", "host-42");
		guestIde.call(TerminalTest.class, "type", uuid, "x");
		guestIde.call(TerminalTest.class, "answer", "Terminal Read/Write Request", "Yes");
		answer("Terminal Write Access Request", "Deny");
		guestIde.call(TerminalTest.class, "awaitNotice", "was denied");
		guestIde.call(TerminalTest.class, "type", uuid, "echo $((5*5))\n");
		// Declining closes the new request without granting access.
		guestIde.call(TerminalTest.class, "answer", "Terminal Read/Write Request", "No");
		hostRuns("echo done-$((3*3))", "done-9");
		assertFalse(terminal(host.project).getText().contains("25"));
	}

	/** The host stops sharing from its presence view's menu: the guest's tab closes, the host's terminal stays. */
	@Test
	void theHostStopsSharingFromThePresenceView() throws Exception {
		String uuid = hostWithSharedTerminal(true);
		hostRuns("echo host-$((6*7))", "host-42");
		ToolWindow window = ToolWindowManager.getInstance(host.project).getToolWindow("CodeTogether");
		SwingUtilities.invokeAndWait(() -> window.show(null));
		Tree tree = await(() -> Arrays.stream(window.getContentManager().getContents()).map(c -> find(c.getComponent(),
				Tree.class, t -> rowOf(t) >= 0)).flatMap(Optional::stream).findFirst(), "the terminal in the presence view");
		SwingUtilities.invokeAndWait(() -> {
			Rectangle row = tree.getRowBounds(terminalRow(tree));
			// A right-click: button 3 with popupTrigger true, 5 pixels inside the terminal's row.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, row.x + 5,
					row.y + 5, 1, true, MouseEvent.BUTTON3));
		});
		// Popup menus may sit in their own windows, so every window is searched, showing items
		// only.
		JMenuItem stop = await(() -> Arrays.stream(Window.getWindows()).map(w -> find(w, JMenuItem.class,
				m -> m.isShowing() && "Stop Sharing".equals(m.getText()))).flatMap(Optional::stream).findFirst(), "Stop Sharing");
		SwingUtilities.invokeAndWait(() -> { // a click, which also closes the menu
			stop.doClick();
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		guestIde.call(TerminalTest.class, "awaitClosed", uuid);
		// After sharing stops, the host's own terminal still runs commands (2*2 gives still-4).
		type(host.project, "echo still-$((2*2))\n");
		awaitText(host.project, "still-4");
	}

	/** The row showing a terminal, all rows expanded (on the Swing thread). */
	private static int rowOf(Tree tree) {
		int[] row = { -1 };
		try {
			SwingUtilities.invokeAndWait(() -> row[0] = terminalRow(tree));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return row[0];
	}

	private static int terminalRow(Tree tree) {
		for (int i = 0; i < tree.getRowCount(); i++) {
			// Row count is re-read after each expansion, so nested terminal rows are reached.
			tree.expandRow(i);
			if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() instanceof TerminalContext) {
				return i;
			}
		}
		return -1;
	}

	/** Hosts (with a guest in first when asked); the user opens the Terminal tool window and its New Session action. */
	private String hostWithSharedTerminal(boolean guestFirst) throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = Ides.host(openProject("host"));
		if (guestFirst) {
			join();
		}
		// The Terminal tool window may not exist yet, so this waits until it does.
		ToolWindow window = await(() -> Optional.ofNullable(TerminalUtils.getTerminalWindow(host.project)), "Terminal");
		SwingUtilities.invokeAndWait(() -> window.show(null));
		AbstractButton newSession = await(() -> find(window.getComponent(), AbstractButton.class,
				b -> "New Session".equals(b.getToolTipText())), "the New Session tab action");
		SwingUtilities.invokeAndWait(newSession::doClick);
		// Returns only once a "Shared Terminal" tab has appeared.
		terminal(host.project);
		return host.uuid;
	}

	private static void join() throws Exception {
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
	}

	/** The host types a command; its output shows on both sides. */
	private void hostRuns(String command, String output) throws Exception {
		type(host.project, command + "\n");
		awaitText(host.project, output);
		guestIde.call(TerminalTest.class, "awaitText", host.uuid, output);
	}

	// ------------------------------------------------------------------ either IDE (the guest's by session id)

	private static Project project(Object hostOrSession) {
		// A String is taken as a guest session's uuid; get() throws if no such session exists.
		return hostOrSession instanceof Project ? (Project) hostOrSession
				: ClSessionManager.getInstance().getFor((String) hostOrSession).get().project;
	}

	/** The "Shared Terminal" tab's text. */
	private static JTextArea terminal(Object ide) {
		return await(() -> {
			ToolWindow window = TerminalUtils.getTerminalWindow(project(ide));
			Optional<Content> tab = window == null ? Optional.empty()
					: Arrays.stream(window.getContentManager().getContents())
							.filter(c -> "Shared Terminal".equals(c.getDisplayName())).findFirst();
			return tab.flatMap(c -> find(c.getComponent(), JTextArea.class, t -> true));
		}, "a Shared Terminal tab");
	}

	public static void awaitClosed(String uuid) {
		waitUntil(() -> Arrays.stream(TerminalUtils.getTerminalWindow(project(uuid)).getContentManager().getContents())
				.noneMatch(c -> "Shared Terminal".equals(c.getDisplayName())), "the guest's tab to close");
	}

	public static void awaitText(Object ide, String text) {
		JTextArea area = terminal(ide);
		waitUntil(() -> area.getText().contains(text), "the terminal to show " + text);
	}

	/** Types on the terminal's keyboard (to the text area, wherever the focus is). */
	public static void type(Object ide, String keys) throws Exception {
		JTextArea area = terminal(ide);
		for (char c : keys.toCharArray()) {
			// AWT requires VK_UNDEFINED with the character for KEY_TYPED; "\n" is sent as a
			// character and runs the line.
			KeyEvent key = new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c);
			// One invokeAndWait per character, so each key is handled before the next, in order.
			SwingUtilities.invokeAndWait(() -> Arrays.stream(area.getKeyListeners()).forEach(l -> l.keyTyped(key)));
		}
	}

	/** Clicks the button of the newest open notification with the title. */
	public static void answer(String title, String label) throws Exception {
		Notification n = await(() -> Notifications.Bus.getNotifications().stream()
				.filter(x -> x.getTitle().equals(title) && !x.isExpired()).reduce((a, b) -> b), "notification " + title);
		AnAction button = n.getActions().stream().filter(a -> label.equals(a.getTemplatePresentation().getText()))
				.findFirst().get();
		// Throws ClassCastException if the button is not a NotificationAction.
		SwingUtilities.invokeAndWait(() -> ((NotificationAction) button).actionPerformed(null, n)); // a click
	}

	public static void awaitNotice(String text) {
		// Substring match over every notification, expired ones included.
		waitUntil(() -> Notifications.Bus.getNotifications().stream().anyMatch(n -> n.getContent().contains(text)), text);
	}

	/**
	 * Returns the first match depth-first, each component before its children.
	 */
	private static <T extends Component> Optional<T> find(Component c, Class<T> type, java.util.function.Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) {
			return Optional.of(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Optional<T> found = find(child, type, test);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return Optional.empty();
	}
}
