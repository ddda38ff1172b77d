package tests;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers the program's option panes and file choosers as a user would, so that nothing waits on
 * a modal dialog: every showing dialog is written down ("title|message") and answered from the
 * map by its title (an Integer option for an option pane, a File for a chooser, or a Consumer
 * that gets the dialog and acts on it); dialogs with no answer are closed. Starting a watcher
 * stops the one started before it (test classes share one JVM).
 */
public class DialogWatcher extends Thread {
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object> answers;
    private Set<Window> waiting = new HashSet<Window>();

    private DialogWatcher(Map<String, Object> answers) {
        this.answers = answers;
        setDaemon(true);
    }

    private static DialogWatcher current;

    public static synchronized DialogWatcher start(Map<String, Object> answers) {
        if (current != null)
            current.interrupt();
        DialogWatcher w = new DialogWatcher(answers);
        w.start();
        current = w;
        return w;
    }

    /** Stops watching (call it when the test is done, so watchers of other tests don't compete). */
    public void finish() {
        interrupt();
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                Thread.sleep(200);
                SwingUtilities.invokeAndWait(this::answerShowing);
            }
        } catch (Exception e) {
            // the program ended
        }
    }

    private void answerShowing() {
        Set<Window> showing = new HashSet<Window>();
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing())
                continue;
            // answered from the look after the one that first saw it: a modal dialog hidden while
            // its show() (on another thread) is still setting up leaves that show() blocked
            showing.add(w);
            if (!waiting.contains(w))
                continue;
            JDialog d = (JDialog) w;
            Object answer = answers.get(d.getTitle());
            JOptionPane pane = find(d, JOptionPane.class);
            JFileChooser chooser = find(d, JFileChooser.class);
            if (answer instanceof Consumer) {
                seen.add(d.getTitle() + "|answered");
                ((Consumer<JDialog>) answer).accept(d);
            } else if (pane != null) {
                seen.add(d.getTitle() + "|" + pane.getMessage());
                pane.setValue(answer instanceof Integer ? answer : Integer.valueOf(JOptionPane.CLOSED_OPTION));
            } else if (chooser != null) {
                seen.add(d.getTitle() + "|chooser");
                if (answer instanceof File) {
                    chooser.setSelectedFile((File) answer);
                    chooser.approveSelection();
                } else
                    chooser.cancelSelection();
            }
        }
        waiting = showing;
    }

    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null)
                    return t;
            }
        return null;
    }
}
