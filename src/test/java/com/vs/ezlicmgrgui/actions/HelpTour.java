package com.vs.ezlicmgrgui.actions;

import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import tests.DialogWatcher;

/**
 * Opens help from an installation folder (the working directory) as the Help menu does, with the
 * program's dialogs closed as a user would; then, in the help browser it falls back to, follows
 * the first page's link to ezlmkeys.html, goes back, forward and home, printing the page shown
 * after each step.
 */
public class HelpTour {
    public static void main(String[] args) throws Exception {
        DialogWatcher.start(new HashMap<String, Object>());
        final HtmlAction action = new HtmlAction();
        SwingUtilities.invokeAndWait(() -> {
            JButton item = new JButton("Help Contents");
            item.addActionListener(action);
            item.doClick();
        });
        final HelpScreen h = action.helpScreen;
        print("start", h);
        SwingUtilities.invokeAndWait(() -> {
            try {
                URL link = new URL(h.htmlPane.html.getPage(), "ezlmkeys.html");
                h.htmlPane.html.fireHyperlinkUpdate(
                        new HyperlinkEvent(h.htmlPane.html, HyperlinkEvent.EventType.ACTIVATED, link));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        print("link", h);
        SwingUtilities.invokeAndWait(h.back::doClick);
        print("back", h);
        SwingUtilities.invokeAndWait(h.forward::doClick);
        print("forward", h);
        SwingUtilities.invokeAndWait(h.home::doClick);
        print("home", h);
        System.exit(0);
    }

    private static void print(String step, HelpScreen h) throws Exception {
        Thread.sleep(700);
        SwingUtilities.invokeAndWait(() -> System.out.println(step + " " + h.isShowing() + " "
                + h.currUrl.url.getPath().replaceAll(".*/", "") + " ["
                + h.htmlPane.html.getDocument().getProperty("title") + "] back=" + h.back.isEnabled()
                + " forward=" + h.forward.isEnabled() + " home=" + h.home.isEnabled()));
    }
}
