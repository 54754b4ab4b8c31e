/*
 * Finds the tests in one IDE file and turns them into Test records grouped by URI.
 * readTestsFromFile resolves the file's PSI and document under read actions. It takes candidates
 * either from the first language helper that supports the file or from a scan of classes and
 * methods, then keeps only those with a run line marker whose tooltip mentions running a test. It
 * emits a file-level test, an extra directory-level parent for Python files, and one test per
 * confirmed element. Ids are slash-joined paths built recursively by getTestId, and parents are
 * found by cutting the last segment, so ids and parent links stay consistent. The session root is
 * built once in the constructor, and every file test hangs under it unless a directory parent
 * replaces it.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.binding.handler.KindFactory;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.helper.AbstractTestHelper;
import com.privavik.codetogether.test.helper.KotlinTestHelper;
import com.privavik.codetogether.test.helper.PhpTestHelper;
import com.privavik.codetogether.test.helper.PythonTestHelper;
import com.privavik.codetogether.util.LanguageUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.google.gson.internal.LinkedTreeMap;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.daemon.impl.LineMarkersPass;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.testIntegration.TestFinderHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class detects and describes tests in the given file
 */
public class TestDetector {

	// class name of the line marker provider used to confirm test candidates
	private static final String RUN_LINE_MARKER_PROVIDER_ID = "com.intellij.execution.lineMarker.RunLineMarkerProvider";

	private final Session session;
	/**
	 * A HashSet has no fixed iteration order, so if more than one helper accepts a file, which one
	 * supplies the candidates is not determined.
	 */
	private final Set<AbstractTestHelper> testHelpers = new HashSet<>();

	// internal representation of session root element
	private final Pair<String, TestsMonitor.TestHandler> root;

	/**
	 * The session must be assigned before createRoot runs, because createRoot reads the session's
	 * uuid, project and modules.
	 */
	public TestDetector(Session session, TestsMonitor testsMonitor) {

		this.session = session;
		root = createRoot();

		// initialize special test helpers
		testHelpers.add(new PhpTestHelper(session, testsMonitor));
		testHelpers.add(new PythonTestHelper(session, testsMonitor));
		testHelpers.add(new KotlinTestHelper(session, testsMonitor));
	}

	/**
	 * Detects and describes tests in the given file
	 */
	public Map<String, List<TestsMonitor.TestHandler>> readTestsFromFile(VirtualFile file) {

		// Gson's LinkedTreeMap iterates in insertion order, so for Python the directory entry
		// comes before the file entry. Each early return below hands back this map empty.
		final Map<String, List<TestsMonitor.TestHandler>> testsByUri = new LinkedTreeMap<>();

		if (file == null || session == null)
			return testsByUri;

		final String uri = session.modules.toURI(file);
		if (uri == null)
			return testsByUri;

		final PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(session.project).findFile(file));
		if (psiFile == null)
			return testsByUri;

		// retrieve the document of the file
		final Document document = ReadAction.compute(() -> PsiDocumentManager.getInstance(session.project).getDocument(psiFile));
		if (document == null)
			return testsByUri;

		// retrieve all tests defined in the file
		final List<PsiElement> testCandidates = ReadAction.compute(() -> getTestElements(psiFile));
		// A helper may return null as well as an empty list; both mean the file has no tests.
		if (testCandidates == null || testCandidates.isEmpty())
			return testsByUri;

		// assert the tests are in fact tests
		final Map<PsiElement, LineMarkerInfo<?>> confirmedTests = confirmElementsUsingMarkers(psiFile, testCandidates);
		// Candidates without a matching run marker are dropped here, so a file with candidates but
		// no confirmed tests yields nothing, not even a file entry.
		if (confirmedTests.isEmpty())
			return testsByUri;

		// Python tests get their parent directory as an extra parent
		final String customParentId = ReadAction.compute(() -> {
			// For Python, a test for the containing directory is stored under the directory's own
			// URI. Its id is returned so that the file test is parented to the directory instead
			// of the session root.
			if (LanguageUtils.isPython(psiFile)) {
				final PsiDirectory parentDir = psiFile.getParent();
				if (parentDir != null) {
					// create a test for the parent directory
					final Test testForDir = createTestForDirectory(uri, parentDir);

					final String dirUri = session.modules.toURI(parentDir.getVirtualFile());
					List<TestsMonitor.TestHandler> tests = testsByUri.computeIfAbsent(dirUri, k -> new ArrayList<>());
					tests.add(new TestsMonitor.TestHandler(testForDir, psiFile));

					return testForDir.id;
				}
			}
			return null;
		});

		// The file test is added before the element tests, so each URI's list starts with its file
		// entry.
		final List<TestsMonitor.TestHandler> testsForUri = testsByUri.computeIfAbsent(uri, k -> new ArrayList<>());

		// create test for the whole file
		final Test testForFile = createTestForFile(uri, psiFile);
		if (customParentId != null)
			testForFile.parentId = customParentId;
		testsForUri.add(new TestsMonitor.TestHandler(testForFile, psiFile));

		// assign tests to the file
		for (Map.Entry<PsiElement, LineMarkerInfo<?>> testEntry : confirmedTests.entrySet()) {
			// Iteration follows the candidate order, because confirmElementsUsingMarkers fills a
			// LinkedHashMap.
			final PsiElement element = testEntry.getKey();

			// create specialized test element that is based on underlying element (class,
			// method, function)
			final Test test = createTestForElement(uri, document, element, testEntry.getValue());
			testsForUri.add(new TestsMonitor.TestHandler(test, element));
		}

		return testsByUri;
	}

	/**
	 * Detects a unique test id that is based on structural elements
	 */
	@NotNull
	public String getTestId(String uri, @NotNull PsiElement element) {

		// Files and directories end the recursion: a file's id is the URI passed in, and a
		// directory's id is its module URI.
		if (element instanceof PsiFile)
			return uri;

		if (element instanceof PsiDirectory) {
			return session.modules.toURI(((PsiDirectory) element).getVirtualFile());
		}

		final String id = ReadAction.compute(() -> {
			PsiElement parent = null;

			final SymbolKind kind = KindFactory.getSymbolKind(element);
			// Methods, classes and functions skip any enclosing non-class elements and attach to
			// the nearest class or file. For example, method foo in class Bar in file U gets the
			// id U/Bar/foo, and Bar gets U/Bar.
			if (kind == SymbolKind.Method)
				parent = getMethodOrClassParent(element);
			else if (kind == SymbolKind.Function)
				parent = getFunctionParent(element);
			else if (kind == SymbolKind.Class)
				parent = getMethodOrClassParent(element);

			// Any other kind falls back to the direct PSI parent, which may add intermediate
			// segments to the id.
			if (parent == null)
				parent = element.getParent();

			if (element instanceof PsiNameIdentifierOwner) {
				final String name = ((PsiNameIdentifierOwner) element).getName();

				// If getName returns null, string concatenation appends the literal text "null".
				return getTestId(uri, parent) + "/" + name;

			} else {
				// Unnamed elements use their whole source text as the last segment.
				return getTestId(uri, parent) + "/" + element.getText();
			}
		});

		return id;
	}

	/**
	 * Returns test for root element (matches to session)
	 * 
	 * @return test for root element
	 */
	public Pair<String, TestsMonitor.TestHandler> getRoot() {
		return root;
	}

	/*
	 * internal representation of root
	 */
	private Pair<String, TestsMonitor.TestHandler> createRoot() {

		PsiElement psiProject = null;
		final String uri = "file:///" + session.uuid + "/" + session.project.getName();

		try {
			// If the project folder cannot be resolved, the error is logged and the root handler
			// keeps a null element; the root Test is still created.
			final VirtualFile projectFile = session.modules.toFile(uri);
			if (projectFile != null) {
				psiProject = ReadAction.compute(() -> PsiManager.getInstance(session.project).findDirectory(projectFile));
			}
		} catch (FileNotFoundException e) {
			CodeTogetherCore.log(e);
		}

		final Test test = new Test();
		test.id = uri;
		test.file = false;
		test.session = true;
		test.label = session.project.getName();

		return Pair.pair(uri, new TestsMonitor.TestHandler(test, psiProject));
	}

	/*
	 * use markers to confirm that the test candidates are in fact valid tests
	 */
	private Map<PsiElement, LineMarkerInfo<?>> confirmElementsUsingMarkers(PsiFile psiFile, List<PsiElement> testCandidates) {

		final Map<PsiElement, LineMarkerInfo<?>> confirmedTests = new LinkedHashMap<>();

		// use the RunLineMarkerProvider
		final LineMarkerProvider provider = LineMarkersPass.getMarkerProviders(psiFile.getLanguage(), session.project).stream().filter(nextProvider -> nextProvider.getClass().getName().equals(RUN_LINE_MARKER_PROVIDER_ID)).findFirst().orElse(null);

		// Without a run marker provider for the file's language nothing can be confirmed, so
		// readTestsFromFile returns an empty map.
		if (provider == null)
			return confirmedTests;

		testCandidates.forEach(element -> {
			final LineMarkerInfo<?> marker = ReadAction.compute(() -> {
				LineMarkerInfo<?> lineMarker = null;
				if (element instanceof PsiNameIdentifierOwner) {
					try {
						// Named elements are checked on their name identifier, because run markers
						// attach to that leaf rather than to the whole declaration.
						final PsiElement nameIdentifier = ((PsiNameIdentifierOwner) element).getNameIdentifier();
						if (nameIdentifier != null) {
							lineMarker = provider.getLineMarkerInfo(nameIdentifier);
							// If the fast lookup finds nothing, the slow marker pass is run for
							// that single identifier, and only its first marker is used.
							if (lineMarker == null) {
								final List<LineMarkerInfo> result = new ArrayList<>();
								provider.collectSlowLineMarkers(Collections.singletonList(nameIdentifier), result);
								if (result.size() > 0)
									lineMarker = result.get(0);
							}
						}
					} catch (Exception e) {
						// A failure while collecting markers is logged and the element is treated
						// as unconfirmed.
						CodeTogetherCore.log(e);
					}
				} else
					lineMarker = provider.getLineMarkerInfo(element);

				// The tooltip must contain "run test", ignoring case; any other marker from this
				// provider rejects the candidate.
				if (lineMarker != null && lineMarker.getLineMarkerTooltip() != null && lineMarker.getLineMarkerTooltip().toLowerCase().contains("run test"))
					return lineMarker;
				
				return null;
			});
			
			if (marker != null)
				confirmedTests.put(element, marker);
		});

		return confirmedTests;
	}

	/*
	 * returns test elements for file
	 */
	private List<PsiElement> getTestElements(PsiFile psiFile) {

		// The first helper whose isSupported accepts the file supplies all candidates, and the
		// generic scan below is skipped.
		for (AbstractTestHelper testHelper : testHelpers) {
			if (testHelper.isSupported(psiFile))
				return testHelper.getTestCandidates(psiFile);
		}

		// Only direct children of the file count as classes, so nested classes and their methods
		// are not scanned.
		final List<PsiElement> classes = Arrays.stream(psiFile.getChildren()).filter(child -> KindFactory.getSymbolKind(child) == SymbolKind.Class).collect(Collectors.toList());
		if (classes.isEmpty()) {
			// no classes: check the top-level elements directly
			return Arrays.stream(psiFile.getChildren()).filter(TestFinderHelper::isTest).collect(Collectors.toList());
		}

		else {
			final List<PsiElement> testsForClasses = new ArrayList<>();

			for (PsiElement classElement : classes) {
				// A class is listed only if it is itself a test, but its test methods are listed
				// either way.
				if (TestFinderHelper.isTest(classElement))
					testsForClasses.add(classElement);
				
				// collect all test methods from class
				final List<PsiElement> testMethods = Arrays.stream(classElement.getChildren()).filter(child -> KindFactory.getSymbolKind(child) == SymbolKind.Method && TestFinderHelper.isTest(child)).collect(Collectors.toList());
				testsForClasses.addAll(testMethods);
			}
			
			return testsForClasses;
		}
	}

	/*
	 * generate special test element for whole file
	 */
	@NotNull
	private Test createTestForFile(String uri, @NotNull PsiFile psiFile) {
		final String id = getTestId(uri, psiFile);

		final Test test = new Test();
		test.id = id;
		test.parentId = root.second.test.id;
		test.label = id.substring(id.lastIndexOf('/') + 1);
		test.file = true;

		return test;
	}

	/*
	 * generate special test element for whole psiDirectory
	 */
	@NotNull
	private Test createTestForDirectory(String uri, @NotNull PsiDirectory psiDirectory) {
		final String id = getTestId(uri, psiDirectory);

		final Test test = new Test();
		test.id = id;
		test.parentId = root.second.test.id;
		test.label = id.substring(id.lastIndexOf('/') + 1);
		// Directories are flagged as file-level entries, like files.
		test.file = true;

		return test;
	}

	/*
	 * generate special test element for given element
	 */
	@NotNull
	private Test createTestForElement(String uri, Document doc, @NotNull PsiElement element, LineMarkerInfo<?> marker) {
		final String id = getTestId(uri, element);

		final Test test = new Test();
		test.id = id;
		
		// get the clickable location
		final Range range = ReadAction.compute(() -> fromTextRange(marker.startOffset, marker.endOffset, doc));
		// Computes the marker's clickable range; the statement after it replaces this location
		// with the element's own range.
		test.location = new Location(uri, range);
		
		// but use of our "clausal" location
		test.location = getLocation(uri, element);
		// The parent id is everything before the last slash, so U/Bar/foo has parent U/Bar and
		// label foo, which matches the id getTestId gives the class.
		test.parentId = id.substring(0, id.lastIndexOf('/'));
		test.label = id.substring(id.lastIndexOf('/') + 1);
		test.description = detectDisplayName(element);
		test.file = false;

		return test;
	}

	/*
	 * generate Range instance using editor doc offsets
	 */
	private Range fromTextRange(int start, int end, Document document) {
		final Range range = new Range();

		// Converts absolute offsets to zero-based line and column. If a line starts at offset 40,
		// offset 45 becomes column 5 on that line.
		int startLine = document.getLineNumber(start);
		int startLineOffset = document.getLineStartOffset(startLine);
		range.setStart(new Position(startLine, start - startLineOffset));

		int endLine = document.getLineNumber(end);
		int endLineOffset = document.getLineStartOffset(endLine);
		range.setEnd(new Position(endLine, end - endLineOffset));
		return range;
	}

	/*
	 * detects test label from the @DisplayName annotation
	 */
	@Nullable
	private String detectDisplayName(@Nullable PsiElement element) {
		if (element != null && LanguageUtils.isJava(element)) {

			// Only Java is handled, and the annotation is read from the first child, recognised as
			// a modifier list by its toString prefix.
			final PsiElement modifierList = element.getFirstChild();

			return ReadAction.compute(() -> {
				if (modifierList != null && modifierList.toString().startsWith("PsiModifierList")) {
					for (PsiElement modifierElement : modifierList.getChildren()) {
						final String annotation = modifierElement.getText();

						if (annotation != null && annotation.startsWith("@DisplayName")) {
							// Takes the text between the first and the last double quote, so
							// @DisplayName("Adds two") gives Adds two; escaped quotes inside are
							// kept as written.
							final int firstIndex = annotation.indexOf('"');
							final int lastIndex = annotation.lastIndexOf('"');

							if (firstIndex > -1 && lastIndex > -1 && firstIndex < lastIndex)
								return annotation.substring(firstIndex + 1, lastIndex);
						}
					}
				}
				return null;
			});
		}

		return null;
	}
	
	/*
	 * detects clausal location of test (e.g. method) not matter if it is function, method or class
	 */
	private Location getLocation(String uri, PsiElement element) {

		if (element == null)
			return null;

		// A file is located at the very start of its document.
		if (element instanceof PsiFile)
			return new Location(uri, new Range(new Position(0, 0), new Position(0, 0)));

		// A directory has no document, so it gets no location.
		if (element instanceof PsiDirectory)
			return null;

		return ReadAction.compute(() -> {
			final Document doc = PsiDocumentManager.getInstance(session.project).getDocument(element.getContainingFile());

			if (doc != null) {

				final TextRange textRange = element.getTextRange();
				// The start uses the text offset, which for named elements is the name identifier.
				// The range therefore begins at the name and skips leading annotations and
				// modifiers, while the end is the element's true end.
				final int start = element.getTextOffset();
				final int end = textRange.getEndOffset();

				final Range range = fromTextRange(start, end, doc);
				return new Location(uri, range);
			}
			return null;
		});
	}

	/*
	 * returns parent element (class or file) for given function
	 */
	private PsiElement getFunctionParent(PsiElement element) {
		final PsiElement parent = element.getParent();

		// Walks up past enclosing functions and other non-class elements. A function nested in a
		// top-level function therefore gets the file as parent, giving U/inner rather than
		// U/outer/inner.
		if (parent instanceof PsiFile)
			return parent;

		final SymbolKind parentKind = KindFactory.getSymbolKind(parent);

		if (parentKind == SymbolKind.Class)
			return parent;

		return getFunctionParent(parent);
	}

	/*
	 * returns parent element (class or file) for given method or class
	 */
	private PsiElement getMethodOrClassParent(PsiElement element) {
		// Stops at the first class or file above the element, so a class nested in another class
		// gets an id under its outer class.
		final PsiElement parent = element.getParent();

		if (parent instanceof PsiFile)
			return parent;

		final SymbolKind kind = KindFactory.getSymbolKind(parent);
		if (kind == SymbolKind.Class) {
			return parent;
		}

		return getMethodOrClassParent(parent);
	}
}
