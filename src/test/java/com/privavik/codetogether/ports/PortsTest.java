package com.privavik.codetogether.ports;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.host;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.Tree;
import com.privavik.codetogether.idetoide.ports.ClPortsContainerManager;
import com.privavik.codetogether.idetoide.ports.ClProcessService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.window.PresenceViewNodes;

/**
 * Port forwarding: a small server listening on the host's machine is detected (ss), shared, seen by the guest (in a
 * {@link SecondIde}), and bytes sent to the guest's local port reach it through /fwd and its answer comes back. Both
 * sides act through their presence trees (Enter runs a row's default action, a right click opens its menu).
 */
class PortsTest {
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	/**
	 * The echo server binds the first of these ports that is free. If all are busy, echo stays
	 * null.
	 */
	private static final int[] ALLOWED = { 7071, 9090, 8082, 5001, 8888, 9000, 4000, 8081, 3001, 5500, 8000, 5000 };

	private static SecondIde guestIde;
	private static Session host;
	private static ServerSocket echo;
	private static ServerSocket byHand;

	@BeforeAll
	static void hostWithGuest() throws Exception {
		assumeDisplay();
		server();
		for (int port : ALLOWED) {
			try {
				echo = new ServerSocket(port);
				break;
			} catch (Exception busy) {
				// the next one
			}
		}
		// Answers one line per connection, then closes that connection.
		Thread answer = new Thread(() -> {
			while (!echo.isClosed()) {
				try (Socket s = echo.accept()) {
					// readLine blocks until a newline arrives, so senders must end their line;
					// Guest.send uses println.
					String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// closed
				}
			}
		});
		// A daemon thread, so it never keeps the JVM running.
		answer.setDaemon(true);
		answer.start();
		guestIde = new SecondIde();
		// Stored before hosting so the guest below is admitted without a prompt.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = host(openProject("ports"));
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
	}

	@AfterAll
	static void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		if (echo != null) {
			echo.close();
		}
		if (byHand != null) {
			byHand.close();
			// Removed from the settings too, so the manual server is not listed again later.
			PortsSettingsImpl.getInstance().removePort(new PortDetail("By hand", byHand.getLocalPort()));
		}
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, "com.privavik.codetogether.ui.action.EndSessionAction").get(10,
					TimeUnit.SECONDS));
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	/** The host's listening port, once its presence tree lists it (the service's set changes on another thread). */
	private static PortDetail detected() {
		return (PortDetail) row(host.project, o -> o instanceof PortDetail && ((PortDetail) o).getPort() == echo.getLocalPort()).object();
	}

	@Test
	void theHostDetectsItsListeningPort() {
		assertEquals(echo.getLocalPort(), detected().getPort());
	}

	/** "Add Server" on the ports node: the dialog's port is listed as a manual server; once open, Enter shares it. */
	@Test
	void theHostAddsAndSharesAServerByHand() throws Exception {
		// Port 0 lets the system pick a free port.
		byHand = new ServerSocket(0);
		onRow(host.project, PresenceViewNodes.PROCESS_PORTS::equals, "Add Server");
		Window dialog = awaitDialog("Add Local Server").getWindow();
		// The dialog's fields appear asynchronously. Exactly two are expected: the name, then the
		// port.
		JTextField[] fields = await(() -> Optional.of(all(dialog, JTextField.class).toArray(JTextField[]::new))
				.filter(f -> f.length == 2), "the dialog's fields");
		SwingUtilities.invokeAndWait(() -> {
			fields[0].setText("By hand");
			fields[1].setText("" + byHand.getLocalPort());
		});
		press("OK");
		// listed as not open until the next check of the ports, which Refresh starts
		onRow(host.project, PresenceViewNodes.PROCESS_PORTS::equals, "Refresh");
		// Enter on the row once it is open shares it.
		onRow(host.project, o -> o instanceof PortDetail && ((PortDetail) o).getPort() == byHand.getLocalPort()
				&& ((PortDetail) o).isOpen(), null);
		// Confirms the row is listed as manual and shared.
		row(host.project, o -> o instanceof PortDetail && ((PortDetail) o).isManual()
				&& ((PortDetail) o).getPort() == byHand.getLocalPort() && ((PortDetail) o).isShared());
	}

	@Test
	void bytesToTheGuestsPortReachTheHostsServerAndBack() throws Exception {
		int port = detected().getPort();
		// Enter on the detected row shares it, so the guest can connect.
		onRow(host.project, o -> o instanceof PortDetail && ((PortDetail) o).getPort() == port, null);
		assertEquals("echo over the session", guestIde.call(Guest.class, "send", host.uuid, port));
	}

	/** Enter on the first row of the project's presence tree that matches, or that item of its context menu. */
	public static void onRow(Project project, Predicate<Object> match, String menuItem) throws Exception {
		Row found = row(project, match);
		Tree tree = found.tree();
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionRow(found.index());
			Rectangle r = tree.getRowBounds(found.index());
			// Enter is sent as a typed newline. The right click lands one pixel inside the row's
			// bounds.
			tree.dispatchEvent(menuItem == null
					? new KeyEvent(tree, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n')
					: new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
							InputEvent.BUTTON3_DOWN_MASK, r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON3));
		});
		if (menuItem != null) {
			// The menu is searched across all windows, because a popup may be its own window; only
			// showing items count.
			AbstractButton item = await(() -> Arrays.stream(Window.getWindows()).flatMap(w -> all(w, AbstractButton.class))
					.filter(b -> menuItem.equals(b.getText()) && b.isShowing()).findFirst(), menuItem);
			SwingUtilities.invokeAndWait(item::doClick);
		}
	}

	/** A row of a presence tree: its index and the object it shows. */
	record Row(Tree tree, int index, Object object) {
	}

	/** Waits for the project's presence tree to show a matching row (rows expanded, as the user would). */
	static Row row(Project project, Predicate<Object> match) {
		Tree tree = await(() -> Arrays.stream(ToolWindowManager.getInstance(project).getToolWindow("CodeTogether")
				.getContentManager().getContents()).map(Content::getComponent).flatMap(c -> all(c, Tree.class))
				.filter(t -> "ROOT".equals(((DefaultMutableTreeNode) t.getModel().getRoot()).getUserObject()))
				.findFirst(), "the presence tree");
		// A one-slot array, so the lambda can set the result.
		Row[] found = { null };
		waitUntil(() -> {
			try {
				SwingUtilities.invokeAndWait(() -> {
					// Expanding a row adds its children below it, so the growing row count reaches
					// them in the same pass.
					for (int i = 0; i < tree.getRowCount() && found[0] == null; i++) {
						tree.expandRow(i);
						Object row = ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
						if (match.test(row)) {
							found[0] = new Row(tree, i, row);
						}
					}
				});
			} catch (Exception e) {
				// waitUntil's condition cannot throw checked exceptions.
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		}, "the row in the presence tree");
		return found[0];
	}

	private static <T> Stream<T> all(Component c, Class<T> type) {
		// The component itself comes first, then its children depth first.
		Stream<T> self = type.isInstance(c) ? Stream.of(type.cast(c)) : Stream.empty();
		return c instanceof Container ? Stream.concat(self, Arrays.stream(((Container) c).getComponents())
				.flatMap(child -> all(child, type))) : self;
	}

	/** Runs in the second IDE. */
	public static final class Guest {

		/** "Connect Server" (Enter) on the host's shared port, then a line to the local port it listens on. */
		public static String send(String uuid, Integer port) throws Exception {
			ClSession session = ClSessionManager.getInstance().getFor(uuid).get();
			// On the guest, Enter on the shared port connects to it.
			onRow(session.project, o -> o instanceof PortDetail && ((PortDetail) o).getPort() == port, null);
			ClProcessService ports = ClPortsContainerManager.getInstance().getFor(session).getProcessService();
			PortDetail detail = ports.getSharedProcessList().stream().filter(p -> p.getPort() == port).findAny().get();
			// The local port is assigned asynchronously after connecting.
			waitUntil(() -> detail.getExposedPort() != null && detail.getExposedPort() > 0, "the guest to listen");
			try (Socket s = new Socket("localhost", detail.getExposedPort())) {
				// Reads give up after 20 seconds instead of blocking forever.
				s.setSoTimeout(20000);
				new PrintWriter(s.getOutputStream(), true).println("over the session");
				// The echo server answers "echo over the session".
				return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			}
		}
	}
}
