package com.privavik.codetogether.idetoide.search;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.SearchInWorkspaceOptions;
import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.apis.structs.SearchMatch;
import com.privavik.codetogether.idetoide.apis.IClSearchInWorkspaceServer;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.util.GlobToRegex;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.find.FindModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Find in Path for a session project. The text is searched on the host (the session's
 * search-in-workspace service, the text encrypted like all session content), and the matches are
 * listed as they arrive through RemoteSearchBinding; choosing one opens its session file there.
 * Editing the text or an option starts a new search and cancels the running one.
 * <p>
 * The window is not modal. The model is updated from the window before each search, so it keeps
 * the last text and options.
 */
public class SessionFindUIHelper {

	/** Quiet time after an edit before the search starts. */
	private static final int SEARCH_DELAY_MS = 300;
	/**
	 * Session file URIs are this prefix, the session uuid, then the path below the session.
	 */
	private static final String URI_PREFIX = "file:///";

	private final ClSession session;
	private final Project project;
	private FindModel model;
	private Runnable okHandler;
	private SessionFindDialog dialog;

	/** Counts the searches started; results of an older one are ignored. Swing thread only. */
	private int generation;
	/**
	 * Set only once the host returned the id and the search was still current; null when nothing
	 * needs cancelling.
	 */
	private Integer activeSearchId;
	private IClSearchInWorkspaceServer activeServer;

	public SessionFindUIHelper(ClSession session, Project project, FindModel model, Runnable okHandler) {
		this.session = session;
		this.project = project;
		this.model = model;
		this.okHandler = okHandler;
	}

	/** Takes the model's text and options; an open window shows them at once. */
	public void setModel(FindModel model) {
		this.model = model;
		// May be called from any thread; the window's fields are touched only on the Swing thread.
		onSwingThread(() -> {
			if (dialog != null && !dialog.isDisposed()) {
				dialog.readModel();
			}
		});
	}

	/** Run after the user chose a match (OK), once the match is being opened. */
	public void setOkHandler(Runnable okHandler) {
		this.okHandler = okHandler;
	}

	/** Shows the window (or brings the open one to the front) and searches for the model's text. */
	public void showUI() {
		onSwingThread(() -> {
			if (dialog == null || dialog.isDisposed()) {
				dialog = new SessionFindDialog();
				dialog.readModel();
				dialog.show();
			} else {
				dialog.readModel();
				dialog.toFront();
			}
			// Every call starts a fresh search, even when the text is unchanged.
			startSearch();
		});
	}

	// ---- searching (Swing thread)

	private void startSearch() {
		// The running search is cancelled before the generation moves on, so results still queued
		// for it fail the generation check.
		cancelActiveSearch();
		int searchGeneration = ++generation;
		// The generation advances even without a window, so callbacks of older searches are
		// ignored.
		if (dialog == null || dialog.isDisposed()) {
			return;
		}
		// The model is written before it is read, so it holds the text and options now in the
		// window.
		dialog.writeModel();
		dialog.clearResults();

		String text = model.getStringToFind();
		// Empty text only clears the list and status; nothing is sent to the host.
		if (text.isEmpty()) {
			dialog.setStatus("");
			return;
		}
		// A bad expression is reported here with its reason instead of being sent to the host.
		if (model.isRegularExpressions()) {
			try {
				Pattern.compile(text);
			} catch (PatternSyntaxException e) {
				dialog.setStatus("Bad regular expression: " + e.getDescription());
				return;
			}
		}

		String directory = getSearchDirectory();
		String rootUri = URI_PREFIX + session.uuid + (directory != null ? directory : "");
		FileMasks masks = new FileMasks(model.getFileFilter());
		SearchInWorkspaceOptions options = new SearchInWorkspaceOptions();
		options.matchCase = model.isCaseSensitive();
		options.matchWholeWord = model.isWholeWordsOnly();
		options.useRegExp = model.isRegularExpressions();
		options.include = masks.hostIncludes(directory);
		options.exclude = masks.excludes.toArray(new String[0]);
		String[] paths = { rootUri };
		// The host decrypts the text of end-to-end sessions; the session leaves it as it is otherwise.
		String query = session.encrypt(text);
		// Built per search, so later edits do not change the filtering of results already on the
		// way.
		ResultFilter filter = new ResultFilter(rootUri, masks);

		CompletableFuture<IClSearchInWorkspaceServer> service;
		try {
			// An IllegalStateException from the lookup is shown as no connection.
			service = session.clientService.getService(IClSearchInWorkspaceServer.class);
		} catch (IllegalStateException e) {
			dialog.setStatus("The session is not connected");
			return;
		}
		dialog.setStatus("Searching...");
		// Registration runs on the thread completing the call, before the Swing hop; events that
		// arrive earlier are kept by RemoteSearchBinding.
		service.thenCompose(server -> server.search(query, paths, options).thenApply(id -> {
			if (id != null) {
				// Registered before it is known whether the search is still current; searchStarted
				// gives it up if it was replaced.
				RemoteSearchBinding.getInstance().register(id, new Listener(searchGeneration, filter));
				UIUtils.runInUIAsync(() -> searchStarted(searchGeneration, server, id));
			}
			return id;
		})).whenComplete((id, error) -> {
			// A null id means no search was started, so it is reported like a failure but not
			// logged.
			if (error != null || id == null) {
				if (error != null) {
					CodeTogetherCore.log("Session search failed", error);
				}
				UIUtils.runInUIAsync(() -> {
					if (searchGeneration == generation && dialog != null && !dialog.isDisposed()) {
						dialog.setStatus("The search could not be started");
					}
				});
			}
		});
	}

	/** Keeps the id of the current search, or cancels a search that was replaced meanwhile. */
	private void searchStarted(int searchGeneration, IClSearchInWorkspaceServer server, int id) {
		// A search replaced, or whose window closed, while its id was on the way is given up here,
		// because cancelActiveSearch could not know its id.
		if (searchGeneration != generation || dialog == null || dialog.isDisposed()) {
			RemoteSearchBinding.getInstance().unregister(id);
			server.cancel(id);
		} else if (!dialog.isFinished(searchGeneration)) {
			activeSearchId = id;
			activeServer = server;
		}
	}

	private void cancelActiveSearch() {
		if (activeSearchId != null) {
			// The fields are cleared before cancelling, so a failing cancel leaves no stale id
			// behind.
			int id = activeSearchId;
			IClSearchInWorkspaceServer server = activeServer;
			activeSearchId = null;
			activeServer = null;
			// Unregistered first, so events still sent for this search are dropped.
			RemoteSearchBinding.getInstance().unregister(id);
			try {
				server.cancel(id);
			} catch (RuntimeException e) {
				CodeTogetherCore.log(e);
			}
		}
	}

	/**
	 * The directory searched, as a session-relative path ("/module/src"), or null for the whole
	 * project. A path given with the session's own prefix ("/uuid/module") is accepted too.
	 */
	private String getSearchDirectory() {
		String directory = model.isProjectScope() ? null : model.getDirectoryName();
		if (directory == null) {
			return null;
		}
		// "module\src\" becomes "/module/src"; with uuid "abc", "/abc/module" becomes "/module",
		// and "/" or "/abc" mean the whole project.
		directory = directory.trim().replace('\\', '/');
		while (directory.endsWith("/")) {
			directory = directory.substring(0, directory.length() - 1);
		}
		if (!directory.startsWith("/")) {
			directory = "/" + directory;
		}
		String sessionPrefix = "/" + session.uuid;
		// Matching the prefix with its "/" keeps a directory like "/abcd" from being cut when the
		// uuid is "abc".
		if (directory.equals(sessionPrefix) || directory.startsWith(sessionPrefix + "/")) {
			directory = directory.substring(sessionPrefix.length());
		}
		return directory.isEmpty() || directory.equals("/") ? null : directory;
	}

	/** Opens the match's session file at the match; the file is looked up off the Swing thread. */
	private void open(ResultItem item) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			VirtualFile file = session.toFile(item.fileUri);
			UIUtils.runInUIAsync(() -> {
				if (file == null) {
					if (dialog != null && !dialog.isDisposed()) {
						dialog.setStatus("Cannot open " + item.path);
					}
					return;
				}
				new OpenFileDescriptor(project, file, Math.max(0, item.line - 1), Math.max(0, item.character - 1)).navigate(true);
			});
		});
	}

	private static void onSwingThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			UIUtils.runInUIAsync(runnable);
		}
	}

	/** Receives the results of one search and hands them to the window on the Swing thread. */
	private final class Listener implements RemoteSearchBinding.SearchListener {
		private final int searchGeneration;
		private final ResultFilter filter;

		Listener(int searchGeneration, ResultFilter filter) {
			this.searchGeneration = searchGeneration;
			this.filter = filter;
		}

		@Override
		public void onResult(List<SearchInWorkspaceResult> results) {
			// Runs on the thread that delivered the batch; only adding to the list moves to the
			// Swing thread.
			List<ResultItem> items = new ArrayList<>();
			for (SearchInWorkspaceResult result : results) {
				// Results without a file or matches, or outside the directory and masks, are
				// dropped.
				if (result.fileUri == null || result.matches == null || !filter.accepts(result.fileUri)) {
					continue;
				}
				for (SearchMatch match : result.matches) {
					if (match != null) {
						items.add(new ResultItem(result.fileUri, relativePath(result.fileUri), match));
					}
				}
			}
			if (!items.isEmpty()) {
				UIUtils.runInUIAsync(() -> {
					// Batches of a replaced search or of a closed window are dropped.
					if (searchGeneration == generation && dialog != null && !dialog.isDisposed()) {
						dialog.addResults(items);
					}
				});
			}
		}

		@Override
		public void onDone(String error) {
			UIUtils.runInUIAsync(() -> {
				if (searchGeneration != generation || dialog == null || dialog.isDisposed()) {
					return;
				}
				// The search ended by itself, so nothing is left to cancel.
				activeSearchId = null;
				activeServer = null;
				dialog.finished(searchGeneration, error);
			});
		}
	}

	/** The path of a session URI below the session ("module/src/A.java"). */
	private String relativePath(String fileUri) {
		String prefix = URI_PREFIX + session.uuid + "/";
		// A URI outside this session is shown as it is.
		return fileUri.startsWith(prefix) ? fileUri.substring(prefix.length()) : fileUri;
	}

	/**
	 * Keeps the results in the searched directory that pass the file masks, for hosts that apply
	 * neither.
	 */
	private final class ResultFilter {
		private final String rootUri;
		private final FileMasks masks;

		ResultFilter(String rootUri, FileMasks masks) {
			this.rootUri = rootUri;
			this.masks = masks;
		}

		boolean accepts(String fileUri) {
			if (!fileUri.equals(rootUri) && !fileUri.startsWith(rootUri + "/")) {
				return false;
			}
			// The masks match the path below the session, such as "module/src/A.java".
			return masks.accepts(relativePath(fileUri));
		}
	}

	/**
	 * The file masks of the model: comma-separated globs, those starting with '!' excluding. A glob
	 * without '/' matches a file name at any depth ("*.java").
	 */
	private static final class FileMasks {
		final List<String> includes = new ArrayList<>();
		final List<String> excludes = new ArrayList<>();
		private final List<Pattern> includePatterns = new ArrayList<>();
		private final List<Pattern> excludePatterns = new ArrayList<>();

		FileMasks(String filter) {
			if (filter == null) {
				return;
			}
			for (String part : filter.split(",")) {
				String mask = part.trim();
				// "!*.class" excludes; a lone "!" leaves an empty mask and is skipped.
				boolean exclude = mask.startsWith("!");
				if (exclude) {
					mask = mask.substring(1).trim();
				}
				if (mask.isEmpty()) {
					continue;
				}
				// The glob and its pattern are added together, so the host globs and the local
				// filter use the same masks.
				try {
					Pattern pattern = GlobToRegex.toRegexPattern(mask, false);
					(exclude ? excludes : includes).add(mask);
					(exclude ? excludePatterns : includePatterns).add(pattern);
				} catch (PatternSyntaxException e) {
					// a mask that makes no pattern is left out
				}
			}
		}

		/**
		 * The include globs for the host, which matches them against the path below the session: the
		 * directory combined with each include mask, the directory alone without masks, the masks
		 * alone without a directory.
		 */
		String[] hostIncludes(String directory) {
			if (directory == null) {
				// No directory: the include masks go as they are, or as an empty array when there
				// are none.
				return includes.toArray(new String[0]);
			}
			// The directory is escaped so its characters are not read as glob syntax: "/a[1]"
			// becomes "/a\[1\]".
			String base = escapeGlob(directory);
			if (includes.isEmpty()) {
				return new String[] { base };
			}
			List<String> globs = new ArrayList<>();
			for (String mask : includes) {
				globs.add(base + "/**/" + (mask.startsWith("/") ? mask.substring(1) : mask));
			}
			return globs.toArray(new String[0]);
		}

		boolean accepts(String relativePath) {
			// Excludes win over includes; with no includes, every path not excluded passes.
			for (Pattern pattern : excludePatterns) {
				if (pattern.matcher(relativePath).matches()) {
					return false;
				}
			}
			if (includePatterns.isEmpty()) {
				return true;
			}
			for (Pattern pattern : includePatterns) {
				if (pattern.matcher(relativePath).matches()) {
					return true;
				}
			}
			return false;
		}

		private static String escapeGlob(String path) {
			StringBuilder escaped = new StringBuilder(path.length());
			for (char c : path.toCharArray()) {
				if ("\\*?[]{}!".indexOf(c) >= 0) {
					escaped.append('\\');
				}
				escaped.append(c);
			}
			return escaped.toString();
		}
	}

	/** One match: its file, 1-based line and column, length and line text. */
	private static final class ResultItem {
		final String fileUri;
		final String path;
		final int line;
		final int character;
		final int length;
		final String lineText;

		ResultItem(String fileUri, String path, SearchMatch match) {
			this.fileUri = fileUri;
			this.path = path;
			this.line = match.line;
			this.character = match.character;
			this.length = match.length;
			// A line text that is not a String is converted with String.valueOf, and a missing one
			// becomes "".
			this.lineText = match.lineText instanceof String ? (String) match.lineText
					: match.lineText != null ? String.valueOf(match.lineText) : "";
		}

		/** "path:line  text", with the matched part in bold when it lies on the shown line. */
		String toHtml() {
			StringBuilder html = new StringBuilder("<html>");
			html.append(escapeHtml(path)).append(':').append(line).append("&nbsp;&nbsp;");
			// The column is 1-based: column 5 with length 3 bolds characters 4 to 6 of the line.
			int start = character - 1;
			int end = start + length;
			// A match that does not fit on the line, or has no length, shows the trimmed line
			// without bold.
			if (start >= 0 && end <= lineText.length() && length > 0) {
				// Only the prefix's leading blanks are stripped, so the bold part stays where the
				// match is.
				html.append(escapeHtml(lineText.substring(0, start).stripLeading()));
				html.append("<b>").append(escapeHtml(lineText.substring(start, end))).append("</b>");
				html.append(escapeHtml(lineText.substring(end)));
			} else {
				html.append(escapeHtml(lineText.trim()));
			}
			return html.append("</html>").toString();
		}

		@Override
		public String toString() {
			return path + ":" + line + ":" + character + "  " + lineText.trim();
		}

		private static String escapeHtml(String text) {
			// '&' is replaced first so the entities added after it are not escaped again.
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

	/** The window: the text and options above, the matches below, and a status line. */
	private final class SessionFindDialog extends DialogWrapper {
		private final JTextField findField = new JTextField(30);
		private final JBCheckBox caseBox = new JBCheckBox("Match case");
		private final JBCheckBox wordsBox = new JBCheckBox("Words");
		private final JBCheckBox regexBox = new JBCheckBox("Regex");
		private final JTextField maskField = new JTextField(15);
		private final JRadioButton projectScope = new JRadioButton("In project");
		private final JRadioButton directoryScope = new JRadioButton("Directory:");
		private final JTextField directoryField = new JTextField(20);
		private final DefaultListModel<ResultItem> results = new DefaultListModel<>();
		private final JBList<ResultItem> resultList = new JBList<>(results);
		private final JLabel statusLabel = new JLabel(" ");
		/**
		 * A single-shot timer restarted on every edit, so the search starts 300 ms after the last
		 * edit.
		 */
		private final Timer searchTimer = new Timer(SEARCH_DELAY_MS, e -> startSearch());
		/** Set while the fields are filled from the model, so that does not count as an edit. */
		private boolean updating;
		/** The last search that ended. */
		private int finishedGeneration;

		SessionFindDialog() {
			// Modeless, so the editor stays usable while the window is open.
			super(project, null, true, IdeModalityType.MODELESS, true);
			setTitle("Find in Session Files");
			setOKButtonText("Open");
			searchTimer.setRepeats(false);
			init();
			setSize(720, 480);
		}

		@Override
		protected JComponent createCenterPanel() {
			findField.setName("findText");
			caseBox.setName("matchCase");
			wordsBox.setName("wholeWords");
			regexBox.setName("regex");
			maskField.setName("fileMask");
			directoryField.setName("directory");
			resultList.setName("results");
			statusLabel.setName("status");

			ButtonGroup scopes = new ButtonGroup();
			scopes.add(projectScope);
			scopes.add(directoryScope);

			JPanel options = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			options.add(new JLabel("Text:"), c);
			c.gridx = 1;
			c.gridwidth = 3;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			options.add(findField, c);
			c.gridx = 4;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			JPanel boxes = new JPanel();
			boxes.add(caseBox);
			boxes.add(wordsBox);
			boxes.add(regexBox);
			options.add(boxes, c);

			c.gridy = 1;
			c.gridx = 0;
			options.add(new JLabel("File mask:"), c);
			c.gridx = 1;
			options.add(maskField, c);
			c.gridx = 2;
			options.add(projectScope, c);
			c.gridx = 3;
			options.add(directoryScope, c);
			c.gridx = 4;
			c.fill = GridBagConstraints.HORIZONTAL;
			options.add(directoryField, c);

			resultList.setCellRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					Object shown = value instanceof ResultItem ? ((ResultItem) value).toHtml() : value;
					return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
				}
			});
			resultList.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && resultList.getSelectedValue() != null) {
						doOKAction();
					}
				}
			});
			resultList.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER && resultList.getSelectedValue() != null) {
						// Consumed so Enter opens the selection once and is not handled again by
						// the window.
						e.consume();
						doOKAction();
					}
				}
			});
			findField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Down arrow moves from the text to the list, selecting the first match if
					// none is selected.
					if (e.getKeyCode() == KeyEvent.VK_DOWN && !results.isEmpty()) {
						resultList.requestFocusInWindow();
						if (resultList.getSelectedIndex() < 0) {
							resultList.setSelectedIndex(0);
						}
					}
				}
			});

			DocumentListener edits = new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					edited();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					edited();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					edited();
				}
			};
			findField.getDocument().addDocumentListener(edits);
			maskField.getDocument().addDocumentListener(edits);
			directoryField.getDocument().addDocumentListener(edits);
			caseBox.addActionListener(e -> edited());
			wordsBox.addActionListener(e -> edited());
			regexBox.addActionListener(e -> edited());
			projectScope.addActionListener(e -> edited());
			directoryScope.addActionListener(e -> edited());

			JPanel panel = new JPanel(new BorderLayout(0, 6));
			panel.add(options, BorderLayout.NORTH);
			JBScrollPane scrollPane = new JBScrollPane(resultList);
			scrollPane.setPreferredSize(new Dimension(680, 320));
			panel.add(scrollPane, BorderLayout.CENTER);
			panel.add(statusLabel, BorderLayout.SOUTH);
			return panel;
		}

		@Override
		public JComponent getPreferredFocusedComponent() {
			return findField;
		}

		/** Fills the fields from the model. */
		void readModel() {
			// Filling the fields fires edit events; this flag keeps them from starting a search,
			// and is cleared even on failure.
			updating = true;
			try {
				findField.setText(model.getStringToFind());
				caseBox.setSelected(model.isCaseSensitive());
				wordsBox.setSelected(model.isWholeWordsOnly());
				regexBox.setSelected(model.isRegularExpressions());
				maskField.setText(model.getFileFilter() != null ? model.getFileFilter() : "");
				String directory = model.getDirectoryName();
				directoryField.setText(directory != null ? directory : "");
				// Directory scope is shown only when the model has a directory name.
				boolean inDirectory = !model.isProjectScope() && directory != null;
				directoryScope.setSelected(inDirectory);
				projectScope.setSelected(!inDirectory);
				directoryField.setEnabled(inDirectory);
				findField.selectAll();
			} finally {
				updating = false;
			}
		}

		/** Stores the fields in the model. */
		void writeModel() {
			model.setStringToFind(findField.getText());
			model.setCaseSensitive(caseBox.isSelected());
			model.setWholeWordsOnly(wordsBox.isSelected());
			model.setRegularExpressions(regexBox.isSelected());
			String mask = maskField.getText().trim();
			model.setFileFilter(mask.isEmpty() ? null : mask);
			String directory = directoryField.getText().trim();
			model.setDirectoryName(directory.isEmpty() ? null : directory);
			// Directory scope with an empty directory falls back to the whole project.
			model.setProjectScope(!directoryScope.isSelected() || directory.isEmpty());
		}

		private void edited() {
			// The directory field follows the scope choice even while the fields are being filled.
			directoryField.setEnabled(directoryScope.isSelected());
			if (!updating) {
				searchTimer.restart();
			}
		}

		void clearResults() {
			results.clear();
		}

		void addResults(List<ResultItem> items) {
			// The first batch selects its first match, so Enter or OK opens it at once.
			boolean first = results.isEmpty();
			for (ResultItem item : items) {
				results.addElement(item);
			}
			if (first && !results.isEmpty()) {
				resultList.setSelectedIndex(0);
			}
			setStatus(matchCount() + " so far...");
		}

		void finished(int searchGeneration, String error) {
			// Recorded so searchStarted can tell that this search already ended.
			finishedGeneration = searchGeneration;
			if (error != null && !error.isEmpty()) {
				setStatus("The search failed: " + error);
			} else if (results.isEmpty()) {
				setStatus("No matches");
			} else {
				setStatus(matchCount());
			}
		}

		boolean isFinished(int searchGeneration) {
			return finishedGeneration == searchGeneration;
		}

		private String matchCount() {
			int count = results.size();
			return count == 1 ? "1 match" : count + " matches";
		}

		void setStatus(String status) {
			statusLabel.setText(status == null || status.isEmpty() ? " " : status);
		}

		/** Opens the selected match, then runs the OK handler and closes. */
		@Override
		protected void doOKAction() {
			ResultItem selected = resultList.getSelectedValue();
			if (selected == null) {
				return;
			}
			// The file is opened later, so the OK handler and closing run before it appears.
			open(selected);
			if (okHandler != null) {
				okHandler.run();
			}
			super.doOKAction();
		}

		/** Stops the pending and the running search with the window. */
		@Override
		protected void dispose() {
			searchTimer.stop();
			cancelActiveSearch();
			// The generation moves on, so callbacks still queued for this window's search are
			// ignored.
			generation++;
			super.dispose();
		}
	}
}
