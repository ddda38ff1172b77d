/*
 * Shows the help pages in a Swing frame with a row of Home, back, forward and Exit buttons above a
 * scrolling HTML view, and keeps its own page history. The page on screen is held in currUrl, the
 * pages behind it in activeUrlStack and the pages ahead of it in saveUrlStack. Real link clicks
 * and the three navigation buttons all end up in HtmlListener. Each button sets the editor's
 * "linkType" client property, fires a synthetic hyperlink event at the editor, then resets the
 * property to "new", so the listener knows which history update to make once the page loads. The
 * start page is html/ezlmhelp.html, resolved against the working directory.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicmgrgui.EZLicenseManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

//******************************************************************
// Class: HelpScreen
//------------------
// Built-in document browser for the help pages.
//******************************************************************

@SuppressWarnings({"serial", "deprecation"})
class HelpScreen extends JFrame implements WindowListener
{
    // Back history: the entries behind currUrl, with the most recent on top. BackListener peeks at
    // the top entry to reload it, and HtmlListener pops it once that load succeeds.
    Stack activeUrlStack = new Stack();
    // Forward history: entries left behind by back steps, with the most recent on top. Following
    // any new link clears it.
    Stack saveUrlStack = new Stack();
    // The page now on screen. HtmlPane sets it after the start page loads, and it stays null if
    // that load fails.
    UrlStackEntry currUrl;
    // HtmlListener enables or disables back, forward and home after each load, depending on
    // whether the stacks still hold entries.
    HelpScreen.ControlButton back;
    HelpScreen.ControlButton forward;
    HelpScreen.ControlButton home;
    HelpScreen.ControlPanel control;
    // Scroll pane wrapping the editor. Its html field is the JEditorPane that receives both real
    // and synthetic hyperlink events.
    HelpScreen.HtmlPane htmlPane;
    
    //=====================================
    // Method: HelpScreen (ctor)
    //=====================================
    
    public HelpScreen()
    {
        super("EasyLicenser Help");
        
        // ControlPanel's constructor labels, wires and disables helpScreen.home, back and forward,
        // so all three must be assigned before the panel is built or it would reach null fields.
        this.back = new HelpScreen.ControlButton(this);
        this.forward = new HelpScreen.ControlButton(this);
        this.home = new HelpScreen.ControlButton(this);
        this.control = new HelpScreen.ControlPanel(this);
        // HtmlPane loads the start page and registers HtmlListener, so history begins with currUrl
        // set and both stacks empty.
        this.htmlPane = new HelpScreen.HtmlPane(this);
        
        this.setSize(800, 600);
        // The frame listens to its own window events; only closing and closed do any work.
        this.addWindowListener(this);
        
        // The control bar sits in the North of an inner BorderLayout panel, which sits in the
        // North of the content pane. The bar keeps its preferred height while the HTML view in the
        // Center takes all the extra space.
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add("North", this.control);
        
        this.getContentPane().add("North", topPanel);
        this.getContentPane().add("Center", this.htmlPane);
        // Ordinary link clicks arrive with no button involved, so the resting link type must be
        // "new". HtmlListener calls equals on this value, so it must never be left null.
        this.htmlPane.html.putClientProperty("linkType", "new");
        // Both stacks start empty, matching the disabled Back, Forward and Home buttons that the
        // panel sets up.
        this.activeUrlStack.clear();
        this.saveUrlStack.clear();
    }

    //=====================================
    // Method: windowClosing
    //=====================================
    
    public void windowClosing(WindowEvent event)
    {
        // Closing from the title bar releases the frame's native resources; windowClosed follows
        // afterwards.
        this.dispose();
    }

    //=====================================
    // Method: windowOpened
    //=====================================
    
    public void windowOpened(WindowEvent event)
    {
    }

    //=====================================
    // Method: windowIconified
    //=====================================
    
    public void windowIconified(WindowEvent event)
    {
    }
    
    //=====================================
    // Method: windowDeiconified
    //=====================================
    
    public void windowDeiconified(WindowEvent event)
    {
    }

    //=====================================
    // Method: windowClosed
    //=====================================
    
    public void windowClosed(WindowEvent event)
    {
        // Hides the window whose close has completed. The source is this frame, since the frame
        // registers only itself as a listener.
        Window closeWin = (Window)(event.getSource());
        closeWin.setVisible(false);
    }

    //=====================================
    // Method: windowActivated
    //=====================================
    
    public void windowActivated(WindowEvent event)
    {
    }

    //=====================================
    // Method: windowDeactivated
    //=====================================
    
    public void windowDeactivated(WindowEvent event)
    {
    }
    
    //=====================================
    // Class: ControlButton
    //---------------------
    // Nested class within HelpScreen.
    //=====================================
    
    @SuppressWarnings("serial")
    static class ControlButton extends JButton
    {
        final HelpScreen helpScreen;
        
        //=====================================
        // Method: ControlButton (ctor)
        //=====================================
        
        ControlButton(HelpScreen helpScreen)
        {
            this.helpScreen = helpScreen;
            // Borders stay hidden until the mouse hovers, when MouseEventListener paints them. Any
            // text is centered under the icon.
            this.setBorderPainted(false);
            this.setFocusPainted(false);
            this.setHorizontalTextPosition(JButton.CENTER);
            this.setVerticalTextPosition(JButton.BOTTOM);
        }
        
    }
    
    //=====================================
    // Class: MouseEventListener
    //--------------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class MouseEventListener implements MouseListener
    {
        /**
         * The one button whose border this listener toggles; each button gets its own instance.
         */
        JButton button;
        
        //=====================================
        // Method: MouseEventListener (ctor)
        //=====================================
        
        MouseEventListener(JButton button)
        {
            this.button = button;
        }
        
        //=====================================
        // Method: mouseClicked
        //=====================================
        
        public void mouseClicked(MouseEvent event)
        {
        }
        
        //=====================================
        // Method: mouseEntered
        //=====================================
        
        public void mouseEntered(MouseEvent event)
        {
            // Hovering shows the border that ControlButton hides by default, and mouseExited hides
            // it again.
            this.button.setBorderPainted(true);
        }
        
        //=====================================
        // Method: mouseExited
        //=====================================
        
        public void mouseExited(MouseEvent event)
        {
            this.button.setBorderPainted(false);
        }
        
        //=====================================
        // Method: mousePressed
        //=====================================
        
        public void mousePressed(MouseEvent event)
        {
        }
        
        //=====================================
        // Method: mouseReleased
        //=====================================
        
        public void mouseReleased(MouseEvent event)
        {
        }
        
    }
    
    //=====================================
    // Class: HomeListener
    //---------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class HomeListener implements ActionListener
    {
        
        //=====================================
        // Method: actionPerformed
        //=====================================
        
        public void actionPerformed(ActionEvent event)
        {
            // Acts only when there is history to discard, which matches Home being disabled on a
            // fresh start page with both stacks empty.
            if (!HelpScreen.this.saveUrlStack.empty() || ! HelpScreen.this.activeUrlStack.empty())
            {
                // Uses the same start page HtmlPane loads. For example, working directory /opt/app
                // gives file:/opt/app/html/ezlmhelp.html.
                File htmlFile = new File("html/ezlmhelp.html");
                String desiredPath =  "file:" + htmlFile.getAbsolutePath();
                java.net.URL desiredUrl = null;
                
                try
                {
                    desiredUrl = new java.net.URL(desiredPath);
                }
                catch (Exception ignored)
                {
                }
                
                // Setting "home" before firing makes HtmlListener clear both stacks and disable
                // all three buttons. fireHyperlinkUpdate calls the listeners on this thread before
                // it returns, so the reset to "new" happens only after the listener has read the
                // property.
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "home");

                HyperlinkEvent simulateClickEvent =
                        new HyperlinkEvent(event, HyperlinkEvent.EventType.ACTIVATED, desiredUrl);

                HelpScreen.this.htmlPane.html.fireHyperlinkUpdate(simulateClickEvent);
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "new");
            }
        }
        
    }
    
    //=====================================
    // Class: BackListener
    //---------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class BackListener implements ActionListener
    {
        
        //=====================================
        // Method: actionPerformed
        //=====================================
        
        public void actionPerformed(ActionEvent event)
        {
            // Back does nothing when no page lies behind the current one.
            if (!HelpScreen.this.activeUrlStack.empty())
            {
                // Peeks instead of popping, because HtmlListener pops only after the page has
                // loaded; a broken link therefore leaves the history unchanged.
                UrlStackEntry frameEntry =
                        (UrlStackEntry)(HelpScreen.this.activeUrlStack.peek());
                HyperlinkEvent simulateClickEvent;
                
                // Entries recorded from frame link clicks carry a target frame. Rebuilding an
                // HTMLFrameHyperlinkEvent from them lets HtmlListener reload just that frame
                // inside the frameset instead of replacing the whole page.
                if (frameEntry.frame != null)
                {
                    simulateClickEvent =
                            new HTMLFrameHyperlinkEvent(event, HyperlinkEvent.EventType.ACTIVATED,
                            frameEntry.url, frameEntry.srcElement, frameEntry.frame);
                }
                else
                {
                    simulateClickEvent =
                            new HyperlinkEvent(event, HyperlinkEvent.EventType.ACTIVATED, frameEntry.url);
                }

                // The "back" type makes HtmlListener push currUrl onto the forward stack and pop
                // this entry into currUrl.
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "back");
                HelpScreen.this.htmlPane.html.fireHyperlinkUpdate(simulateClickEvent);
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "new");
            }
        }
        
    }
    
    //=====================================
    // Class: ForwardListener
    //------------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class ForwardListener implements ActionListener
    {
        
        //=====================================
        // Method: actionPerformed
        //=====================================
        
        public void actionPerformed(ActionEvent event)
        {
            // Forward needs entries left on the stack by earlier back steps.
            if (!HelpScreen.this.saveUrlStack.empty())
            {
                // Peeked, not popped, for the same reason as in BackListener.
                UrlStackEntry frameEntry =
                        (UrlStackEntry)(HelpScreen.this.saveUrlStack.peek());
                HyperlinkEvent simulateClickEvent;
                
                if (frameEntry.frame != null)
                {
                    simulateClickEvent =
                            new HTMLFrameHyperlinkEvent(event, HyperlinkEvent.EventType.ACTIVATED,
                            frameEntry.url, frameEntry.srcElement, frameEntry.frame);
                }
                else
                {
                    simulateClickEvent =
                            new HyperlinkEvent(event, HyperlinkEvent.EventType.ACTIVATED, frameEntry.url);
                }

                // The "forward" type makes HtmlListener push currUrl onto the back stack and pop
                // this entry into currUrl.
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "forward");
                HelpScreen.this.htmlPane.html.fireHyperlinkUpdate(simulateClickEvent);
                HelpScreen.this.htmlPane.html.putClientProperty("linkType", "new");
            }
        }
        
    }
    
    //=====================================
    // Class: ExitListener
    //---------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class ExitListener implements ActionListener
    {
        
        //=====================================
        // Method: actionPerformed
        //=====================================
        
        public void actionPerformed(ActionEvent event)
        {
            // Hides the window that holds the Exit button rather than disposing it; HtmlAction
            // builds a fresh HelpScreen each time help is opened.
            JComponent source = (JComponent)(event.getSource());
            Container parent = source.getTopLevelAncestor();
            parent.setVisible(false);
        }
        
    }
    
    //=====================================
    // Class: HtmlListener
    //---------------------
    // Inner class within HelpScreen......
    //=====================================
    
    class HtmlListener implements HyperlinkListener
    {
        
        //=====================================
        // Method: HtmlListener (ctor)
        //=====================================
        
        public HtmlListener()
        {
        }
        
        //=====================================
        // Method: hyperlinkUpdate
        //=====================================
        
        public void hyperlinkUpdate(HyperlinkEvent event)
        {
            // Only clicks count; ENTERED and EXITED hover events are ignored.
            if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
            {
                return;
            }
            
            JEditorPane html = HelpScreen.this.htmlPane.html;
            // Holds "back", "forward" or "home" while a button listener is firing, and "new" for a
            // real click.
            String linkType = (String)(html.getClientProperty("linkType"));
            String targetFrame = null;
            Element sourceElement = null;
            
            // Links inside a frameset arrive as frame events, and the document loads the target
            // into the named frame. The target name and source element are kept so back and
            // forward can rebuild the same event later.
            if (event instanceof HTMLFrameHyperlinkEvent)
            {             
                HTMLFrameHyperlinkEvent frameEvent = (HTMLFrameHyperlinkEvent)event;
                HTMLDocument doc = (HTMLDocument)html.getDocument();
                targetFrame = frameEvent.getTarget();
                sourceElement = frameEvent.getSourceElement();
                doc.processHTMLFrameHyperlinkEvent(frameEvent);
            }
            else
            {
                // A link outside a frame replaces the whole page.
                try
                {
                    html.setPage(event.getURL());
                }
                catch (Exception setPageException)
                {
                    // On a failed load the method returns before touching the stacks, so currUrl
                    // and both histories still describe the page on screen.
                    EZLicenseManager.displaySystemError(HelpScreen.this.htmlPane, setPageException,
                            "Broken or invalid link:  " + event.getURL());
                    return;
                }
            }
            
            // Worked example, starting at page A with empty stacks. Clicking link B pushes A,
            // giving back=[A], current B, forward cleared. Back then pushes B onto forward and
            // pops A, leaving back empty, which disables Back and Home. Forward pushes A and pops
            // B, leaving forward empty, which disables Forward. A new page also discards the
            // forward history.
            if (linkType.equals("new"))
            {
                HelpScreen.this.activeUrlStack.push(HelpScreen.this.currUrl);
                HelpScreen.this.currUrl = new UrlStackEntry(event.getURL(), sourceElement, targetFrame);
                HelpScreen.this.saveUrlStack.clear();
                HelpScreen.this.back.setEnabled(true);
                HelpScreen.this.forward.setEnabled(false);
                HelpScreen.this.home.setEnabled(true);
            }
            else if (linkType.equals("back"))
            {
                // Pops the entry BackListener peeked at, which is the page just loaded.
                HelpScreen.this.saveUrlStack.push(HelpScreen.this.currUrl);
                HelpScreen.this.currUrl = (UrlStackEntry)(HelpScreen.this.activeUrlStack.pop());
                HelpScreen.this.forward.setEnabled(true);
                // Back and Home stay enabled only while earlier pages remain on the stack.
                HelpScreen.this.back.setEnabled(!HelpScreen.this.activeUrlStack.empty());
                HelpScreen.this.home.setEnabled(!HelpScreen.this.activeUrlStack.empty());
            }
            else if (linkType.equals("forward"))
            {
                HelpScreen.this.activeUrlStack.push(HelpScreen.this.currUrl);
                // Pops the entry ForwardListener peeked at; Forward stays enabled only while later
                // pages remain.
                HelpScreen.this.currUrl = (UrlStackEntry)(HelpScreen.this.saveUrlStack.pop());
                HelpScreen.this.back.setEnabled(true);
                HelpScreen.this.forward.setEnabled(!HelpScreen.this.saveUrlStack.empty());
                HelpScreen.this.home.setEnabled(true);
            }
            else if (linkType.equals("home"))
            {
                // Home starts a fresh history with the start page as current. The frame details
                // are null because the start page is loaded whole.
                HelpScreen.this.currUrl = new UrlStackEntry(event.getURL(), null, null);
                HelpScreen.this.activeUrlStack.clear();
                HelpScreen.this.saveUrlStack.clear();
                HelpScreen.this.back.setEnabled(false);
                HelpScreen.this.forward.setEnabled(false);
                HelpScreen.this.home.setEnabled(false);
            }
            else
            {
                // Reached only if the property holds a value that none of the listeners set.
                JComponent errorParent = (JComponent)(event.getSource());
                EZLicenseManager.displaySystemError(errorParent, new Throwable(),
                        "Unrecognized hyperlink event: " + linkType);
            }
        }
        
    }
    
    //=====================================
    // Class: ControlPanel
    //--------------------
    // Nested class within HelpScreen.
    //=====================================
    
    @SuppressWarnings("serial")
    static class ControlPanel extends JPanel
    {
        final HelpScreen helpScreen;
        
        //=====================================
        // Method: ControlPanel (ctor)
        //=====================================
        
        ControlPanel(HelpScreen helpScreen)
        {
            this.helpScreen = helpScreen;
            this.setBorder(new EtchedBorder());
            GridBagLayout grid = new GridBagLayout();
            this.setLayout(grid);
            GridBagConstraints constraints = new GridBagConstraints();
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            
            helpScreen.home.setText("Home");
            // Home, back and forward start disabled; HtmlListener enables them once a link has
            // been followed.
            helpScreen.home.setEnabled(false);
            helpScreen.home.addActionListener(helpScreen.new HomeListener());
            // Each button gets its own hover listener for its border.
            helpScreen.home.addMouseListener(helpScreen.new MouseEventListener(helpScreen.home));
            helpScreen.home.setToolTipText("Go to main index page");
            
            // Icon files are resolved against the working directory, the same as the help page.
            helpScreen.back.setIcon(new ImageIcon("html/images/arrowLeft.gif"));
            helpScreen.back.setEnabled(false);
            helpScreen.back.addActionListener(helpScreen.new BackListener());
            helpScreen.back.addMouseListener(helpScreen.new MouseEventListener(helpScreen.back));
            helpScreen.back.setToolTipText("Go to previous page");
            
            helpScreen.forward.setIcon(new ImageIcon("html/images/arrowRight.gif"));
            helpScreen.forward.setEnabled(false);
            helpScreen.forward.addActionListener(helpScreen.new ForwardListener());
            helpScreen.forward.addMouseListener(helpScreen.new MouseEventListener(helpScreen.forward));
            helpScreen.forward.setToolTipText("Go to next page");
            
            // Exit is not stored on the frame, because nothing ever enables or disables it.
            HelpScreen.ControlButton exitButton = new HelpScreen.ControlButton(helpScreen);
            exitButton.setText("Exit");
            exitButton.addActionListener(helpScreen.new ExitListener());
            exitButton.addMouseListener(helpScreen.new MouseEventListener(exitButton));
            exitButton.setToolTipText("Exit from the browser");
            
            panel.add(helpScreen.home);
            panel.add(helpScreen.back);
            panel.add(helpScreen.forward);
            panel.add(exitButton);
            
            // A single grid cell with weightx 1.0, anchor WEST and fill NONE lets the panel
            // stretch across the frame while the button row keeps its own size at the left edge.
            constraints.weightx = 1.0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 1;
            constraints.gridy = 1;
            grid.setConstraints(panel, constraints);
            this.add(panel);
        }
        
    }
    
    //=====================================
    // Class: HtmlPane
    //----------------
    // Nested class within HelpScreen.
    //=====================================
    
    @SuppressWarnings("serial")
    static class HtmlPane extends JScrollPane
    {
        final HelpScreen helpScreen;
        // An empty editor until the start page loads, so a failed load leaves a blank pane.
        JEditorPane html = new JEditorPane();
        
        //=====================================
        // Method: HtmlPane (ctor)
        //=====================================
        
        public HtmlPane(HelpScreen helpScreen)
        {
            // Scroll bars appear only when the page is larger than the view.
            super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            this.helpScreen = helpScreen;
            
            try
            {
                // Resolved against the working directory, so help appears only when the program
                // runs from the directory that holds html/.
                File htmlFile = new File("html/ezlmhelp.html");
                String initialPath = "file:" + htmlFile.getAbsolutePath();
                java.net.URL initialUrl = new java.net.URL(initialPath);
                // The JEditorPane(String) constructor loads the page at once and throws if it
                // cannot. A throw skips the listener and viewport setup below.
                html = new JEditorPane(initialPath);
                html.setEditable(false);
                // HtmlListener is an inner class of the frame, so it is created through the
                // HelpScreen passed in. The frame's fields are still being assigned at this point,
                // but the listener reads them only when a link is clicked.
                html.addHyperlinkListener(helpScreen.new HtmlListener());
                this.getViewport().add(html);
                // Set only after a successful load; on failure html stays the empty editor and
                // currUrl stays null.
                helpScreen.currUrl = new UrlStackEntry(initialUrl, null, null);
            }
            catch (Exception processException)
            {
                // Reports the failure with no parent component and no message of its own; the
                // frame still opens, with an empty pane.
                EZLicenseManager.displaySystemError(null, processException, null);
            }
        }
        
    }
    
}

// end of file (HelpScreen)
