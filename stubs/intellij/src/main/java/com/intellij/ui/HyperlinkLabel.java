// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A label whose text may hold links marked {@code <a>...</a>}; clicking one tells the hyperlink
 * listeners, with the link's text as the event description.
 */
public class HyperlinkLabel extends JEditorPane {
    private static final Pattern LINK = Pattern.compile("<a>(.*?)</a>", Pattern.DOTALL);

    public HyperlinkLabel() {
        this("");
    }

    public HyperlinkLabel(String text) {
        super("text/html", "");
        setEditable(false);
        setFocusable(false);
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setHyperlinkText(text);
    }

    /** Sets the text; each {@code <a>...</a>} part becomes a link whose description is its text. */
    public void setHyperlinkText(String text) {
        // Only <a>...</a> parts become links here; the platform's setHyperlinkText(String) makes
        // the whole text one link.
        Matcher m = LINK.matcher(text == null ? "" : text);
        StringBuilder html = new StringBuilder();
        while (m.find()) {
            String label = m.group(1);
            String href = label.replace("&", "&amp;").replace("\"", "&quot;");
            m.appendReplacement(html, Matcher.quoteReplacement("<a href=\"" + href + "\">" + label + "</a>"));
        }
        m.appendTail(html);
        setText("<html><body>" + html + "</body></html>");
        setSize(0, 0); // an html pane measures new text against the width it had: its preferred size is the text's own again
    }

    /** Listeners hear only link clicks (not the mouse entering or leaving a link). */
    @Override
    public void addHyperlinkListener(HyperlinkListener listener) {
        super.addHyperlinkListener(new ActivationOnly(listener));
    }

    @Override
    public void removeHyperlinkListener(HyperlinkListener listener) {
        for (HyperlinkListener l : getHyperlinkListeners()) {
            if (l == listener || (l instanceof ActivationOnly && ((ActivationOnly) l).delegate == listener)) {
                super.removeHyperlinkListener(l);
            }
        }
    }

    private static final class ActivationOnly implements HyperlinkListener {
        private final HyperlinkListener delegate;

        ActivationOnly(HyperlinkListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                delegate.hyperlinkUpdate(e);
            }
        }
    }
}
