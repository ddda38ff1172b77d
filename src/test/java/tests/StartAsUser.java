package tests;

import com.vs.ezlicmgrgui.EZLicenseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Starts the license manager (in a child process, from an installation folder) with its dialogs
 * answered as a new user would: no restore, yes to a new key, the key file args[0], no second
 * try. Prints every dialog it saw when the program exits.
 */
public class StartAsUser {
    /**
     * args[0] must name the key file; without it this fails before the manager starts.
     */
    public static void main(String[] args) {
        Map<String, Object> answers = new HashMap<String, Object>();
        // Answers are keyed by dialog title; a File answers a file chooser.
        answers.put("Configuration Error", JOptionPane.OK_OPTION);
        answers.put("Installation Error", JOptionPane.OK_OPTION);
        answers.put("Restore From Previous Backup?", JOptionPane.NO_OPTION);
        answers.put("Start with new key?", JOptionPane.YES_OPTION);
        answers.put("Recharge", new File(args[0]));
        answers.put("Invalid Vendor License Key", JOptionPane.NO_OPTION);
        final DialogWatcher watcher = DialogWatcher.start(answers);
        // Runs on every exit, including the manager's own System.exit and the timeout's exit 99.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Locked while iterating because the watcher may still be adding to the list.
            synchronized (watcher.seen) {
                for (String s : watcher.seen)
                    System.out.println("DIALOG " + s.replace('\n', ' '));
            }
        }));
        // 90 seconds is under ProgramRunner's 120, so a stuck manager still ends with TIMEOUT,
        // exit code 99 and the dialog list.
        Thread timeout = new Thread(() -> {
            try { Thread.sleep(90000); } catch (InterruptedException e) { }
            System.out.println("TIMEOUT");
            System.exit(99);
        });
        // Daemon, so it never keeps the JVM alive after the manager ends normally.
        timeout.setDaemon(true);
        timeout.start();
        EZLicenseManager.main(new String[0]);
    }
}
