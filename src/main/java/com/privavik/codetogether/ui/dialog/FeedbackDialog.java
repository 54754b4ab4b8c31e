/*
 * Runs a two-step feedback dialog: a first page asks for thumbs up or down, and next() then swaps
 * in one of two second pages stacked in the same panel. Listeners and button actions write the
 * shared fields commentToSend, email, thumbState and sendFeedBack, and callers read them through
 * getters once the dialog has closed. On the negative page, the send button is enabled only when
 * the comment (and the email, for unauthenticated users) passes validation. On the positive page a
 * comment is optional, and the button label shows whether one was typed. Pressing send on either
 * second page sets sendFeedBack and closes with OK_EXIT_CODE.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.ClickableImage;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;

import org.jdesktop.swingx.StackLayout;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeedbackDialog extends DialogWrapper {

    private static final String SEND_FEEDBACK = "Send Feedback";
    /**
     * Public label for the send button while no comment has been typed; createButtons also uses it
     * as every send button's initial text.
     */
    public static final String CLOSE_WITHOUT_COMMENT = "Close without Comment";
    private ClickableImage thumbsUpClickable;
    private ClickableImage thumbsDownClickable;
    /**
     * Null until a thumb icon is clicked; true shows the positive page and false the negative one
     * when next() leaves the first page.
     */
    protected Boolean thumbState;
    /**
     * Written by both pages' text listeners, so it holds the trimmed text of whichever text area
     * changed last.
     */
    private String commentToSend;
    /**
     * Becomes true only when next() runs from a second page, right before the dialog closes.
     */
    private boolean sendFeedBack;
    private JPanel firstPage;
    private JPanel secondPositive;
    private JPanel secondNegative;
    /**
     * Cached wrap width for the text panes; -1 means not yet measured, and getWHint fills it on
     * first use.
     */
    private int wHint = -1;
    private JPanel buttonsPanelPositive;
    private JButton negativeSendButton;
    private JButton positiveSendButton;
    /**
     * Set only by the negative page's email listener, so it stays null when the user is
     * authenticated and no email row is built.
     */
    private String email;
    /**
     * Null unless the email row was built; the comment listener uses that null to decide whether
     * email validity also gates the send button.
     */
    private JTextField negativeEmailText;

    public FeedbackDialog() {
        // The false argument is DialogWrapper's canBeParent flag; init() then builds the center
        // and south panels, so both panel builders run inside the constructor.
        super(false);
        init();
        setTitle("Liking CodeTogether?");
        setResizable(false);
    }

    @Override
    protected JComponent createSouthPanel() {
        return new JPanel();
    }

    @Override
    protected void doOKAction() {
        super.doOKAction();
    }

    public String getComment() {
        return commentToSend;
    }

    public String getEmail() {
        return email;
    }

    public boolean getThumbState() {
        return thumbState;
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        // StackLayout overlays all three pages in one panel, and only visibility decides which one
        // shows; both second pages start hidden until next() reveals one.
        StackLayout layout = new StackLayout();
        JPanel mainPanel = new JPanel(layout);

        firstPage = createFirstPage();
        mainPanel.add(firstPage, StackLayout.TOP);

        secondPositive = createSecondPositive();
        mainPanel.add(secondPositive, StackLayout.BOTTOM);
        secondPositive.setVisible(false);

        secondNegative = createSecondNegative();
        mainPanel.add(secondNegative, StackLayout.BOTTOM);
        secondNegative.setVisible(false);

        return mainPanel;
    }

    private boolean isValidEmail(String email) {
        String regex = ".*@.*\\..*";
        return Pattern.matches(regex, email);
    }

    private JPanel createSecondNegative() {
        JPanel panel = new JPanel(new GridBagLayout());
        // The fixed width hint makes the message wrap at a set width instead of widening the
        // dialog.
        JTextPane textPane = new WrapJTextPane(getWHint());
        textPane.setBackground(panel.getBackground());

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the message spans the rest of its
        // row.
        c.gridwidth = 0;
        c.insets.top = 10;
        c.insets.left = 0;
        c.ipadx = 0;
        c.ipady = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textPane, c);

        StyledTextBuilder textBuilderTop = new StyledTextBuilder(textPane);
        String message;
        // Authentication is read once, at build time; the same check at the email row decides
        // whether that row exists, so the message and the form stay consistent only for the state
        // at construction.
        if (AuthenticationService.getInstance().isAuthenticated()) {
            message = "We are sorry that you didn't have a good experience. Please provide a specific area of improvement so we can ensure we address it.";
        }
        else {
            message = "We are sorry that you didn't have a good experience. Please provide a specific area of improvement and your email address so we can ensure we address it.";
        }
        textBuilderTop.addText(message);
        textBuilderTop.applyNow();

        JTextArea negativeText = new JTextArea();
        JBScrollPane scrollPane = new JBScrollPane(negativeText);
        negativeText.setLineWrap(true);
        negativeText.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // The text is trimmed before storing, so whitespace-only input counts as empty in
                // isValidComment.
                commentToSend = negativeText.getText().trim();

                // The send button is created further down in this method, so the listener skips
                // button updates until it exists.
                if (negativeSendButton == null) {
                    return;
                }

                boolean valid = isValidComment();
                if (valid) {
                    negativeText.setBorder(new LineBorder(UIUtil.isUnderDarcula() ? new java.awt.Color(128, 128, 128) : Color.DARK_GRAY, 1));
                } else {
                    negativeText.setBorder(new LineBorder(Color.RED, 2));
                }

                // When the email row exists, the button needs both fields valid, and the email
                // border is refreshed here too so both fields show current state after any edit.
                if (negativeEmailText != null) {
                    boolean validEmail = isValidEmail();
                    valid &= validEmail;
                    if (validEmail) {
                        negativeEmailText.setBorder(new LineBorder(UIUtil.isUnderDarcula() ? new java.awt.Color(128, 128, 128) : Color.DARK_GRAY, 1));
                    } else {
                        negativeEmailText.setBorder(new LineBorder(Color.RED, 2));
                    }
                }

                // The send button starts with the close label from createButtons, and the first
                // edit relabels it; until then it keeps that label and its initial enabled state.
                if (!negativeSendButton.getText().equals(SEND_FEEDBACK)) {
                    negativeSendButton.setText(SEND_FEEDBACK);
                }

                negativeSendButton.setEnabled(valid);
            }
        });

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weighty = 100;
        c.insets.top = 3;
        c.insets.left = 5;
        c.insets.right = 5;
        c.fill = GridBagConstraints.BOTH;

        negativeText.setBorder(BorderFactory.createLineBorder(Color.gray));
        negativeText.setRows(4);

        panel.add(scrollPane, c);

        // Row index for the rows after the text area; it moves down by one when the email row is
        // added, so the bottom text and buttons stay below it.
        int nextGridY = 2;
        if (!AuthenticationService.getInstance().isAuthenticated()) {
            JLabel emailLabel = new JLabel();
            emailLabel.setText("Email:");

            c.gridx = 0;
            c.gridy = nextGridY;
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weighty = 100;
            c.insets.top = 3;
            c.insets.left = 5;
            c.insets.right = 0;
            c.fill = GridBagConstraints.NONE;
            panel.add(emailLabel, c);

            // Assigned before any typing can happen, so by the time the comment listener runs, a
            // non-null field means the email row is on screen.
            negativeEmailText = new JTextField();
            negativeEmailText.getDocument().addDocumentListener(new DocumentAdapter() {
                @Override
                protected void textChanged(@NotNull DocumentEvent e) {
                    // Mirrors the comment listener with the checks swapped: email validity first,
                    // then comment validity, combined into one enabled state.
                    email = negativeEmailText.getText().trim();

                    boolean valid = isValidEmail();
                    if (valid) {
                        negativeEmailText.setBorder(new LineBorder(UIUtil.isUnderDarcula() ? new java.awt.Color(128, 128, 128) : Color.DARK_GRAY, 1));
                    } else {
                        negativeEmailText.setBorder(new LineBorder(Color.RED, 2));
                    }

                    boolean validText = isValidComment();
                    valid &= validText;
                    if (validText) {
                        negativeText.setBorder(new LineBorder(UIUtil.isUnderDarcula() ? new java.awt.Color(128, 128, 128) : Color.DARK_GRAY, 1));
                    } else {
                        negativeText.setBorder(new LineBorder(Color.RED, 2));
                    }

                    if (!negativeSendButton.getText().equals(SEND_FEEDBACK)) {
                        negativeSendButton.setText(SEND_FEEDBACK);
                    }

                    negativeSendButton.setEnabled(valid);
                }
            });

            c.gridx = 1;
            c.gridy = nextGridY;
            nextGridY++;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weighty = 100;
            c.insets.top = 3;
            c.insets.left = 3;
            c.insets.right = 5;
            c.fill = GridBagConstraints.HORIZONTAL;

            negativeEmailText.setBorder(BorderFactory.createLineBorder(Color.gray));
            panel.add(negativeEmailText, c);
        }

        JTextPane bottomTextPane = new WrapJTextPane(getWHint());
        bottomTextPane.setBackground(panel.getBackground());

        // A fresh constraints object clears the anchor, weights and insets left over from the
        // email row.
        c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = nextGridY;
        nextGridY++;
        c.gridwidth = 0;
        c.insets.top = 10;
        c.insets.left = 0;
        c.ipadx = 0;
        c.ipady = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(bottomTextPane, c);

        StyledTextBuilder textBuilderBottom = new StyledTextBuilder(bottomTextPane);
        textBuilderBottom.addText("Alternatively issues can be logged and viewed on ");
        // The link action hands the browser call to UIUtils.runInUIAsync instead of running it
        // directly from the click handler.
        textBuilderBottom.addLink("GitHub", () -> {
            UIUtils.runInUIAsync(() -> {
                com.intellij.ide.BrowserUtil.browse("https://tracker.example/issues");
            });
        });
        textBuilderBottom.addText(".");
        textBuilderBottom.applyNow();

        JPanel buttonsPanelNegative = new JPanel(new BorderLayout());
        // createButtons adds Back and send to this panel and returns send, which both listeners
        // above relabel and enable or disable.
        negativeSendButton = createButtons(buttonsPanelNegative);

        c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = nextGridY;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.insets.top = 10;
        c.insets.left = 0;
        c.insets.right = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(buttonsPanelNegative, c);

        return panel;
    }

    private boolean isValidComment() {
        // commentToSend is already trimmed by the listeners, so the extra trim only matters if the
        // field is set some other way.
        return commentToSend != null && !commentToSend.trim().isEmpty();
    }

    private boolean isValidEmail() {
        // Rejects null and empty first, so the regex check never runs on a null value.
        return email != null && !email.isEmpty() && isValidEmail(email);
    }

    private JPanel createSecondPositive() {
        JPanel panel = new JPanel(new GridBagLayout());

        JTextPane textPane = new WrapJTextPane(getWHint());
        textPane.setBackground(panel.getBackground());

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 0;
        c.insets.top = 10;
        c.insets.left = 0;
        c.ipadx = 0;
        c.ipady = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textPane, c);

        StyledTextBuilder textBuilderTop = new StyledTextBuilder(textPane);
        textBuilderTop.addText("Awesome! Optionally, please let us know a specific functionality you liked.");
        textBuilderTop.applyNow();

        JTextArea positiveText = new JTextArea();
        JBScrollPane scrollPane = new JBScrollPane(positiveText);
        positiveText.setLineWrap(true);
        positiveText.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Unlike the negative page, the send button here is never disabled; an empty
                // comment only changes its label to the close text.
                commentToSend = positiveText.getText().trim();

                if (positiveSendButton == null) {
                    return;
                }

                if (commentToSend.isEmpty()) {
                    positiveSendButton.setText(CLOSE_WITHOUT_COMMENT);
                } else {
                    positiveSendButton.setText(SEND_FEEDBACK);
                }
            }
        });

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weighty = 100;
        c.insets.top = 3;
        c.insets.left = 5;
        c.insets.right = 5;
        c.fill = GridBagConstraints.BOTH;

        positiveText.setBorder(BorderFactory.createLineBorder(Color.gray));
        positiveText.setRows(4);

        panel.add(scrollPane, c);

        JTextPane bottomTextPane = new WrapJTextPane(getWHint());
        bottomTextPane.setBackground(panel.getBackground());
        c = new GridBagConstraints();

        c.gridx = 0;
        // The positive page has no optional rows, so its rows are fixed: message 0, text area 1,
        // bottom text 2, social links 3, buttons 4.
        c.gridy = 2;
        c.gridwidth = 0;
        c.insets.top = 10;
        c.insets.left = 0;
        c.ipadx = 0;
        c.ipady = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(bottomTextPane, c);

        StyledTextBuilder textBuilderBottom = new StyledTextBuilder(bottomTextPane);
        textBuilderBottom.addText("Help us grow CodeTogether and keep adding great features!");
        textBuilderBottom.addLineBreak();
        textBuilderBottom.addText("Please vote for us on the ");
        textBuilderBottom.addLink("JetBrains Marketplace", () -> {
            UIUtils.runInUIAsync(() -> {
                com.intellij.ide.BrowserUtil.browse("https://marketplace.example/plugin");
            });
        });
        textBuilderBottom.addText(".");
        textBuilderBottom.applyNow();

        JPanel socialPanel = new JPanel(new FlowLayout());
        JLabel socialLabel = new JLabel();
        socialLabel.setText("And give us a shout out:");
        socialPanel.add(socialLabel);

        createSocialLinks(socialPanel);

        c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 0;
        c.insets.top = 10;
        c.insets.left = 0;
        c.ipadx = 0;
        c.ipady = 0;
        // WEST with NONE keeps the social row at its preferred width, aligned left instead of
        // stretched.
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        panel.add(socialPanel, c);

        buttonsPanelPositive = new JPanel(new BorderLayout());
        positiveSendButton = createButtons(buttonsPanelPositive);

        c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.insets.top = 10;
        c.insets.left = 0;
        c.insets.right = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(buttonsPanelPositive, c);

        return panel;
    }

    private void createSocialLinks(JPanel socialPanel) {
        // The IDE product name from getProductName is concatenated into the share text as is,
        // without URL encoding.
        final String twitterUrl = "https://twitter.com/intent/tweet?url=https://www.product.example/go/&text=Just%20used%20%23CodeTogether%20to%20live%20share%20" + getProductName() + ".%20It's%20awesome!%20Thanks%20@ExampleVendor%20%0A%0AGet%20a%20link%20and%20boom!%F0%9F%92%A5%0AJoin%20using%20a%20browser,%20%23IntelliJ,%20%23Eclipse%20or%20%23VSCode";
        final String facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=https%3A//www.product.example/go/";
        final String linkedInUrl = "https://www.linkedin.com/shareArticle?mini=true&url=https://www.product.example/?utm_source=codetogether&utm_medium=organic&utm_campaign=ctipsc";

        // Icons are added in call order, so this order is the left-to-right order in the
        // FlowLayout row.
        createClickable(socialPanel, "facebook", facebookUrl);
        createClickable(socialPanel, "twitter", twitterUrl);
        createClickable(socialPanel, "linkedin", linkedInUrl);
    }

    private String getProductName() {
        // The name comes from the running IDE; null or any casing of "IDEA", for example "idea",
        // becomes "IntelliJ", and any other name is returned unchanged.
        String productName = ApplicationNamesInfo.getInstance().getProductName();
        if (productName == null || "IDEA".equalsIgnoreCase(productName)) {
            productName = "IntelliJ";
        }
        return productName;
    }

    private void createClickable(JPanel socialPanel, String imgFilename, String url) {
        final int iconPadding = 8;
        // Each icon needs a matching "_highlight" image under /icons for its hover state.
        Icon icon = getImageIcon("/icons/" + imgFilename + ".png");
        Icon hoverIcon = getImageIcon("/icons/" + imgFilename + "_highlight.png");
        ClickableImage socialLink = new ClickableImage(icon);
        socialLink.setHoverImage(hoverIcon);
        // The clickable area is the icon plus 8 pixels in each dimension; a 24x24 icon gives a
        // 32x32 component.
        socialLink.setSize(icon.getIconWidth() + iconPadding, icon.getIconHeight() + iconPadding);
        socialLink.setBackground(UIUtil.isUnderDarcula() ? Color.DARK_GRAY : Color.WHITE);
        // The captured url is opened through runInUIAsync, the same way as the page links.
        socialLink.onClick(() -> {
            UIUtils.runInUIAsync(() -> {
                com.intellij.ide.BrowserUtil.browse(url);
            });
        });
        socialPanel.add(socialLink);
    }

    private JButton createButtons(JPanel parentPanel) {
        // Both second pages get the same pair, so Back always calls back() and send always calls
        // next(), whichever page is showing.
        JButton backButton = new JButton("Back");
        backButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                back();
            }
        });
        parentPanel.add(backButton, BorderLayout.WEST);

        JButton sendButton = new JButton(CLOSE_WITHOUT_COMMENT);
        sendButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
        parentPanel.add(sendButton, BorderLayout.EAST);

        return sendButton;
    }

    // Wrap width for the text panes: the width of a sample sentence in the visible frame's font.
    private int getWHint() {
        // Any positive cached value is reused; only the initial -1 (or a measured 0) triggers
        // measuring.
        if (wHint > 0) {
            return wHint;
        }

        Window visibleFrame = UIUtils.getVisibleFrame();
        // The width is measured with the visible frame's graphics and font, so it follows that
        // frame's font size rather than this dialog's.
        Graphics g = visibleFrame.getGraphics();
        g.setFont(visibleFrame.getFont());

        wHint = g.getFontMetrics().stringWidth("This is some text that needs to fit in a single row. What do you think?");
        // The Graphics came from getGraphics, so it is disposed here once the measurement is done.
        g.dispose();
        return wHint;
    }

    @NotNull
    private JPanel createFirstPage() {
        JPanel dialogPanel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        JLabel label = new JLabel();
        label.setText("How was your experience using CodeTogether?");
        Font originalFont = label.getFont();
        // Scales the label font by 1.4 and truncates: a 13-point font gives 18.2, stored as 18.
        Font font = originalFont.deriveFont(Font.PLAIN, (int) (originalFont.getSize() * 1.4));
        label.setFont(font);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setAlignmentY(Component.TOP_ALIGNMENT);
        c.gridx = 0;
        c.weighty = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;

        dialogPanel.add(label, c);

        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setHgap(20);
        JPanel middle = new JPanel(flowLayout);

        final int iconPadding = 10;

        Icon icon = getImageIcon("/icons/thumbs-up.png");
        Icon hoverIcon = getImageIcon("/icons/thumbs-up_highlight.png");
        thumbsUpClickable = new ClickableImage(icon);
        thumbsUpClickable.setHoverImage(hoverIcon);
        thumbsUpClickable.setSize(icon.getIconWidth() + iconPadding, icon.getIconHeight() + iconPadding);
        thumbsUpClickable.setBackground(UIUtil.isUnderDarcula() ? Color.DARK_GRAY : Color.WHITE);
        middle.add(thumbsUpClickable);

        // thumbState must be set before next(), because next() reads it to pick the second page.
        thumbsUpClickable.onClick(() -> {
            thumbState = true;
            next();
        });

        icon = getImageIcon("/icons/thumbs-down.png");
        hoverIcon = getImageIcon("/icons/thumbs-down_highlight.png");
        thumbsDownClickable = new ClickableImage(icon);
        thumbsDownClickable.setHoverImage(hoverIcon);
        thumbsDownClickable.setSize(icon.getIconWidth() + iconPadding, icon.getIconHeight() + iconPadding);
        thumbsDownClickable.setBackground(UIUtil.isUnderDarcula() ? Color.DARK_GRAY : Color.WHITE);
        middle.add(thumbsDownClickable);

        thumbsDownClickable.onClick(() -> {
            thumbState = false;
            next();
        });

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 1;
        c.insets.right = 0;
        // REMAINDER makes the thumbs row the last cell in its row, spanning any remaining columns.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        dialogPanel.add(middle, c);

        JLabel logoLabel = new JLabel();
        logoLabel.setIcon(getImageIcon("/icons/codetogether-logo.png"));
        logoLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        logoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.weighty = 1;
        // REMAINDER height makes the logo the last row and lets it take the remaining vertical
        // cells.
        c.gridheight = GridBagConstraints.REMAINDER;
        c.insets.right = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        dialogPanel.add(logoLabel, c);

        return dialogPanel;
    }

    @NotNull
    private Icon getImageIcon(String path) {
        // Icons resolve through IconLoader relative to this class's resources.
        return IconLoader.getIcon(path, FeedbackDialog.class);
    }

    private void back() {
        // back() only restores visibility; thumbState, the typed comment and the email are kept,
        // so a later send can still report them.
        firstPage.setVisible(true);
        thumbsDownClickable.setVisible(true);
        thumbsUpClickable.setVisible(true);

        secondPositive.setVisible(false);
        secondNegative.setVisible(false);
    }

    private void next() {
        // First-page visibility tells which step the dialog is on: visible means a thumb was just
        // clicked, hidden means send was pressed on a second page.
        if (firstPage.isVisible()) {
            firstPage.setVisible(false);
            thumbsDownClickable.setVisible(false);
            thumbsUpClickable.setVisible(false);

            // thumbState is unboxed here; the thumb click handlers set it before calling next(),
            // so it holds a value on this path.
            if (thumbState) {
                secondPositive.setVisible(true);
                secondNegative.setVisible(false);
            } else {
                secondNegative.setVisible(true);
                secondPositive.setVisible(false);
            }
        } else {
            sendFeedBack = true;
            // Closing with OK_EXIT_CODE marks the result as OK for callers that check the exit
            // code along with isSendFeedBack.
            close(OK_EXIT_CODE);
        }
    }

    /**
     * Stays false if the dialog is closed any way other than the send button on a second page.
     */
    public boolean isSendFeedBack() {
        return sendFeedBack;
    }

    /**
     * A text pane with a fixed width: the preferred width is the hint, and the height is whatever
     * the pane needs at its current layout.
     */
    private class WrapJTextPane extends JTextPane {

        private final int widthHint;

        WrapJTextPane(int widthHint) {
            this.widthHint = widthHint;
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(widthHint, super.getPreferredSize().height);
        }

        @Override
        public Dimension getMaximumSize() {
            // Pinning maximum and minimum to the preferred size stops GridBagLayout from
            // stretching or shrinking the pane, so the text keeps wrapping at the hint width.
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    }
}
