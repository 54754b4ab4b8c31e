// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A real Swing dialog: {@link #init()} builds the content (buttons from {@link #createActions()}, then
 * {@link #createCenterPanel()}), {@link #show()} displays it (modal by default, waiting until it is
 * closed), {@link #close(int)} records the exit code and disposes it.
 * <p>
 * In headless mode nothing is displayed: the dialog is listed in {@link #getOpenDialogs()} while open;
 * a modal one is closed at once with the code from {@link #setHeadlessAnswer} (cancel when none is set).
 */
public abstract class DialogWrapper {
    private static final Logger LOG = Logger.getLogger(DialogWrapper.class.getName());

    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
    public static final int NEXT_USER_EXIT_CODE = 2;
    /** Action property: the button of an action with this value TRUE is the default button. */
    public static final String DEFAULT_ACTION = "DefaultAction";

    public enum IdeModalityType {
        IDE, PROJECT, MODELESS
    }

    private static final List<DialogWrapper> OPEN = new CopyOnWriteArrayList<>();
    private static volatile Function<DialogWrapper, Integer> headlessAnswer;

    protected Action myOKAction;
    protected Action myCancelAction;

    private final Project project;
    private final Component parentComponent;
    private final boolean createSouth;
    private final JPanel contentPanel = new JPanel(new BorderLayout());
    private final JLabel errorLabel = new JLabel();
    private final Map<Action, JButton> buttons = new IdentityHashMap<>();
    private volatile boolean modal;
    private volatile String title = "";
    private volatile boolean resizable = true;
    private volatile int exitCode = CANCEL_EXIT_CODE;
    private volatile boolean disposed;
    private volatile boolean showing;
    private Dimension size;
    private JDialog dialog;

    protected DialogWrapper(boolean canBeParent) {
        this((Project) null, canBeParent);
    }

    protected DialogWrapper(Project project) {
        this(project, true);
    }

    protected DialogWrapper(Project project, boolean canBeParent) {
        this(project, null, canBeParent, IdeModalityType.IDE, true);
    }

    protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
        this(project, null, canBeParent, ideModalityType, true);
    }

    /**
     * canBeParent is ignored here, and PROJECT is treated like IDE: both become application-modal
     * when the window is built, whereas the platform makes a PROJECT dialog block only the frames
     * of its project.
     */
    protected DialogWrapper(Project project, Component parentComponent, boolean canBeParent,
            IdeModalityType ideModalityType, boolean createSouth) {
        this.project = project;
        this.parentComponent = parentComponent;
        this.createSouth = createSouth;
        this.modal = ideModalityType != IdeModalityType.MODELESS;
        errorLabel.setForeground(Color.RED);
        errorLabel.setVisible(false);
        createDefaultActions();
    }

    // ---- test and launcher helpers ----

    /** Dialogs shown and not yet closed. */
    public static List<DialogWrapper> getOpenDialogs() {
        return new ArrayList<>(OPEN);
    }

    /**
     * In headless mode, decides how a modal dialog ends: the function may use the dialog and returns
     * the exit code to close it with (null means cancel). Null restores the default (cancel).
     */
    public static void setHeadlessAnswer(Function<DialogWrapper, Integer> answer) {
        headlessAnswer = answer;
    }

    // ---- content ----

    protected void createDefaultActions() {
        myOKAction = new OkAction();
        myCancelAction = new CancelAction();
    }

    /** Builds the dialog's content: the buttons first, so the center panel's code can reach them. */
    protected void init() {
        JComponent south = createSouth ? createSouthPanel() : null;
        JComponent north = createNorthPanel();
        JComponent center = createCenterPanel();
        contentPanel.removeAll();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (north != null) {
            contentPanel.add(north, BorderLayout.NORTH);
        }
        if (center != null) {
            contentPanel.add(center, BorderLayout.CENTER);
        }
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(errorLabel, BorderLayout.NORTH);
        if (south != null) {
            bottom.add(south, BorderLayout.CENTER);
        }
        contentPanel.add(bottom, BorderLayout.SOUTH);
    }

    protected JComponent createNorthPanel() {
        return null;
    }

    protected JComponent createCenterPanel() {
        return null;
    }

    protected JComponent createSouthPanel() {
        List<JButton> list = new ArrayList<>();
        for (Action action : createActions()) {
            if (action != null) {
                list.add(createJButtonForAction(action));
            }
        }
        return createButtonsPanel(list);
    }

    protected Action[] createActions() {
        List<Action> actions = new ArrayList<>();
        if (getOKAction() != null) {
            actions.add(getOKAction());
        }
        if (getCancelAction() != null) {
            actions.add(getCancelAction());
        }
        return actions.toArray(new Action[0]);
    }

    protected JButton createJButtonForAction(Action action) {
        JButton button = new JButton(action);
        buttons.put(action, button);
        return button;
    }

    protected JPanel createButtonsPanel(List<? extends JButton> buttons) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton button : buttons) {
            panel.add(button);
        }
        return panel;
    }

    /** The button made for the action, or null. */
    protected JButton getButton(Action action) {
        return buttons.get(action);
    }

    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    public JComponent getContentPanel() {
        return contentPanel;
    }

    // ---- actions and validation ----

    protected Action getOKAction() {
        return myOKAction;
    }

    protected Action getCancelAction() {
        return myCancelAction;
    }

    protected void setOKButtonText(String text) {
        if (myOKAction != null) {
            myOKAction.putValue(Action.NAME, text);
        }
    }

    protected void setCancelButtonText(String text) {
        if (myCancelAction != null) {
            myCancelAction.putValue(Action.NAME, text);
        }
    }

    protected void setOKActionEnabled(boolean enabled) {
        if (myOKAction != null) {
            myOKAction.setEnabled(enabled);
        }
    }

    public boolean isOKActionEnabled() {
        return myOKAction != null && myOKAction.isEnabled();
    }

    /** Checks the input; null when it is valid. */
    protected ValidationInfo doValidate() {
        return null;
    }

    /** Shows the messages of the infos below the content (hides the line when there are none). */
    protected void updateErrorInfo(List<ValidationInfo> infos) {
        // This stub only joins the message texts with "; " into one red label; it neither marks
        // info.component nor shows warnings differently, both of which the platform does.
        String text = infos == null ? "" : infos.stream().filter(i -> i != null && i.message != null)
                .map(i -> i.message).collect(Collectors.joining("; "));
        onSwingThread(() -> {
            errorLabel.setText(text);
            errorLabel.setVisible(!text.isEmpty());
        });
    }

    /** Shows the messages of the infos below the content, as {@link #updateErrorInfo}. */
    protected void setErrorInfoAll(List<ValidationInfo> infos) {
        updateErrorInfo(infos);
    }

    /** Closes with OK when the OK action is enabled. */
    protected void doOKAction() {
        if (myOKAction == null || myOKAction.isEnabled()) {
            close(OK_EXIT_CODE);
        }
    }

    /**
     * Closes even when the cancel action is disabled, unlike the platform, which closes only while
     * getCancelAction() is enabled.
     */
    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    /** Whether the window's close button cancels the dialog. */
    public boolean shouldCloseOnCross() {
        return true;
    }

    // ---- window ----

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(() -> d.setTitle(title));
        }
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(() -> d.setResizable(resizable));
        }
    }

    public boolean isModal() {
        return modal;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
        JDialog d = dialog;
        if (d != null && !d.isVisible()) {
            d.setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        }
    }

    public void setSize(int width, int height) {
        size = new Dimension(width, height);
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(() -> d.setSize(width, height));
        }
    }

    public Dimension getSize() {
        JDialog d = dialog;
        return d != null ? d.getSize() : size != null ? new Dimension(size) : contentPanel.getPreferredSize();
    }

    public Dimension getPreferredSize() {
        JDialog d = dialog;
        return d != null ? d.getPreferredSize() : contentPanel.getPreferredSize();
    }

    public void pack() {
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(d::pack);
        }
    }

    /** The Swing dialog once shown; null before that and in headless mode. */
    public Window getWindow() {
        return dialog;
    }

    public JRootPane getRootPane() {
        JDialog d = dialog;
        return d != null ? d.getRootPane() : null;
    }

    public void toFront() {
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(d::toFront);
        }
    }

    // ---- lifecycle ----

    /** Displays the dialog; a modal dialog returns when it is closed. */
    public void show() {
        if (disposed) {
            LOG.warning("show() on a disposed dialog: " + title);
            return;
        }
        showing = true;
        if (!OPEN.contains(this)) {
            OPEN.add(this);
        }
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info("Dialog '" + title + "' (headless: not displayed)");
            if (modal) {
                Function<DialogWrapper, Integer> answer = headlessAnswer;
                Integer code = answer != null ? answer.apply(this) : null;
                if (!disposed) {
                    close(code != null ? code : CANCEL_EXIT_CODE);
                }
            }
            return;
        }
        Runnable display = () -> {
            JDialog d = ensureDialog();
            JComponent focused = getPreferredFocusedComponent();
            if (focused != null) {
                SwingUtilities.invokeLater(focused::requestFocusInWindow);
            }
            d.setVisible(true);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            display.run();
        } else {
            try {
                // Called off the Swing thread, this stub runs the display there through
                // invokeAndWait and waits; the platform instead throws unless show() is called on
                // the event dispatch thread.
                SwingUtilities.invokeAndWait(display);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                LOG.log(Level.WARNING, "Dialog '" + title + "' failed", e.getCause());
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    /** Shows the dialog and tells whether it was closed with OK. */
    public boolean showAndGet() {
        show();
        return isOK();
    }

    public void close(int exitCode) {
        if (disposed) {
            return;
        }
        this.exitCode = exitCode;
        dispose();
    }

    public void close(int exitCode, boolean isOk) {
        // The isOk argument is ignored in this stub; the platform also uses it to decide how a
        // do-not-ask option is stored.
        close(exitCode);
    }

    /** Closes the window; safe to call more than once. */
    protected void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        showing = false;
        OPEN.remove(this);
        JDialog d = dialog;
        if (d != null) {
            onSwingThread(d::dispose);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isShowing() {
        return showing && !disposed;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    private JDialog ensureDialog() {
        if (dialog != null) {
            return dialog;
        }
        Window owner = parentWindow();
        JDialog d = new JDialog(owner, title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (shouldCloseOnCross()) {
                    doCancelAction();
                }
            }
        });
        d.setContentPane(contentPanel);
        d.setResizable(resizable);
        for (Map.Entry<Action, JButton> entry : buttons.entrySet()) {
            if (Boolean.TRUE.equals(entry.getKey().getValue(DEFAULT_ACTION))) {
                d.getRootPane().setDefaultButton(entry.getValue());
                break;
            }
        }
        d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DialogWrapper.cancel");
        d.getRootPane().getActionMap().put("DialogWrapper.cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (shouldCloseOnCross()) {
                    doCancelAction();
                }
            }
        });
        if (size != null) {
            d.setSize(size);
        } else {
            d.pack();
        }
        d.setLocationRelativeTo(owner);
        dialog = d;
        return d;
    }

    private Window parentWindow() {
        if (parentComponent != null) {
            return parentComponent instanceof Window ? (Window) parentComponent
                    : SwingUtilities.getWindowAncestor(parentComponent);
        }
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (active != null) {
            return active;
        }
        return WindowManager.getInstance().suggestParentWindow(project);
    }

    private static void onSwingThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    // ---- actions ----

    /** An action of the dialog; its work is in {@link #doAction}. */
    protected abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doAction(e);
        }

        protected abstract void doAction(ActionEvent e);
    }

    /** An action that closes the dialog with its exit code. */
    protected class DialogWrapperExitAction extends DialogWrapperAction {
        protected final int myExitCode;

        public DialogWrapperExitAction(String name, int exitCode) {
            super(name);
            this.myExitCode = exitCode;
        }

        @Override
        protected void doAction(ActionEvent e) {
            if (isEnabled()) {
                close(myExitCode);
            }
        }
    }

    /** OK: validates (an error that does not allow OK keeps the dialog open), then {@link #doOKAction()}. */
    public class OkAction extends DialogWrapperAction {
        protected OkAction() {
            super("OK");
            putValue(DEFAULT_ACTION, Boolean.TRUE);
        }

        @Override
        protected void doAction(ActionEvent e) {
            // This stub calls doValidate once, only when OK is pressed; the platform goes through
            // doValidateAll, moves focus to the failing component and keeps revalidating
            // afterwards, none of which happens here.
            ValidationInfo info = doValidate();
            if (info != null) {
                updateErrorInfo(List.of(info));
                if (!info.okEnabled) {
                    return;
                }
            }
            doOKAction();
        }
    }

    /** Cancel: {@link #doCancelAction()}. */
    protected class CancelAction extends DialogWrapperAction {
        protected CancelAction() {
            super("Cancel");
        }

        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    }
}
