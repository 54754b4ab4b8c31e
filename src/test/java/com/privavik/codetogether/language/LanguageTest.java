package com.privavik.codetogether.language;

import static com.privavik.codetogether.editing.EditingTest.Guest.editor;
import static com.privavik.codetogether.editing.EditingTest.Guest.session;
import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.LanguageCallHierarchy;
import com.intellij.ide.hierarchy.LanguageTypeHierarchy;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.indexing.FindSymbolParameters;
import com.privavik.codetogether.idetoide.structure.SessionStructureViewFactory;
import com.privavik.codetogether.idetoide.symbol.GotoSessionSymbolContributor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.editing.EditingTest;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.eclipse.lsp4j.Hover;
import com.privavik.eclipse.lsp4j.HoverParams;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.PrepareRenameParams;
import com.privavik.eclipse.lsp4j.ReferenceContext;
import com.privavik.eclipse.lsp4j.ReferenceParams;
import com.privavik.eclipse.lsp4j.RenameParams;
import com.privavik.eclipse.lsp4j.services.TextDocumentService;

import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;
import org.wso2.lsp4intellij.utils.DocumentUtils;

/**
 * Language features for a guest in a second IDE: its requests go over the session's LSP channel and the replacement
 * server to the host's language server, whose handlers answer from the host's (text-scanning) language engine.
 */
public class LanguageTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	/**
	 * "greet" occurs first at the declaration (offset 25) and last at the call inside run()
	 * (offset 58). "Greeter" does not match, because the search is case-sensitive.
	 */
	static final String CODE = "class Greeter {\n    void greet() {\n    }\n    void run() { greet(); }\n}\n";

	private static SecondIde guestIde;
	/**
	 * Set per test and ended in end() after each test.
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
		// Skipped when a test failed before hosting, or when the session is already gone.
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			// The guest must close the ended project so the next test's join starts fresh.
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	/** Go to declaration on a call opens the method's declaration. */
	@Test
	void goToDeclarationMovesToTheMethod() throws Exception {
		hostWithGuestIn(CODE);
		// With the caret on the call at 58, the caret is expected to land on the declaration at
		// 25.
		assertEquals(CODE.indexOf("greet"), guestIde.call(Guest.class, "goTo", "GotoDeclaration", CODE.lastIndexOf("greet")));
	}

	/** Go to Implementation on an interface opens the class implementing it. */
	@Test
	void goToImplementationMovesToTheClass() throws Exception {
		String code = "interface Shape {\n}\nclass Box implements Shape {\n}\n";
		VirtualFile file = hostWithGuestIn(code);
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		assertEquals(code.indexOf("Box"), guestIde.call(Guest.class, "goTo", "GotoImplementation", code.indexOf("Shape")));
	}

	/** Go to Symbol lists the host's declaration, and choosing it opens it. */
	@Test
	void goToSymbolOpensTheHostsDeclaration() throws Exception {
		hostWithGuestIn(CODE);
		assertEquals(CODE.indexOf("greet"), guestIde.call(Guest.class, "gotoSymbol", "greet"));
	}

	/** The structure view of the guest's file lists the host's declarations. */
	@Test
	void structureViewListsTheDeclarations() throws Exception {
		hostWithGuestIn(CODE);
		// All three names are direct children of the root, with the methods alongside the class.
		assertEquals(List.of("Greeter", "greet", "run"), guestIde.call(Guest.class, "structure"));
	}

	/** A hover request from the guest's language client gets the host's declaration line. */
	@Test
	void hoverShowsTheDeclaration() throws Exception {
		hostWithGuestIn(CODE);
		// The hover holds the declaration line as inline code.
		assertEquals("`void greet() {`", guestIde.call(Guest.class, "hover", CODE.lastIndexOf("greet")));
	}

	/** The guest's Basic completion lists the host's words; the chosen one lands in both documents. */
	@Test
	void completionInsertsTheChosenWord() throws Exception {
		// The call becomes "gre }", and choosing "greet" turns it into "greet }".
		String code = CODE.replace("greet(); }", "gre }"), completed = CODE.replace("greet(); }", "greet }");
		VirtualFile file = hostWithGuestIn(code);
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		// The caret goes right after "gre". The list is ordered with "greet" before "Greeter".
		assertEquals(List.of("greet", "Greeter"), guestIde.call(Guest.class, "completeFirst", code.indexOf("gre }") + 3));
		guestIde.call(Guest.class, "awaitText", completed);
		waitUntil(() -> completed.equals(FileDocumentManager.getInstance().getDocument(file).getText()), "the host's document completed");
	}

	/** A brace the host's inspection finds unmatched is underlined in the guest's editor with its message. */
	@Test
	void hostProblemShownOnTheGuest() throws Exception {
		String code = "class A {\n}\n}\n";
		hostWithGuestIn(code);
		// The stray brace is at offset 12, so the expected entry is "12 Unmatched '}'".
		assertEquals(List.of(code.lastIndexOf('}') + " Unmatched '}'"), guestIde.call(Guest.class, "problems"));
	}

	/** The guest's Reformat Code formats the host's document, whose edits come back to the guest's. */
	@Test
	void reformatFormatsBothDocuments() throws Exception {
		// Reformatting drops the trailing spaces on both lines.
		VirtualFile file = hostWithGuestIn("class A {   \n}  \n");
		guestIde.call(Guest.class, "reformat");
		waitUntil(() -> "class A {\n}\n".equals(String.valueOf(FileDocumentManager.getInstance().getDocument(file).getText())),
				"the host's document to be formatted");
		guestIde.call(Guest.class, "awaitText", "class A {\n}\n");
	}

	/** The guest's call hierarchy of a method shows the method calling it, found by the host. */
	@Test
	void callHierarchyShowsTheCaller() throws Exception {
		hostWithGuestIn(CODE);
		// Call hierarchy labels hold the method name followed by " ()".
		assertEquals(List.of("run ()"), guestIde.call(Guest.class, "hierarchy", true, CODE.indexOf("greet")));
	}

	/** The guest's type hierarchy of a class shows the interface it implements, found by the host. */
	@Test
	void typeHierarchyShowsTheSupertype() throws Exception {
		String code = "interface Shape {\n}\nclass Box implements Shape {\n}\n";
		hostWithGuestIn(code);
		assertEquals(List.of("Shape"), guestIde.call(Guest.class, "hierarchy", false, code.indexOf("Box")));
	}

	/** A references request from the guest's language client gets the call of the method. */
	@Test
	void referencesListTheCall() throws Exception {
		hostWithGuestIn(CODE);
		// Only the call, at offset 58, is expected back.
		assertEquals(List.of(CODE.lastIndexOf("greet")), guestIde.call(Guest.class, "references", CODE.indexOf("greet")));
	}

	/** A rename from the guest's language client renames the method and its call in both documents. */
	@Test
	void renameRenamesInBothDocuments() throws Exception {
		VirtualFile file = hostWithGuestIn(CODE);
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		// The placeholder is the current name at the call.
		assertEquals("greet", guestIde.call(Guest.class, "rename", CODE.lastIndexOf("greet"), "hello"));
		String renamed = CODE.replace("greet", "hello");
		waitUntil(() -> renamed.equals(FileDocumentManager.getInstance().getDocument(file).getText()), "the host's document renamed");
		guestIde.call(Guest.class, "awaitText", renamed);
	}

	/** Hosts with a guest admitted at once; the guest opens the host's Greeter.java, holding the text, in an editor. */
	private VirtualFile hostWithGuestIn(String text) throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		host = Ides.host(openProject("host"));
		// Written before the guest joins, so the file is already in the shared project.
		Files.writeString(Paths.get(host.project.getBasePath(), "Greeter.java"), text);
		// A refresh is needed because the file was written outside the virtual file system.
		VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(host.project.getBasePath() + "/Greeter.java");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		String guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		IRoomService rooms = host.clientService.getService(IRoomService.class).get(10, TimeUnit.SECONDS);
		// The guest opens the file only once the host lists it in a room.
		waitUntil(() -> Arrays.stream(rooms.getKnownRooms()).anyMatch(r -> r.contains(guestId)), "the guest in the rooms");
		// The URI comes from the host's modules, in the form the guest resolves.
		guestIde.call(EditingTest.Guest.class, "open", host.uuid, host.modules.toURI(file));
		return file;
	}

	/** Runs in the second IDE: the guest's editor. */
	public static final class Guest {
		/** The user puts the caret at the offset and performs the go-to action; the caret's offset after. */
		public static int goTo(String action, int offset) throws Exception {
			Editor editor = editor();
			// Caret moves are done on the event thread.
			SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(offset));
			assertTrue(perform(session().project, action).get(10, TimeUnit.SECONDS));
			// The caret's new offset must differ from the start offset; if the target equals it,
			// this waits until timeout.
			waitUntil(() -> editor.getCaretModel().getOffset() != offset, "the caret to move");
			return editor.getCaretModel().getOffset();
		}

		/** The user types the name in Go to Symbol and picks the only item; the caret's offset after. */
		public static int gotoSymbol(String name) throws Exception {
			Editor editor = editor();
			Project project = session().project;
			// The pattern is set on the project as Go to Symbol's popup keeps it, before the
			// contributor is asked.
			project.putUserData(ChooseByNamePopup.CURRENT_SEARCH_PATTERN, name);
			GotoSessionSymbolContributor contributor = new GotoSessionSymbolContributor();
			List<NavigationItem> items = new ArrayList<>();
			contributor.processNames(n -> true, GlobalSearchScope.projectScope(project), null);
			contributor.processElementsWithName(name, item -> items.add((NavigationItem) item),
					FindSymbolParameters.wrap(name, project, false));
			// Exactly one declaration with the name is expected.
			assertEquals(1, items.size());
			SwingUtilities.invokeAndWait(() -> items.get(0).navigate(true));
			// The wait ends on a non-zero offset, so the target must not be at offset 0.
			waitUntil(() -> editor.getCaretModel().getOffset() != 0, "the caret to move");
			return editor.getCaretModel().getOffset();
		}

		/** The names the structure view of the open file shows. */
		public static List<String> structure() throws Exception {
			Editor editor = editor();
			PsiFile file = PsiManager.getInstance(session().project).findFile(FileDocumentManager.getInstance().getFile(editor.getDocument()));
			TreeBasedStructureViewBuilder builder = (TreeBasedStructureViewBuilder) new SessionStructureViewFactory().getStructureViewBuilder(file);
			return Arrays.stream(builder.createStructureViewModel(editor).getRoot().getChildren())
					.map(e -> e.getPresentation().getPresentableText()).collect(Collectors.toList());
		}

		/** The hover text at the offset, as the language client gets it. */
		public static String hover(int offset) throws Exception {
			EditorEventManager manager = EditorEventManagerBase.forEditor(editor());
			Hover hover = IntellijLanguageClient.getServerWrapperFor(session().project).getServer().getTextDocumentService()
					.hover(new HoverParams(manager.getIdentifier(), DocumentUtils.offsetToLSPPos(manager.getEditor(), offset)))
					.get(10, TimeUnit.SECONDS);
			// The hover's content is taken as markup, the right side of the either.
			return hover.getContents().getRight().getValue().trim();
		}

		/** The user puts the caret at the offset, performs Basic completion and chooses the first item; the items shown. */
		public static List<String> completeFirst(int offset) throws Exception {
			Editor editor = editor();
			SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(offset));
			assertTrue(perform(session().project, "CodeCompletion").get(10, TimeUnit.SECONDS));
			// The lookup appears asynchronously after the action.
			LookupImpl lookup = await(() -> Optional.ofNullable((LookupImpl) LookupManager.getInstance(session().project).getActiveLookup()),
					"the completion list");
			// The first item is chosen with Enter.
			SwingUtilities.invokeAndWait(() -> lookup.finishLookup('\n', lookup.getItems().get(0)));
			return lookup.getItems().stream().map(LookupElement::getLookupString).collect(Collectors.toList());
		}

		/** The problems the guest's editor shows: each highlighter's offset and tooltip. */
		public static List<String> problems() throws Exception {
			Editor editor = editor();
			// Only highlighters with a string tooltip count. The wait lasts until at least one is
			// shown.
			return await(() -> Optional.of(Arrays.stream(editor.getMarkupModel().getAllHighlighters()).filter(h -> h.getErrorStripeTooltip() instanceof String)
					.map(h -> h.getStartOffset() + " " + h.getErrorStripeTooltip()).collect(Collectors.toList())).filter(l -> !l.isEmpty()),
					"the problems shown");
		}

		/** The labels under the root of the hierarchy the guest's provider shows for the element at the offset. */
		public static List<String> hierarchy(boolean calls, int offset) throws Exception {
			Editor editor = editor();
			SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(offset));
			PsiFile file = PsiManager.getInstance(session().project).findFile(FileDocumentManager.getInstance().getFile(editor.getDocument()));
			HierarchyProvider provider = (calls ? LanguageCallHierarchy.INSTANCE : LanguageTypeHierarchy.INSTANCE).forLanguage(file.getLanguage());
			HierarchyBrowser browser = provider.createHierarchyBrowser(file.findElementAt(offset));
			// Activation lets the browser build its tree; its rows fill in asynchronously, hence
			// the wait below.
			provider.browserActivated(browser);
			// The labels come from the root's children in the first visible tree, and the wait
			// lasts until there is at least one.
			return await(() -> Optional.of(Collections.list(((DefaultMutableTreeNode) shownTree(browser.getComponent()).getModel().getRoot())
					.children()).stream().map(n -> ((DefaultMutableTreeNode) n).getUserObject().toString()).collect(Collectors.toList()))
					.filter(labels -> !labels.isEmpty()), "the hierarchy");
		}

		private static JTree shownTree(Container container) {
			for (Component c : container.getComponents()) {
				// Depth first, skipping invisible components together with everything inside them.
				JTree tree = !c.isVisible() ? null : c instanceof JTree ? (JTree) c : c instanceof Container ? shownTree((Container) c) : null;
				if (tree != null) {
					return tree;
				}
			}
			return null;
		}

		private static TextDocumentService service() throws Exception {
			return IntellijLanguageClient.getServerWrapperFor(session().project).getServer().getTextDocumentService();
		}

		/** The offsets of the references the language client gets for the offset. */
		public static List<Integer> references(int offset) throws Exception {
			EditorEventManager manager = EditorEventManagerBase.forEditor(editor());
			// The request asks for the declaration to be included as well.
			return service().references(new ReferenceParams(manager.getIdentifier(), DocumentUtils.offsetToLSPPos(manager.getEditor(), offset),
					new ReferenceContext(true))).get(10, TimeUnit.SECONDS).stream()
					.map(l -> DocumentUtils.LSPPosToOffset(manager.getDocument(), l.getRange().getStart())).collect(Collectors.toList());
		}

		/** Prepares a rename at the offset and renames to the name, as the language client would; the prepared placeholder. */
		public static String rename(int offset, String name) throws Exception {
			EditorEventManager manager = EditorEventManagerBase.forEditor(editor());
			Position position = DocumentUtils.offsetToLSPPos(manager.getEditor(), offset);
			String placeholder = service().prepareRename(new PrepareRenameParams(manager.getIdentifier(), position))
					.get(10, TimeUnit.SECONDS).getRight().getPlaceholder();
			service().rename(new RenameParams(manager.getIdentifier(), position, name)).get(10, TimeUnit.SECONDS);
			return placeholder;
		}

		public static void awaitText(String text) throws Exception {
			waitUntil(() -> text.equals(editor().getDocument().getText()), "the guest's document to hold " + text);
		}

		public static void reformat() throws Exception {
			editor();
			assertTrue(perform(session().project, "ReformatCode").get(10, TimeUnit.SECONDS));
		}
	}
}
