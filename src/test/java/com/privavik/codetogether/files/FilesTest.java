package com.privavik.codetogether.files;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The session's files: the guest (in a {@link SecondIde}) sees the host's tree in its session project, reads host
 * files, and its file operations happen on the host's disk; files changed on the host's disk reach the guest. One
 * hosted session with one guest serves every test; each test works on its own files.
 */
class FilesTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String INVITE = "com.privavik.codetogether.ui.action.InviteUserAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static final String DRIVE_PREF = "codetogether.permissions.default.drive";
	private static final String EDIT_PREF = "codetogether.permissions.default.edit";
	private static final String OTHER = "Other Files";

	private static SecondIde guestIde;
	private static Session host;
	private static Path root;

	@BeforeAll
	static void hostWithGuest() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		// Guests may edit (a presentation-mode session started earlier leaves the start dialog's edit setting on host).
		SettingsService.getInstance().storePrefToFile(DRIVE_PREF, "all");
		SettingsService.getInstance().storePrefToFile(EDIT_PREF, "all");
		Project project = openProject("files");
		root = Paths.get(project.getBasePath());
		try (Stream<Path> stale = Files.walk(root)) { // left by an earlier run in the same folder
			stale.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root) && !p.endsWith("Hello.txt"))
					.forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(root.resolve("src/deep"));
		Files.writeString(root.resolve("src/Main.txt"), "main text\n");
		Files.writeString(root.resolve("src/deep/Leaf.txt"), "leaf\n");
		Files.createDirectories(root.resolve("node_modules/lib"));
		Files.writeString(root.resolve("node_modules/lib/index.js"), "x\n");
		Files.createDirectories(root.resolve("ops/into"));
		for (String name : new String[] { "Gone.txt", "Copied.txt", "Changed.txt", "Named.txt", "Moved.txt", "HostNamed.txt", "Later.txt", "Clash.txt" }) {
			Files.writeString(root.resolve("ops").resolve(name), name + " text\n");
		}
		Files.writeString(root.resolve("ops/into/Clash.txt"), "already here\n");
		Files.createDirectories(root.resolve(".vscode"));
		Files.writeString(root.resolve(".vscode/settings.json"), "{ \"editor.tabSize\": 2 }\n");
		LocalFileSystem.getInstance().refreshAndFindFileByPath(root.toString());
		perform(project, START);
		awaitDialog("Start CodeTogether Session");
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		host = SessionManager.getInstance().getFor(project).get();
		awaitHostedSession(host.uuid);
		assertTrue(perform(project, INVITE).get(10, TimeUnit.SECONDS));
		awaitDialog("Invite URL Copied");
		press("OK");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		guestIde.call(Guest.class, "joined", host.uuid);
	}

	@AfterAll
	static void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	@Test
	void theSessionProjectShowsTheHostsTree() throws Exception {
		assertEquals("src[Main.txt, deep[Leaf.txt]]", guestIde.call(Guest.class, "tree", "src"));
		assertEquals("Hello.txt", guestIde.call(Guest.class, "tree", "Hello.txt"));
		assertEquals(null, guestIde.call(Guest.class, "tree", "node_modules"), "node_modules is left out of the tree");
	}

	@Test
	void theGuestReadsAHostFile() throws Exception {
		assertEquals("main text\n", guestIde.call(Guest.class, "read", "src/Main.txt"));
	}

	@Test
	void theGuestCreatesAFolderAndAFileOnTheHostsDisk() throws Exception {
		guestIde.call(Guest.class, "create", "made", "New.txt");
		assertTrue(Files.isDirectory(root.resolve("made")));
		assertTrue(Files.isRegularFile(root.resolve("made/New.txt")));
		assertEquals("made[New.txt]", guestIde.call(Guest.class, "tree", "made"));
	}

	/** A new .java file is given a class named after it (JavaFileContentCreateDelegate). */
	@Test
	void aNewJavaFileStartsWithItsClass() throws Exception {
		guestIde.call(Guest.class, "create", "java", "Greeter.java");
		String text = Files.readString(root.resolve("java/Greeter.java"));
		assertTrue(text.contains("public class Greeter {"), text);
		assertEquals(text, guestIde.call(Guest.class, "read", "java/Greeter.java"));
	}

	@Test
	void theGuestDeletesAHostFile() throws Exception {
		guestIde.call(Guest.class, "delete", "ops/Gone.txt");
		waitUntil(() -> !Files.exists(root.resolve("ops/Gone.txt")), "the host's file to be deleted");
		assertEquals(null, guestIde.call(Guest.class, "tree", "ops/Gone.txt"));
	}

	/** The guest deletes .vscode/settings.json, which the session serves from memory: the host's own file stays. */
	@Test
	void theGuestDeletingTheSettingsFileKeepsTheHostsFile() throws Exception {
		guestIde.call(Guest.class, "delete", ".vscode/settings.json");
		guestIde.call(Guest.class, "delete", "ops/Later.txt"); // a deletion sent after it, to know the host got there
		waitUntil(() -> !Files.exists(root.resolve("ops/Later.txt")), "the later deletion on the host's disk");
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		assertEquals("{ \"editor.tabSize\": 2 }\n", Files.readString(root.resolve(".vscode/settings.json")));
	}

	@Test
	void theGuestCopiesAHostFile() throws Exception {
		guestIde.call(Guest.class, "copy", "ops/Copied.txt", "ops/into", "Copy.txt");
		assertEquals("Copied.txt text\n", Files.readString(root.resolve("ops/into/Copy.txt")));
		assertEquals("Copied.txt text\n", guestIde.call(Guest.class, "read", "ops/into/Copy.txt"));
	}

	/** VirtualFile.rename on a session file: the host's FileSystem.move renames it on disk. */
	@Test
	void theGuestRenamesAHostFile() throws Exception {
		guestIde.call(Guest.class, "rename", "ops/Named.txt", "Renamed.txt");
		assertEquals("Named.txt text\n", Files.readString(root.resolve("ops/Renamed.txt")));
		assertTrue(!Files.exists(root.resolve("ops/Named.txt")));
		assertEquals("Named.txt text\n", guestIde.call(Guest.class, "read", "ops/Renamed.txt"));
		assertEquals(null, guestIde.call(Guest.class, "tree", "ops/Named.txt"));
	}

	@Test
	void theGuestMovesAHostFile() throws Exception {
		guestIde.call(Guest.class, "move", "ops/Moved.txt", "ops/into");
		assertEquals("Moved.txt text\n", Files.readString(root.resolve("ops/into/Moved.txt")));
		assertTrue(!Files.exists(root.resolve("ops/Moved.txt")));
		assertEquals("Moved.txt text\n", guestIde.call(Guest.class, "read", "ops/into/Moved.txt"));
		assertEquals(null, guestIde.call(Guest.class, "tree", "ops/Moved.txt"));
	}

	/** A move onto a name the host's target folder already holds fails for the guest, and both files stay. */
	@Test
	void theGuestsMoveOntoAnExistingNameFails() throws Exception {
		assertThrows(IOException.class, () -> guestIde.call(Guest.class, "move", "ops/Clash.txt", "ops/into"));
		assertEquals("Clash.txt text\n", Files.readString(root.resolve("ops/Clash.txt")));
		assertEquals("already here\n", Files.readString(root.resolve("ops/into/Clash.txt")));
		assertEquals("Clash.txt text\n", guestIde.call(Guest.class, "read", "ops/Clash.txt"));
	}

	@Test
	void aFileRenamedOnTheHostReachesTheGuest() throws Exception {
		guestIde.call(Guest.class, "read", "ops/HostNamed.txt");
		VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(root.resolve("ops/HostNamed.txt").toString());
		ApplicationManager.getApplication().runWriteAction((Computable<Object>) () -> {
			try {
				file.rename(this, "HostRenamed.txt");
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			return null;
		});
		assertEquals("HostRenamed.txt", guestIde.call(Guest.class, "awaitChild", "ops", "HostRenamed.txt"));
		assertEquals("HostNamed.txt text\n", guestIde.call(Guest.class, "read", "ops/HostRenamed.txt"));
		guestIde.call(Guest.class, "awaitGone", "ops/HostNamed.txt");
	}

	@Test
	void aFileChangedOnTheHostsDiskReachesTheGuest() throws Exception {
		guestIde.call(Guest.class, "read", "ops/Changed.txt");
		Files.writeString(root.resolve("ops/Changed.txt"), "changed on disk\n");
		Files.writeString(root.resolve("ops/Added.txt"), "added on disk\n");
		LocalFileSystem.getInstance().refreshAndFindFileByPath(root.toString()).refresh(false, true);
		assertEquals("changed on disk\n", guestIde.call(Guest.class, "awaitText", "ops/Changed.txt", "changed on disk\n"));
		assertEquals("Added.txt", guestIde.call(Guest.class, "awaitChild", "ops", "Added.txt"));
	}

	/** The guest's Find in Path (SessionFindInPathAction) searches the host's files through the server. */
	@Test
	void findInPathFindsTextInHostFiles() throws Exception {
		String found = (String) guestIde.call(Guest.class, "findInPath", "leaf");
		assertTrue(found.endsWith("src/deep/Leaf.txt:1:1  leaf"), found);
	}

	/** A file outside the shared folders opened on the host is published under "Other Files" (ExternalFileManager). */
	@Test
	void aHostFileOutsideTheSharedFoldersReachesTheGuest() throws Exception {
		guestIde.call(Guest.class, "codeAlone"); // following would load the file on the shared Swing thread
		Path outside = Files.createTempDirectory("outside").resolve("Outside.txt");
		Files.writeString(outside, "outside text\n");
		VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(outside.toString());
		com.intellij.openapi.fileEditor.FileEditorManager editors = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(host.project);
		javax.swing.SwingUtilities.invokeAndWait(() -> editors.openFile(file, true));
		try {
			String uri = com.privavik.codetogether.support.Ides.await(() -> java.util.Optional.ofNullable(host.modules.toURI(file)), "the file's uri");
			assertTrue(uri.endsWith("/Other%20Files/Outside.txt"), uri);
			assertEquals("outside text\n", guestIde.call(Guest.class, "readOther", uri));
		} finally {
			javax.swing.SwingUtilities.invokeAndWait(() -> editors.closeFile(file));
		}
	}

	// ------------------------------------------------------------------ the guest's side

	/** Runs in the second IDE. */
	public static final class Guest {
		private static String uuid;

		public static void joined(String sessionId) {
			uuid = sessionId;
		}

		private static ClSession session() {
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		/** The session project's content root, as its project view shows it. */
		private static VirtualFile root() {
			VirtualFile[] roots = Arrays.stream(ProjectRootManager.getInstance(session().project).getContentRoots())
					.filter(r -> !r.getName().equals(OTHER)).toArray(VirtualFile[]::new);
			assertEquals(1, roots.length);
			assertTrue(roots[0] instanceof SessionVirtualFile);
			return roots[0];
		}

		/** The tree under that file of the content root: name[files by name, then folders by name]; null if absent. */
		public static String tree(String relativePath) {
			VirtualFile file = find(relativePath);
			return file == null ? null : describe(file);
		}

		private static String describe(VirtualFile file) {
			if (!file.isDirectory()) {
				return file.getName();
			}
			VirtualFile[] children = file.getChildren();
			Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? 1 : -1)
					: a.getName().compareTo(b.getName()));
			StringBuilder text = new StringBuilder(file.getName()).append('[');
			for (int i = 0; i < children.length; i++) {
				text.append(i > 0 ? ", " : "").append(describe(children[i]));
			}
			return text.append(']').toString();
		}

		private static VirtualFile find(String relativePath) {
			return root().findFileByRelativePath(relativePath);
		}

		// The file operations run in a write action off the Swing thread: both IDEs share this JVM's one Swing
		// thread, which the host needs to answer them (see RoomsTest.openOnHost).

		/** New Directory, then New File in it. */
		public static void create(String folder, String file) throws Exception {
			write(() -> root().createChildDirectory(Guest.class, folder).createChildData(Guest.class, file));
		}

		public static void delete(String relativePath) throws Exception {
			write(() -> {
				find(relativePath).delete(Guest.class);
				return null;
			});
		}

		public static void copy(String relativePath, String folder, String name) throws Exception {
			write(() -> find(relativePath).copy(Guest.class, find(folder), name));
		}

		public static void rename(String relativePath, String name) throws Exception {
			write(() -> {
				find(relativePath).rename(Guest.class, name);
				return null;
			});
			settle();
		}

		/**
		 * Lets the Swing thread apply the host's move notice (ClFileSystemClient) before the next read: that read
		 * holds the file's lock while the host answers on the same, shared, Swing thread.
		 */
		private static void settle() throws Exception {
			javax.swing.SwingUtilities.invokeAndWait(() -> { });
		}

		public static void move(String relativePath, String folder) throws Exception {
			write(() -> {
				find(relativePath).move(Guest.class, find(folder));
				return null;
			});
			settle();
		}

		/** Find in Path in the session project: types the text in its window and lists the matches once done. */
		public static String findInPath(String text) throws Exception {
			com.privavik.codetogether.support.Ides.perform(session().project, "FindInPath");
			com.intellij.openapi.ui.DialogWrapper dialog = com.privavik.codetogether.support.Ides.awaitDialog("Find in Session Files");
			try {
				javax.swing.SwingUtilities.invokeAndWait(() -> ((javax.swing.JTextField) named(dialog.getRootPane(), "findText")).setText(text));
				waitUntil(() -> ((javax.swing.JLabel) named(dialog.getRootPane(), "status")).getText().matches("\\d+ match(es)?"), "the search");
				javax.swing.ListModel<?> matches = ((javax.swing.JList<?>) named(dialog.getRootPane(), "results")).getModel();
				return String.valueOf(matches.getElementAt(0)) + (matches.getSize() == 1 ? "" : " and more");
			} finally {
				javax.swing.SwingUtilities.invokeAndWait(() -> dialog.close(com.intellij.openapi.ui.DialogWrapper.CANCEL_EXIT_CODE));
			}
		}

		private static java.awt.Component named(java.awt.Container in, String name) {
			for (java.awt.Component c : in.getComponents()) {
				java.awt.Component found = name.equals(c.getName()) ? c : c instanceof java.awt.Container ? named((java.awt.Container) c, name) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		public static void awaitGone(String relativePath) {
			waitUntil(() -> find(relativePath) == null, relativePath + " to go");
		}

		private static Object write(com.intellij.openapi.util.ThrowableComputable<Object, Exception> action)
				throws Exception {
			Exception[] failure = new Exception[1];
			Object result = ApplicationManager.getApplication().runWriteAction((Computable<Object>) () -> {
				try {
					return action.compute();
				} catch (Exception e) {
					failure[0] = e;
					return null;
				}
			});
			if (failure[0] != null) {
				throw failure[0];
			}
			return result;
		}

		public static String awaitText(String relativePath, String text) throws Exception {
			waitUntil(() -> {
				try {
					return text.equals(read(relativePath));
				} catch (Exception e) {
					return false;
				}
			}, relativePath + " to read " + text);
			return read(relativePath);
		}

		public static String awaitChild(String folder, String name) {
			waitUntil(() -> find(folder).findChild(name) != null, name + " in " + folder);
			return find(folder).findChild(name).getName();
		}

		/** Reads the file of the uri off the Swing thread; then the session project shows its "Other Files" root. */
		public static String readOther(String uri) throws Exception {
			String text = new String(session().toFile(uri).contentsToByteArray(), StandardCharsets.UTF_8);
			waitUntil(() -> Arrays.stream(ProjectRootManager.getInstance(session().project).getContentRoots())
					.anyMatch(r -> r.getName().equals(OTHER) && r.findChild("Outside.txt") != null), "the Other Files root");
			return text;
		}

		/** "Go to your own cursor": the guest stops following the host's editor. */
		public static void codeAlone() throws Exception {
			com.privavik.codetogether.idetoide.apis.IClRoomService rooms = session().clientService.getConnection()
					.getService(com.privavik.codetogether.idetoide.apis.IClRoomService.class).get(10, TimeUnit.SECONDS);
			waitUntil(() -> rooms.getKnownRooms().length > 0, "the guest's rooms");
			rooms.codeAlone();
		}

		/** Reads a file of the session off the Swing thread, as its editor would load it. */
		public static String read(String relativePath) throws Exception {
			return new String(find(relativePath).contentsToByteArray(), StandardCharsets.UTF_8);
		}
	}
}
