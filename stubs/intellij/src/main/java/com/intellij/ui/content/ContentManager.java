// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.content;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The contents of a tool window and which one is selected. Its component shows a single content
 * directly and several as tabs.
 */
public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final JPanel component = new JPanel(new BorderLayout());
    private volatile Content selected;
    private JTabbedPane tabs;
    private boolean rebuilding;

    public void addContent(Content content) {
        if (contents.contains(content)) {
            return;
        }
        content.setManager(this);
        contents.add(content);
        boolean select = selected == null;
        if (select) {
            selected = content;
        }
        for (ContentManagerListener listener : listeners) {
            listener.contentAdded(content);
        }
        if (select) {
            fireSelection(content);
        }
        refreshView();
    }

    /**
     * Unlike the platform, which disposes the removed content when dispose is true, this stub
     * ignores dispose and only detaches the content and updates the selection and the view.
     */
    public boolean removeContent(Content content, boolean dispose) {
        if (!contents.remove(content)) {
            return false;
        }
        content.setManager(null);
        if (selected == content) {
            selected = contents.isEmpty() ? null : contents.get(0);
            fireSelection(selected);
        }
        for (ContentManagerListener listener : listeners) {
            listener.contentRemoved(content);
        }
        refreshView();
        return true;
    }

    /**
     * The focus flags are ignored here as well; only the removal itself is done.
     */
    public boolean removeContent(Content content, boolean dispose, boolean requestFocus, boolean forcedFocus) {
        return removeContent(content, dispose);
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public int getContentCount() {
        return contents.size();
    }

    public Content getContent(int index) {
        return index >= 0 && index < contents.size() ? contents.get(index) : null;
    }

    /** The content showing the component, or null. */
    public Content getContent(JComponent component) {
        for (Content content : contents) {
            if (content.getComponent() == component) {
                return content;
            }
        }
        return null;
    }

    public Content getSelectedContent() {
        return selected;
    }

    public void setSelectedContent(Content content) {
        if (content == null || !contents.contains(content) || selected == content) {
            return;
        }
        selected = content;
        fireSelection(content);
        refreshView();
    }

    public void setSelectedContent(Content content, boolean requestFocus) {
        setSelectedContent(content);
        if (requestFocus && content != null && content.getComponent() != null) {
            onSwingThread(() -> content.getComponent().requestFocusInWindow());
        }
    }

    /**
     * forcedFocus is dropped, so a focus request here is only the requestFocusInWindow made by the
     * two-argument overload.
     */
    public void setSelectedContent(Content content, boolean requestFocus, boolean forcedFocus) {
        setSelectedContent(content, requestFocus);
    }

    public JComponent getComponent() {
        return component;
    }

    public void addContentManagerListener(ContentManagerListener listener) {
        listeners.add(listener);
    }

    public void removeContentManagerListener(ContentManagerListener listener) {
        listeners.remove(listener);
    }

    private void fireSelection(Content content) {
        for (ContentManagerListener listener : listeners) {
            listener.selectionChanged(content);
        }
    }

    void refreshView() {
        onSwingThread(this::rebuild);
    }

    private void rebuild() {
        rebuilding = true;
        try {
            component.removeAll();
            tabs = null;
            List<Content> now = List.copyOf(contents);
            if (now.size() == 1) {
                component.add(now.get(0).getComponent(), BorderLayout.CENTER);
            } else if (now.size() > 1) {
                JTabbedPane pane = new JTabbedPane();
                for (Content content : now) {
                    pane.addTab(content.getDisplayName(), content.getIcon(), content.getComponent(), content.getDescription());
                }
                int index = now.indexOf(selected);
                if (index >= 0) {
                    pane.setSelectedIndex(index);
                }
                pane.addChangeListener(e -> {
                    int i = pane.getSelectedIndex();
                    if (!rebuilding && tabs == pane && i >= 0 && i < now.size() && selected != now.get(i)) {
                        selected = now.get(i);
                        fireSelection(selected);
                    }
                });
                tabs = pane;
                component.add(pane, BorderLayout.CENTER);
            }
            component.revalidate();
            component.repaint();
        } finally {
            rebuilding = false;
        }
    }

    private static void onSwingThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
