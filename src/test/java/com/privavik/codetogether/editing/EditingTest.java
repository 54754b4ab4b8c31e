package com.privavik.codetogether.editing;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.idea.Main;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult.ChangeApplied;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.services.FileEditService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.util.DiffMatchPatch;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.relayserver.ReplacementServer;

/**
 * Editing together: a guest in a second IDE and the host type in the same session file, each side's document follows
 * the other's, the guest's save reaches the host's disk and its close the host's editor; the host holds the server's
 * edit lock on a file while typing in it.
 */
public class EditingTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";

	private static SecondIde guestIde;
	private Session host;
	private String guestId;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			if (guestId != null) {
				guestIde.call(JoiningTest.Guest.class, "awaitEnded");
			}
		}
	}

	@Test
	void theGuestTypesAndTheHostsDocumentChanges() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");

		guestIde.call(Guest.class, "type", uri, 0, "Hi! ");
		Document document = FileDocumentManager.getInstance().getDocument(hostFile("Hello.txt"));
		waitUntil(() -> document.getText().equals("Hi! Hello from host\n"), "the host's document to change");
	}

	@Test
	void theHostTypesAndTheGuestsDocumentChanges() throws Exception {
		hostWithGuestIn("Hello.txt");
		hostTypesAtEnd("Hello.txt", "Bye\n");
		assertEquals("Hello from host\nBye\n", guestIde.call(Guest.class, "awaitText", "Hello from host\nBye\n"));
	}

	@Test
	void theGuestSavesAndTheHostsFileHoldsTheText() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");
		guestIde.call(Guest.class, "type", uri, 0, "Saved. ");
		Document document = FileDocumentManager.getInstance().getDocument(hostFile("Hello.txt"));
		waitUntil(() -> document.getText().startsWith("Saved. "), "the host's document to change");

		guestIde.call(Guest.class, "save");
		Path onDisk = Paths.get(host.project.getBasePath(), "Hello.txt");
		waitUntil(() -> read(onDisk).equals("Saved. Hello from host\n"), "the host's file to hold the text");
	}

	@Test
	void theGuestClosesTheFileAndTheHostsEditorCloses() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");
		VirtualFile file = hostFile("Hello.txt");
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));

		guestIde.call(Guest.class, "close", uri);
		waitUntil(() -> !FileEditorManager.getInstance(host.project).isFileOpen(file), "the host's editor to close");
	}

	/** The host holds the server's edit lock on a file while it keeps typing in it, and gives it back once it stops. */
	@Test
	void theHostTakesTheEditLockWhileTyping() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");
		String file = FileEditService.uriToMD5(uri);
		ReplacementServer server = server();
		hostTypesAtEnd("Hello.txt", "Mine\n");
		waitUntil(() -> server.isEditLocked(host.uuid, file), "the host to hold the lock");
		for (int i = 0; i < 10; i++) {
			Thread.sleep(500);
			assertTrue(server.isEditLocked(host.uuid, file), "the lock held while the host types");
			hostTypesAtEnd("Hello.txt", "Mine\n");
		}
		waitUntil(() -> !server.isEditLocked(host.uuid, file), "the host to release the lock");
	}

	/** A guest's patch that matches nowhere in the host's document is answered as a mismatch, so the guest syncs. */
	@Test
	void aPatchThatMatchesNowhereIsAnsweredAsAMismatch() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");
		IEditingService editing = host.clientService.getService(IEditingService.class).get(10, TimeUnit.SECONDS);
		DiffMatchPatch patcher = new DiffMatchPatch();
		String elsewhere = "Quite unrelated\n";
		String patch = host.clientService.getConnection().encrypt(
				patcher.patch_toText(patcher.patch_make(patcher.diff_main(elsewhere, "Quite unrelated!\n"))), false);
		assertEquals(ChangeApplied.appliedbadchecksum,
				editing.patch(uri, null, null, elsewhere.length() + "|" + patch, guestId).get(10, TimeUnit.SECONDS).result);
	}

	/** The host (the room's driver) selects text: the guest's editor of that file marks the same range. */
	@Test
	void theHostsSelectionShowsInTheGuestsEditor() throws Exception {
		hostWithGuestIn("Hello.txt");
		VirtualFile file = hostFile("Hello.txt");
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		Editor editor = FileEditorManager.getInstance(host.project).getSelectedTextEditor();
		SwingUtilities.invokeAndWait(() -> editor.getSelectionModel().setSelection(6, 10));
		guestIde.call(Guest.class, "awaitMarked", 6, 10);
	}

	/** A guest joining after the host typed gets the host's edit history (SessionStateService.getRecentlyModified). */
	@Test
	void aLaterGuestGetsTheHostsRecentlyModifiedFiles() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = Ides.host(openProject("host"));
		hostTypesAtEnd("Hello.txt", "Edited\n");
		String uri = host.modules.toURI(hostFile("Hello.txt"));
		com.privavik.codetogether.apis.IPresenceService presence = host.clientService.getService(com.privavik.codetogether.apis.IPresenceService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> !presence.getEditHistory().isEmpty(), "the host's edit history");
		// Closed: a joining guest follows the host into its open file, loading it on the Swing thread both IDEs share.
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).closeFile(hostFile("Hello.txt")));
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		assertEquals(uri, guestIde.call(Guest.class, "awaitRecentlyModified", host.uuid));
	}

	/** Enter after an opening bracket in the guest's editor indents the new line (ClFileIndentProvider). */
	@Test
	void enterAfterABracketIndentsTheGuestsNewLine() throws Exception {
		String uri = hostWithGuestIn("Hello.txt");
		guestIde.call(Guest.class, "type", uri, 0, "if {");
		assertEquals("if {\n    Hello from host\n", guestIde.call(Guest.class, "enter", 4));
	}

	private void hostTypesAtEnd(String name, String text) throws Exception {
		VirtualFile file = hostFile(name);
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		Editor editor = FileEditorManager.getInstance(host.project).getSelectedTextEditor();
		SwingUtilities.invokeAndWait(() -> WriteCommandAction.runWriteCommandAction(host.project,
				() -> editor.getDocument().insertString(editor.getDocument().getTextLength(), text)));
	}

	private static String read(Path path) {
		try {
			return Files.readString(path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ------------------------------------------------------------------ the host's side

	/** Hosts with a guest admitted at once; the guest opens the host's file in an editor; its session URI. */
	private String hostWithGuestIn(String name) throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = Ides.host(openProject("host"));
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		IRoomService rooms = host.clientService.getService(IRoomService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> Arrays.stream(rooms.getKnownRooms()).anyMatch(r -> r.contains(guestId)),
				"the guest in the host's rooms");
		String uri = host.modules.toURI(hostFile(name));
		guestIde.call(Guest.class, "open", host.uuid, uri);
		return uri;
	}

	private VirtualFile hostFile(String name) {
		return LocalFileSystem.getInstance().refreshAndFindFileByPath(host.project.getBasePath() + "/" + name);
	}

	// ------------------------------------------------------------------ the guest's side

	/** Runs in the second IDE: the guest's editor. */
	public static final class Guest {
		private static String uuid;

		/** The guest's session, the one its editor was last opened in. */
		public static ClSession session() {
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		/**
		 * Opens the session file in an editor. Both IDEs share this JVM's Swing thread, where the host answers: the
		 * file is read first off it, as the project view would have.
		 */
		public static void open(String sessionId, String uri) throws Exception {
			uuid = sessionId;
			VirtualFile file = session().toFile(uri);
			file.contentsToByteArray();
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(session().project).openFile(file, true));
		}

		public static Editor editor() {
			return await(() -> Optional.ofNullable(FileEditorManager.getInstance(session().project).getSelectedTextEditor()),
					"the guest's editor");
		}

		/** Types at the offset, as the keyboard would. */
		public static void type(String uri, int offset, String text) throws Exception {
			Editor editor = editor();
			SwingUtilities.invokeAndWait(() -> WriteCommandAction.runWriteCommandAction(session().project,
					() -> editor.getDocument().insertString(offset, text)));
		}

		/** The user closes the file's editor. */
		public static void close(String uri) throws Exception {
			VirtualFile file = session().toFile(uri);
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(session().project).closeFile(file));
		}

		/** The user's save (Save All). */
		public static void save() throws Exception {
			assertTrue(ActionManager.getInstance().performAction("SaveAll", Main.dataContext(session().project), "Test"));
		}

		/** Enter typed at the offset; the document's text after it. */
		public static String enter(int offset) throws Exception {
			Editor editor = editor();
			SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(offset));
			assertTrue(ActionManager.getInstance().performAction("EditorEnter", Main.dataContext(session().project), "Test"));
			return editor.getDocument().getText();
		}

		public static void awaitMarked(int start, int end) {
			Editor editor = editor();
			waitUntil(() -> Arrays.stream(editor.getMarkupModel().getAllHighlighters())
					.anyMatch(h -> h.getStartOffset() == start && h.getEndOffset() == end), "the guest's editor to mark the range");
		}

		public static String awaitRecentlyModified(String sessionId) throws Exception {
			uuid = sessionId;
			com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient presence = session().clientService.getConnection()
					.getService(com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient.class).get(10, TimeUnit.SECONDS);
			waitUntil(() -> !presence.getEditHistory().isEmpty(), "the guest's recently modified files");
			return presence.getEditHistory().get(0).uri;
		}

		public static String awaitText(String text) throws Exception {
			Editor editor = editor();
			waitUntil(() -> editor.getDocument().getText().equals(text), "the guest's document to read " + text);
			return editor.getDocument().getText();
		}
	}
}
