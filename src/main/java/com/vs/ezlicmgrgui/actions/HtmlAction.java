/*
 * Opens the help pages when the action fires. It first tries the system's web browser and falls
 * back to the built-in HelpScreen if that launch fails or the user says the page did not appear.
 * actionPerformed builds a file URL to html/ezlmhelp.html under the working directory, and openURL
 * chooses a launch method from the os.name property. A yes/no dialog confirms the result, because
 * a launch that raises no error may still show nothing.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicmgrgui.EZLicenseManager;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/******************************************************************
 * Class: HtmlAction
 *------------------
 *****************************************************************/

@SuppressWarnings("serial")
public class HtmlAction extends AbstractAction
{
    /**
     * Class object for String, looked up once through loadClass on first use in openURL and reused
     * afterwards.
     */
    static Class stringClass;
    HelpScreen helpScreen;
    
    //=====================================
    // Method: loadClass
    //=====================================
    
    static Class loadClass(String cname)
    {
        try
        {
            return Class.forName(cname);
        }
        catch (ClassNotFoundException cnfe)
        {
            // A missing class is rethrown as an Error, which openURL's catch of Exception does not
            // intercept.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    //=====================================
    // Method: actionPerformed
    //=====================================
    
    public void actionPerformed(ActionEvent actionEvent)
    {
        JComponent parent = (JComponent)(actionEvent.getSource());
        
        // Nothing is shown when the installation check fails.
        if (!UninstAction.checkValidInstallation(parent))
        {
            return;
        }
        
        String userDir = System.getProperty("user.dir");
        String sep = System.getProperty("file.separator");
        char sepChar = sep.charAt(0);
        userDir = userDir.replace(sepChar, '/');
        String helpFile = "file:///" + userDir + "/html/ezlmhelp.html";
        
        if (EZLicenseManager.chkDebug(7))
        {
            System.out.println("Help browser launcher: " +
                    "url=[" + helpFile + "].");
        }
        
        // Launch default browser
        
        boolean showOwn = !(openURL(helpFile));
        
        // openURL returns false only after showing its own error dialog, so the question is asked
        // only when the launch raised no error.
        if (!showOwn)
        {
            String message =
                    "Did the help information display " +
                    "on your default browser?\n" +
                    "If not, click NO to use EasyLicenser's " +
                    "document browser.";
            
            String dialogTitle = "Check: browser window opened?";
            
            int optionChosen = JOptionPane.showConfirmDialog(parent,
                    message, dialogTitle, JOptionPane.YES_NO_OPTION);
            
            // Choosing NO and closing the dialog both fall back to the built-in browser.
            if (optionChosen != JOptionPane.YES_OPTION)
            {
                showOwn = true;
            }
        }
        
        if (showOwn)
        {
            // Builds a new frame on each request; the field keeps only the latest one.
            helpScreen = new HelpScreen();
            helpScreen.show();
        }
    }
    
    /******************************************************************
     * METHOD: openURL (static method)
     *
     * @param  String url            required, points to the resource that we
     *                               want to display
     *
     * @return boolean success       probably true, unless an exception was thrown
     *
     * PURPOSE: Attempt to launch a default browser, and use it to
     *          display the resource pointed to by the url parameter.
     *****************************************************************/

    static boolean openURL(String url)
    {
        boolean success = false;
        String osName = System.getProperty("os.name");
        
        try
        {
            // The branch is chosen by the prefix of os.name. Any exception inside a branch lands
            // in the catch below and makes the method return false.
            if (osName.startsWith("Mac OS"))
            {
                // Looked up by reflection so the class is needed only at run time on that
                // platform. The static openURL(String) is then invoked with a null target.
                Class fileMgr = Class.forName("com.apple.eio.FileManager");
                
                Method openURL = fileMgr.getDeclaredMethod("openURL",
                        new Class[] {stringClass == null ? (stringClass =
                            loadClass("java.lang.String")) : stringClass});
                openURL.invoke(null, new Object[] {url});
            }
            
            else if (osName.startsWith("Windows"))
            {
                // Hands the URL to the handler registered for it. exec returns once the process
                // has started, so this counts as success even if no page appears.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            }
            
            else
            {
                // Assume Unix or Linux:  in this case many launcher
                // commands are possible, so try several in sequence
                // until one works (or until we run out of options).
                
                String browsers[] = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                
                String myBrowser = null;
                
                // Tries each candidate in turn and stops at the first one the which command finds,
                // meaning which exited with 0.
                for (int i = 0;
                     i < browsers.length && myBrowser == null;
                     i++)
                {
                    if (Runtime.getRuntime().exec(new String[] {"which", browsers[i]}).waitFor() == 0)
                    {
                        myBrowser = browsers[i];
                    }
                }
                
                if (myBrowser != null)
                {
                    // The browser is started with the URL as a separate argument, and the method
                    // does not wait for it.
                    Runtime.getRuntime().exec(new String[] {myBrowser, url});
                }
                else
                {
                    throw new Exception("Could not find web browser");
                }
            }
            
            // Reached only when the chosen branch threw nothing.
            success = true;
        }
        
        catch (Exception e)
        {
            // Shown with no parent window, before the method returns false.
            JOptionPane.showMessageDialog(null, "Error opening browser:\n" +
                    e.getLocalizedMessage() + 
                    ".\nSwitching to default EasyLicenser document browser.");    
        }
        
        return (success);
    }
}

// end of file (HtmlAction.java)
