/*
 * Shows a placeholder editor tab for a project when it has no active editor, and closes that tab
 * again on request. Every instance is bound to one shared in-memory file, which
 * EmptyEditorProvider accepts. showNoActiveFileEditor opens the tab and records it in a static
 * per-project map. ensureNoActiveFileEditorIsClosed and dispose remove the entry. Both static
 * methods run their editor work through invokeAndWait, so the caller blocks until that work
 * finishes.
 */
package com.privavik.codetogether.ui.editor;

import com.privavik.codetogether.idetoide.util.FileEditorProviderManagerWrapper;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.EditorUtils;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.JBColor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmptyEditor implements FileEditor, FileEditorLocation {
	public static final String EDITOR_NAME = "CodeTogether";
	
	private final JBColor emphasisColor;
	
	private final Project project;

	/**
	 * One virtual file shared by every project; the placeholder editor is opened and closed by
	 * reference to this instance.
	 */
	private static final VirtualFile commonFile = new LightVirtualFile(EDITOR_NAME,
			UnknownFileType.INSTANCE, "");
	private JPanel content;
	
	private BufferedImage iconImg = null;
	
	/**
	 * Static and shared across projects: an entry means the placeholder is open for that project,
	 * and it is what stops a second one from being opened.
	 */
	private static Map<Project, FileEditor> openEditors = new HashMap<Project, FileEditor>();

    static VirtualFile getCommonFile() {
		return commonFile;
	}

	public EmptyEditor(@NotNull Project projectArg) {
		project = projectArg;
    	// If reading throws IOException, iconImg stays null and getComponent lays out only the two
    	// text labels.
    	try {
			iconImg = ImageIO.read(getClass().getClassLoader().getResourceAsStream("icons/codetogether-32px.png"));
		} catch (IOException  e) {
		}	
    	emphasisColor = StyledTextBuilder.namedColor("color.emphasis", 0xDB, 0xC6, 0x00, 0xDB, 0xC6, 0x00);
	}
    
    /**
     * Does nothing unless the map records a placeholder for this project; the entry is removed
     * even when the project was disposed before the close could run.
     */
    public static void ensureNoActiveFileEditorIsClosed(Project project) {
		if (ApplicationManager.getApplication().isDisposed() || project.isDisposed()) {
			return;
		}
		
		FileEditor editor = openEditors.get(project);
		if (editor != null) {
            ApplicationManager.getApplication().invokeAndWait(() -> {
                if (project.isDisposed()) {
                    return;
                }
                // The shared file is closed by reference, so any tab showing it in this project is
                // closed.
                if (commonFile != null && commonFile.isValid()) {
                    FileEditorManager.getInstance(project).closeFile(commonFile);
                }
            });
            openEditors.remove(project);

		}
    }

    /**
     * The map check before invokeAndWait avoids blocking when a placeholder is already open; the
     * same check is repeated inside because another call may have opened one in the meantime.
     */
    public static void showNoActiveFileEditor(Project project) {
		if (openEditors.containsKey(project)) {
			return;
		}
		if (ApplicationManager.getApplication().isDisposed() || project.isDisposed()) {
			return;
		}
		
        ApplicationManager.getApplication().invokeAndWait(() -> {
            if (project.isDisposed()) {
                return;
            }
            // The placeholder is opened only when the project has no active editor of its own.
            if (!openEditors.containsKey(project) && !EditorUtils.getActiveEditor(project).isPresent()) {
                if (commonFile != null && commonFile.isValid()) {
                    FileEditorProvider[] providers = FileEditorProviderManagerWrapper.getProviders(project, commonFile);
                    // With no provider accepting the shared file, nothing is opened and no map
                    // entry is made, so a later call will try again.
                    if (providers.length != 0) {
                        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, commonFile);
                        // The false argument opens the tab without moving focus to it.
                        List<FileEditor> editor = FileEditorManager.getInstance(project).openEditor(descriptor, false);
                        if (!editor.isEmpty()) {
                            // Only the first returned editor is recorded, and only it marks the
                            // project as showing the placeholder.
                            FileEditor openedEditor = editor.get(0);
                            openEditors.put(project, openedEditor);
                        }
                    }
                }
            }
        });
    }

	@Override
	public void dispose() {
		// Clearing the entry lets showNoActiveFileEditor open a new placeholder after this tab is
		// closed.
		openEditors.remove(project);
	}

	/**
	 * Builds a fresh panel on every call and replaces content. The icon, when loaded, sits in
	 * column 0 and spans both rows; the bold title goes in row 0 and the message in row 1, both in
	 * column 1 and left-aligned.
	 */
	@Override

    public
    @NotNull
    JComponent getComponent() {
		content = new JPanel();
		content.setLayout(new GridBagLayout());

		JPanel body = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		layout.columnWidths = new int[] { 1 };
		body.setLayout(layout);

		if (iconImg != null) {
			JLabel iconLLabel = new JLabel(new ImageIcon(iconImg));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets.right = 3;
			c.gridheight = 2;
			c.anchor = GridBagConstraints.CENTER;
			body.add(iconLLabel, c);
		}

		JLabel lbl = new JLabel();
		lbl.setText("Choose File to CodeTogether");
		lbl.setForeground(emphasisColor);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		body.add(lbl, c);

		lbl = new JLabel();
		lbl.setText("No file is currently selected for collaboration.");
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		body.add(lbl, c);


		content.add(body);
		return content;
	}

	@Override

    public
    @Nullable JComponent getPreferredFocusedComponent() {
		// Null until getComponent has run; afterwards it is the panel from the most recent call.
		return content;
	}

	@Override

    public
    @NotNull String getName() {
		return EDITOR_NAME;
	}

	@Override
    public void setState(@NotNull FileEditorState state) {

	}

	@Override
	public boolean isModified() {
		return false;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void selectNotify() {

	}

	@Override
	public void deselectNotify() {

	}

	@Override
	public void addPropertyChangeListener(
	        @NotNull PropertyChangeListener listener) {

	}

	@Override
	public void removePropertyChangeListener(
                                             @org.jetbrains.annotations.NotNull PropertyChangeListener listener) {

	}

	@Override
	public @Nullable 
	FileEditorLocation getCurrentLocation() {
		// The editor acts as its own single location.
		return this;
	}

	@Override
	public 
    @Nullable <T> T getUserData(@org.jetbrains.annotations.NotNull Key<T> key) {
		return null;
	}

	@Override
	public <T> void putUserData(@org.jetbrains.annotations.NotNull Key<T> key, @Nullable T value) {

	}

	@Override
	public @NotNull 
	FileEditor getEditor() {
		return this;
	}

	@Override
	public int compareTo(
                         @org.jetbrains.annotations.NotNull FileEditorLocation o) {
		// Returning 1 for any argument makes this location compare as greater than every other
		// one.
		return 1; // we are always the last
	}

	@Override
	public @Nullable 
	BackgroundEditorHighlighter getBackgroundHighlighter() {
		return null;
	}

	@Override
	public VirtualFile getFile() {
		// Every instance reports the same shared file, whatever project it belongs to.
		return commonFile;
	}

}
