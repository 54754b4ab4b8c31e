// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;

/**
 * Message boxes as JOptionPane dialogs. Every message is recorded ({@link #getShownMessages()}) and
 * logged; in headless mode none is displayed and the answer comes from {@link #setHeadlessAnswer}
 * (by default -1: closed without a choice, i.e. No / Cancel).
 */
public class Messages {
    private static final Logger LOG = Logger.getLogger(Messages.class.getName());

    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    /** A message that was shown: its title, text and button labels. */
    public record Shown(String title, String message, List<String> options) {
    }

    private static final List<Shown> SHOWN = Collections.synchronizedList(new ArrayList<>());
    private static volatile ToIntFunction<Shown> headlessAnswer;

    public static List<Shown> getShownMessages() {
        synchronized (SHOWN) {
            return new ArrayList<>(SHOWN);
        }
    }

    /** In headless mode, gives the index of the chosen button (-1: closed). Null restores the default. */
    public static void setHeadlessAnswer(ToIntFunction<Shown> answer) {
        headlessAnswer = answer;
    }

    public static Icon getInformationIcon() {
        return UIUtil.getInformationIcon();
    }

    public static Icon getQuestionIcon() {
        return UIUtil.getQuestionIcon();
    }

    public static Icon getWarningIcon() {
        return UIUtil.getWarningIcon();
    }

    public static Icon getErrorIcon() {
        return UIUtil.getErrorIcon();
    }

    public static void showErrorDialog(Project project, String message, String title) {
        ask(project, message, title, new String[] {"OK"}, 0, getErrorIcon(), JOptionPane.ERROR_MESSAGE);
    }

    public static void showErrorDialog(String message, String title) {
        showErrorDialog((Project) null, message, title);
    }

    public static void showWarningDialog(Project project, String message, String title) {
        ask(project, message, title, new String[] {"OK"}, 0, getWarningIcon(), JOptionPane.WARNING_MESSAGE);
    }

    public static void showWarningDialog(String message, String title) {
        showWarningDialog((Project) null, message, title);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        ask(project, message, title, new String[] {"OK"}, 0, getInformationIcon(), JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showInfoMessage(String message, String title) {
        showInfoMessage((Project) null, message, title);
    }

    /** Index of the chosen option, or -1 when closed without a choice. */
    public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex,
            Icon icon) {
        return ask(project, message, title, options, defaultOptionIndex, icon, JOptionPane.PLAIN_MESSAGE);
    }

    public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
        return showDialog((Project) null, message, title, options, defaultOptionIndex, icon);
    }

    /** {@link #YES} or {@link #NO}. */
    public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText,
            Icon icon) {
        int choice = ask(project, message, title, new String[] {yesText, noText}, 0, icon, JOptionPane.QUESTION_MESSAGE);
        return choice == 0 ? YES : NO;
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        return showYesNoDialog(project, message, title, "Yes", "No", icon);
    }

    /** {@link #OK} or {@link #CANCEL}. */
    public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText,
            Icon icon) {
        int choice = ask(project, message, title, new String[] {okText, cancelText}, 0, icon, JOptionPane.QUESTION_MESSAGE);
        return choice == 0 ? OK : CANCEL;
    }

    public static int showOkCancelDialog(String message, String title, String okText, String cancelText, Icon icon) {
        return showOkCancelDialog((Project) null, message, title, okText, cancelText, icon);
    }

    private static int ask(Project project, String message, String title, String[] options, int defaultIndex, Icon icon,
            int messageType) {
        Shown shown = new Shown(title, message, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(options))));
        SHOWN.add(shown);
        LOG.info("Message '" + title + "': " + message + " " + shown.options());
        if (GraphicsEnvironment.isHeadless()) {
            ToIntFunction<Shown> answer = headlessAnswer;
            // With no answer set, a headless message counts as closed here (-1, so No or Cancel);
            // in unit-test mode the platform's default test dialog throws with the message text
            // instead.
            return answer != null ? answer.applyAsInt(shown) : -1;
        }
        int[] choice = {-1};
        Runnable show = () -> {
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            Window parent = active != null ? active : WindowManager.getInstance().suggestParentWindow(project);
            Object initial = defaultIndex >= 0 && defaultIndex < options.length ? options[defaultIndex] : null;
            choice[0] = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType,
                    icon, options, initial);
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return choice[0];
    }
}
