// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A dialog to choose items from a list; a double click chooses and closes with OK. */
public class SelectFromListDialog extends DialogWrapper {
    /** Gives the text shown for an item. */
    public interface ToStringAspect {
        String getToStringOf(Object obj);
    }

    private final JList<Object> list;

    public SelectFromListDialog(Project project, Object[] objects, ToStringAspect toStringAspect, String title,
            int selectionMode) {
        super(project, true);
        list = new JList<>(objects);
        list.setSelectionMode(selectionMode);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
                    boolean focused) {
                return super.getListCellRendererComponent(l, toStringAspect.getToStringOf(value), index, selected, focused);
            }
        });
        if (objects.length > 0) {
            list.setSelectedIndex(0);
        }
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && !list.isSelectionEmpty()) {
                    doOKAction();
                }
            }
        });
        setTitle(title);
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        return new JScrollPane(list);
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return list;
    }

    public void setSelection(Object selection) {
        list.setSelectedValue(selection, true);
    }

    public Object[] getSelection() {
        return list.getSelectedValuesList().toArray();
    }
}
