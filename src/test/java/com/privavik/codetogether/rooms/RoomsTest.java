package com.privavik.codetogether.rooms;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.Tree;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.window.PresenceViewNodes;

/**
 * Presence, rooms, following and driving on both sides: the host acts in its CodeTogether tool window (the presence
 * tree's nodes, chosen with Enter as a user would), the guest in a {@link SecondIde} through the calls its presence
 * view makes (the stand-in opens no tool window for the session project). Everything crosses the real server.
 */
class RoomsTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String INVITE = "com.privavik.codetogether.ui.action.InviteUserAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static final String DRIVE_PREF = "codetogether.permissions.default.drive";

	/**
	 * One second IDE serves every test in the class, so end() must leave it outside any session.
	 */
	private static SecondIde guestIde;
	private Session host;
	private IRoomService rooms;
	private String guestId;

	@BeforeAll
	static void secondIde() throws Exception {
		// Skips the whole class where there is no display, before a second IDE is built.
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void end() throws Exception {
		// Restores all three permission preferences so the settings from hostWithGuest do not
		// carry into the next test.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		SettingsService.getInstance().storePrefToFile(DRIVE_PREF, "all");
		SettingsService.getInstance().storePrefToFile("codetogether.permissions.default.edit", "all");
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			// guestId is null once the guest has left; there is then no guest session to wait on.
			if (guestId != null) {
				guestIde.call(JoiningTest.Guest.class, "awaitEnded");
			}
		}
	}

	@Test
	void theGuestFollowsTheHostAndSeesWhereTheHostIs() throws Exception {
		hostWithGuest("all");
		guestIde.call(Guest.class, "codeAlone");
		// Two rooms: the host's, and the guest's own, where the guest is a member and the driver.
		waitUntil(() -> rooms.getKnownRooms().length == 2, "the guest's own room to reach the host");
		assertTrue(Arrays.stream(rooms.getKnownRooms()).anyMatch(r -> r.contains(guestId) && guestId.equals(r.driver())));

		guestIde.call(Guest.class, "follow");
		waitUntil(() -> rooms.getHostRoom().contains(guestId), "the guest to follow the host");
		String uri = openOnHost("Hello.txt");
		// Following the host, the guest's room reports the very URI of the file the host opened.
		assertEquals(uri, guestIde.call(Guest.class, "awaitMyRoomAt", uri));
	}

	@Test
	void theHostMakesTheGuestTheDriverAndBothSidesSeeIt() throws Exception {
		hostWithGuest("all");

		rooms.makeDriver(rooms.getHostRoom().id, guestId); // as the editor's "let … drive" link does
		waitUntil(() -> guestId.equals(rooms.getHostRoom().driver()), "the host to see the new driver");
		assertEquals(guestId, guestIde.call(Guest.class, "awaitMyDriver", guestId));
	}

	@Test
	void forceToFollowBringsEveryoneToTheHostsRoom() throws Exception {
		hostWithGuest("all");
		guestIde.call(Guest.class, "codeAlone");
		waitUntil(() -> rooms.getKnownRooms().length == 2, "the guest to code alone");

		choose(PresenceViewNodes.ROOMS_FORCE_FOLLOW);
		// A single known room that holds the guest: the guest's own room is gone.
		waitUntil(() -> rooms.getKnownRooms().length == 1 && rooms.getHostRoom().contains(guestId),
				"everyone in the host's room");
		// "host" is the host's participant id throughout these tests.
		assertEquals("host", guestIde.call(Guest.class, "awaitInRoomWith", "host"));
	}

	@Test
	void theHostCodesAlone() throws Exception {
		hostWithGuest("all");
		waitUntil(() -> rooms.getHostRoom().contains(guestId), "the guest to share the host's cursor");

		choose(PresenceViewNodes.ROOMS_NEW_ROOM);
		// The host is alone in a new room and the guest stays in the old one, so there are two
		// rooms.
		waitUntil(() -> rooms.getHostRoom().participants.length == 1 && rooms.getKnownRooms().length == 2,
				"the host to code alone");
		assertEquals(guestId, guestIde.call(Guest.class, "awaitInRoomWith", guestId));
	}

	/** The presence on each side names the other, and a new name reaches the other side. */
	@Test
	void namesReachTheOtherSide() throws Exception {
		hostWithGuest("all");
		IPresenceService presence = host.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> presence.getParticipantByID(guestId) != null, "the host to know the guest");

		guestIde.call(Guest.class, "rename", "Grace");
		waitUntil(() -> "Grace".equals(presence.getParticipantByID(guestId).name), "the guest's new name");
		presence.updateParticipantName("host", host.uuid, "Hester"); // as the view's "You are known as" link does
		assertEquals("Hester", guestIde.call(Guest.class, "awaitName", "host", "Hester"));
	}

	/** Presentation mode: nobody but the host has a cursor, so no one codes alone and the guest publishes nothing. */
	@Test
	void inPresentationModeOnlyTheHostLeads() throws Exception {
		// The drive setting "host" is presentation mode; the presence tree then offers neither a
		// new room nor force follow.
		hostWithGuest("host");
		waitUntil(() -> rows().stream().anyMatch(row -> row instanceof Room && ((Room) row).contains(guestId)),
				"the guest in the host's presence tree");
		assertFalse(rows().contains(PresenceViewNodes.ROOMS_NEW_ROOM));
		assertFalse(rows().contains(PresenceViewNodes.ROOMS_FORCE_FOLLOW));

		// The location the guest publishes must not lead. Below, the guest's room still goes to
		// the host's file and the host stays the driver.
		guestIde.call(Guest.class, "publishLocation", "file:///" + host.uuid + "/Hello.txt");
		String uri = openOnHost("Hello.txt");
		assertEquals(uri, guestIde.call(Guest.class, "awaitMyRoomAt", uri));
		assertEquals("host", rooms.getHostRoom().driver());
	}

	/** A driver who leaves hands the room back to the host. */
	@Test
	void whenTheDriverLeavesTheHostDrivesAgain() throws Exception {
		hostWithGuest("all");
		rooms.makeDriver(rooms.getHostRoom().id, guestId);
		guestIde.call(Guest.class, "awaitMyDriver", guestId);

		guestIde.call(JoiningTest.Guest.class, "leave");
		// Cleared so end() does not wait for a guest session that the leave already ended.
		guestId = null;
		// One room, driven by the host, with the host as its only participant.
		waitUntil(() -> rooms.getKnownRooms().length == 1 && "host".equals(rooms.getHostRoom().driver())
				&& rooms.getHostRoom().participants.length == 1, "the host to drive again");
	}

	/**
	 * A guest who joined sharing the host's cursor while the host had no file open (its editors show the placeholder)
	 * follows the host into its files, also into a room the host moved to.
	 */
	@Test
	void aGuestWhoJoinedBeforeTheHostOpenedAFileFollowsIntoIt() throws Exception {
		hostWithGuest("all");
		guestIde.call(Guest.class, "awaitPlaceholder");
		openOnHost("Hello.txt");
		assertEquals("Hello.txt", guestIde.call(Guest.class, "awaitSelected", "Hello.txt"));

		// the host moves to a room of its own, the guest follows it there, and the host opens its next file
		choose(PresenceViewNodes.ROOMS_NEW_ROOM);
		waitUntil(() -> rooms.getHostRoom().participants.length == 1 && rooms.getKnownRooms().length == 2, "the host alone");
		guestIde.call(Guest.class, "follow");
		waitUntil(() -> rooms.getHostRoom().contains(guestId), "the guest to follow the host");
		// The file is written after the project opened. The refresh lets findFileByPath in
		// openOnHost find it.
		Files.writeString(Paths.get(host.project.getBasePath(), "Next.txt"), "next\n");
		LocalFileSystem.getInstance().refreshAndFindFileByPath(host.project.getBasePath() + "/Next.txt");
		openOnHost("Next.txt");
		assertEquals("Next.txt", guestIde.call(Guest.class, "awaitSelected", "Next.txt"));
	}

	// ------------------------------------------------------------------ the host's side

	/** Starts hosting with that drive setting, copies the invite link; the guest joins with it (admitted at once). */
	private void hostWithGuest(String drive) throws Exception {
		// Automatic admission lets the guest in without a dialog; the drive setting decides who
		// may lead.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		SettingsService.getInstance().storePrefToFile(DRIVE_PREF, drive);
		Project project = openProject("host");
		perform(project, START);
		awaitDialog("Start CodeTogether Session");
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		// Safe to get() only after the wait above has seen the session connected.
		host = SessionManager.getInstance().getFor(project).get();
		awaitHostedSession(host.uuid);
		assertTrue(perform(project, INVITE).get(10, TimeUnit.SECONDS));
		awaitDialog("Invite URL Copied");
		press("OK");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		// Tells the guest helper which session all its later calls act on.
		guestIde.call(Guest.class, "joined", host.uuid);
		rooms = host.clientService.getService(IRoomService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> Arrays.stream(rooms.getKnownRooms()).anyMatch(r -> r.contains(guestId)),
				"the guest in the host's rooms");
	}

	/** Opens the host's file in an editor; its session URI. */
	private String openOnHost(String name) throws Exception {
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(host.project.getBasePath() + "/" + name);
		String uri = host.modules.toURI(file);
		// Both IDEs share this JVM's one Swing thread: the guest's editor would load the file there while the host's
		// answer waits for it. The guest reads it first, as it would have from its project view.
		guestIde.call(Guest.class, "read", uri);
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		return uri;
	}

	/** The presence tree of the host's CodeTogether tool window. */
	private Tree presenceTree() {
		// Retried until the tool window shows the tree whose root user object is "ROOT", which
		// sets it apart from any other tree there.
		return await(() -> {
			List<Tree> trees = new ArrayList<>();
			for (Content content : ToolWindowManager.getInstance(host.project).getToolWindow("CodeTogether")
					.getContentManager().getContents()) {
				collectTrees(content.getComponent(), trees);
			}
			return trees.stream().filter(t -> "ROOT".equals(((DefaultMutableTreeNode) t.getModel().getRoot())
					.getUserObject())).findFirst();
		}, "the presence tree");
	}

	/**
	 * Depth-first over the components. A Tree ends the descent, so trees nested inside a tree are
	 * not collected.
	 */
	private static void collectTrees(Component component, List<Tree> trees) {
		if (component instanceof Tree) {
			trees.add((Tree) component);
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collectTrees(child, trees);
			}
		}
	}

	/** What the presence tree shows: the user objects of its rows (all expanded). */
	private List<Object> rows() {
		Tree tree = presenceTree();
		List<Object> rows = new ArrayList<>();
		try {
			// The tree and its model are read and expanded on the Swing thread.
			SwingUtilities.invokeAndWait(() -> {
				// getRowCount grows as rows expand, so this loop also reaches and expands the
				// children of rows it just opened.
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
				// A second pass reads the rows only after every row is expanded.
				for (int i = 0; i < tree.getRowCount(); i++) {
					rows.add(((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject());
				}
			});
		} catch (Exception e) {
			// Wrapped so rows() can be called inside waitUntil conditions, which cannot throw
			// checked exceptions.
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** Selects the node once the tree shows it and presses Enter, which runs the node's action. */
	private void choose(Object node) throws Exception {
		waitUntil(() -> rows().contains(node), node + " in the presence tree");
		Tree tree = presenceTree();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				// Compared by identity, because the nodes are the PresenceViewNodes constants
				// themselves.
				if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() == node) {
					tree.setSelectionRow(i);
					tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
							KeyEvent.VK_UNDEFINED, '\n'));
					return;
				}
			}
			// Reached when the tree changed between the wait above and this pass.
			throw new AssertionError(node + " is gone from the presence tree");
		});
	}

	// ------------------------------------------------------------------ the guest's side

	/** Runs in the second IDE: what the guest's presence view does and shows. */
	public static final class Guest {
		/**
		 * Static: set by joined() and read by every later call in the second IDE.
		 */
		private static String uuid;

		/** The session the guest has joined. */
		public static void joined(String sessionId) {
			uuid = sessionId;
		}

		private static ClSession session() {
			// get() fails when no session is known for uuid, so these calls must come after
			// joined().
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		private static IClRoomService rooms() throws Exception {
			return session().clientService.getConnection().getService(IClRoomService.class)
					.get(10, TimeUnit.SECONDS);
		}

		/** "Go to your own cursor". */
		public static void codeAlone() throws Exception {
			IClRoomService rooms = rooms();
			waitUntil(() -> rooms.getKnownRooms().length > 0, "the guest's rooms (its room manager arrives after the join)");
			rooms.codeAlone();
		}

		/** "Follow Driver" (PresenceViewClientRenderer.followOther): into the first room that is not the guest's own. */
		public static void follow() throws Exception {
			IClRoomService rooms = rooms();
			// "First room that is not mine" is the host's room only when exactly two rooms are
			// known.
			waitUntil(() -> rooms.getKnownRooms().length == 2, "two rooms on the guest's side");
			Room mine = rooms.getMyRoom();
			Room other = Arrays.stream(rooms.getKnownRooms()).filter(r -> !r.id.equals(mine.id)).findFirst().get();
			rooms.moveParticipantToRoom(other);
		}

		/** Where the guest's room is looking, once it is at that URI. */
		public static String awaitMyRoomAt(String uri) throws Exception {
			IClRoomService rooms = rooms();
			waitUntil(() -> {
				Room mine = rooms.getMyRoom();
				// A room carries no location until a file is opened in it.
				return mine != null && mine.containsLocation() && uri.equals(mine.location.location);
			}, "the guest's room to be at " + uri);
			return rooms.getMyRoom().location.location;
		}

		public static String awaitMyDriver(String driver) throws Exception {
			IClRoomService rooms = rooms();
			waitUntil(() -> rooms.getMyRoom() != null && driver.equals(rooms.getMyRoom().driver()),
					"the guest to see " + driver + " drive");
			return rooms.getMyRoom().driver();
		}

		/** The guest's room holds that member, and only the guest and it. */
		public static String awaitInRoomWith(String member) throws Exception {
			IClRoomService rooms = rooms();
			String me = session().participant.id;
			waitUntil(() -> {
				Room mine = rooms.getMyRoom();
				// Any third participant fails the wait, not just a missing member.
				return mine != null && mine.contains(member)
						&& Arrays.stream(mine.participants).allMatch(p -> p.equals(me) || p.equals(member));
			}, "the guest's room with " + member);
			return member;
		}

		/** The guest's editors show the placeholder (the host has no file open). */
		public static void awaitPlaceholder() {
			waitUntil(() -> FileEditorManager.getInstance(session().project).getSelectedEditor() instanceof EmptyEditor,
					"the placeholder editor");
		}

		/** The file the guest's editors show, once it is that one. */
		public static String awaitSelected(String name) {
			waitUntil(() -> Arrays.stream(FileEditorManager.getInstance(session().project).getSelectedFiles())
					.anyMatch(f -> f.getName().equals(name)), "the guest's editor on " + name);
			return name;
		}

		/** Reads a file of the session, off the Swing thread. */
		public static void read(String uri) throws Exception {
			// Reading off the Swing thread loads the file on the guest's side, so the host's
			// editor open on that thread does not wait on it.
			session().toFile(uri).contentsToByteArray();
		}

		/** The guest's editor reports a location (ClEditorMonitor → updateParticipantRoomLocation). */
		public static void publishLocation(String uri) throws Exception {
			rooms().updateParticipantRoomLocation(uri, 0, new com.privavik.eclipse.lsp4j.Range(
					new com.privavik.eclipse.lsp4j.Position(0, 0), new com.privavik.eclipse.lsp4j.Position(0, 0)), false);
		}

		public static void rename(String name) throws Exception {
			ClSession session = session();
			session.clientService.getConnection()
					.getService(com.privavik.codetogether.idetoide.apis.IClPresenceService.class)
					.get(10, TimeUnit.SECONDS).updateParticipantName(session.participant.id, session.uuid, name);
		}

		public static String awaitName(String id, String name) throws Exception {
			IClPresenceServiceClient presence = session().clientService.getConnection()
					.getService(IClPresenceServiceClient.class).get(10, TimeUnit.SECONDS);
			// Treated as not yet while the participant is unknown (null).
			waitUntil(() -> Optional.ofNullable(presence.getParticipantByID(id)).map(p -> name.equals(p.name))
					.orElse(false), id + " to be named " + name);
			return presence.getParticipantByID(id).name;
		}
	}
}
