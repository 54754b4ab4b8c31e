// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.speedSearch;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Function;

/**
 * A list with a filter field above it: typing in the list or the field keeps only the items whose name
 * contains the text (ignoring case); Escape clears the filter.
 */
public class ListWithFilter<T> extends JPanel {
    private final JList<T> list;
    private final Function<? super T, String> namer;
    private final JTextField filter = new JTextField();
    private ListModel<T> source;
    private boolean installing;
    private final ListDataListener sourceChanged = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            sourceChanged();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            sourceChanged();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            sourceChanged();
        }
    };

    private ListWithFilter(JList<T> list, JScrollPane scrollPane, Function<? super T, String> namer) {
        super(new BorderLayout());
        this.list = list;
        this.namer = namer;
        this.source = list.getModel();
        source.addListDataListener(sourceChanged);
        add(filter, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refilter();
            }
        });
        list.addPropertyChangeListener("model", e -> {
            if (!installing) {
                source.removeListDataListener(sourceChanged);
                source = list.getModel();
                source.addListDataListener(sourceChanged);
                refilter();
            }
        });
        list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c == KeyEvent.VK_BACK_SPACE) {
                    String text = filter.getText();
                    if (!text.isEmpty()) {
                        filter.setText(text.substring(0, text.length() - 1));
                    }
                } else if (c == KeyEvent.VK_ESCAPE) {
                    filter.setText("");
                } else if (!Character.isISOControl(c)) {
                    filter.setText(filter.getText() + c);
                }
            }
        });
    }

    public static <T> JComponent wrap(JList<T> list, JScrollPane scrollPane, Function<? super T, String> namer) {
        return new ListWithFilter<>(list, scrollPane, namer);
    }

    public String getFilter() {
        return filter.getText();
    }

    /** Items added to or removed from the source show up in the filtered list too. */
    private void sourceChanged() {
        if (list.getModel() != source) {
            refilter();
        }
    }

    private void refilter() {
        // Matching is a plain case-insensitive substring test on the trimmed text from the namer,
        // unlike the platform's speed search, which uses its own name matcher rather than a
        // literal contains check.
        String query = filter.getText().trim().toLowerCase(Locale.ROOT);
        ListModel<T> model;
        if (query.isEmpty()) {
            model = source;
        } else {
            DefaultListModel<T> filtered = new DefaultListModel<>();
            for (int i = 0; i < source.getSize(); i++) {
                T item = source.getElementAt(i);
                String name = item == null ? null : namer.apply(item);
                if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                    filtered.addElement(item);
                }
            }
            model = filtered;
        }
        installing = true;
        try {
            list.setModel(model);
        } finally {
            installing = false;
        }
    }
}
