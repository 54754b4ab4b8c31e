// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.wm.WindowManager;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

import javax.swing.JComponent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Data contexts for components. Data comes first from {@link DataProvider}s on the component and its
 * parents, then from the project: the project of the component's frame (else the project of the active
 * frame, else the first open project), its selected text editor, that editor's file and caret.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();
    private static final String PROVIDER_PROPERTY = "DataManager.dataProvider";

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** Makes the provider answer data ids for the component and its children. */
    public static void registerDataProvider(JComponent component, DataProvider provider) {
        component.putClientProperty(PROVIDER_PROPERTY, provider);
    }

    /** The data context of the focused component. */
    public DataContext getDataContext() {
        return getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
    }

    public DataContext getDataContext(Component component) {
        return dataId -> {
            for (Component c = component; c != null; c = c.getParent()) {
                DataProvider provider = null;
                if (c instanceof DataProvider) {
                    provider = (DataProvider) c;
                } else if (c instanceof JComponent && ((JComponent) c).getClientProperty(PROVIDER_PROPERTY) instanceof DataProvider) {
                    provider = (DataProvider) ((JComponent) c).getClientProperty(PROVIDER_PROPERTY);
                }
                if (provider != null) {
                    Object value = provider.getData(dataId);
                    if (value != null) {
                        return value;
                    }
                }
            }
            return projectData(component, dataId);
        };
    }

    /** The focused component's data context, supplied later; callbacks run on the Swing thread. */
    public Promise<DataContext> getDataContextFromFocusAsync() {
        AsyncPromise<DataContext> promise = new AsyncPromise<>(EventQueue::invokeLater);
        EventQueue.invokeLater(() -> promise.setResult(getDataContext()));
        return promise;
    }

    /** Stores the value on the context when it can hold user data; otherwise does nothing. */
    public <T> void saveInDataContext(DataContext dataContext, Key<T> key, T data) {
        if (dataContext instanceof UserDataHolder) {
            ((UserDataHolder) dataContext).putUserData(key, data);
        }
    }

    public <T> T loadFromDataContext(DataContext dataContext, Key<T> key) {
        return dataContext instanceof UserDataHolder ? ((UserDataHolder) dataContext).getUserData(key) : null;
    }

    private Object projectData(Component component, String dataId) {
        Project project = projectFor(component);
        if (CommonDataKeys.PROJECT.is(dataId)) {
            return project;
        }
        if (project == null) {
            return null;
        }
        boolean wantsEditor = CommonDataKeys.EDITOR.is(dataId) || CommonDataKeys.VIRTUAL_FILE.is(dataId)
                || CommonDataKeys.CARET.is(dataId);
        if (!wantsEditor) {
            return null;
        }
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null || CommonDataKeys.EDITOR.is(dataId)) {
            return editor;
        }
        if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
            return FileDocumentManager.getInstance().getFile(editor.getDocument());
        }
        return editor.getCaretModel().getCurrentCaret();
    }

    private static Project projectFor(Component component) {
        WindowManager windows = WindowManager.getInstance();
        Window window = component == null ? null
                : component instanceof Window ? (Window) component : javax.swing.SwingUtilities.getWindowAncestor(component);
        if (window == null) {
            window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        }
        for (Window w = window; w != null; w = w.getOwner()) {
            Project project = windows.getProjectOf(w);
            if (project != null) {
                return project;
            }
        }
        Project[] open = ProjectManager.getInstance().getOpenProjects();
        return open.length > 0 ? open[0] : null;
    }
}
