/*
 * Queues a message in a file under the errlog directory of the working directory and later sends
 * it by HTTP to a given URL. makePostFile writes the message, and getPostFileString reads it back
 * with line breaks removed and passes it through EZLicenseScreens.stripKey. doPost appends
 * URL-encoded details of the program and host from buildPostSuffix and sends the result, trying up
 * to MAX_TRIES times. The file is deleted only after a reply that does not contain "parse error",
 * so an unsent message stays queued for a later call.
 */
package com.vs.ezlicmgrgui.actions;

import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.EZLicenseScreens;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

//*************************************************************************
//Class: HttpAction
//-----------------
//*************************************************************************

public class HttpAction extends AbstractAction
{
    /**
     * Total number of attempts doPost makes, counting the first one.
     */
    private static final int MAX_TRIES = 3;
    
    //=====================================
    // Method: actionPerformed
    //=====================================
    
    public void actionPerformed(ActionEvent actionEvent)
    {
        JComponent parent = (JComponent)(actionEvent.getSource());
        
        EZLicenseManager.displaySystemError(parent, new Throwable(),
                "unimplemented HttpAction");
        
    }

    //=====================================
    // Method: makeFullPostFileName
    //=====================================
    
    public static String makeFullPostFileName(String bareFileName)
    {
        String userDir = System.getProperty("user.dir");
        String sep = System.getProperty("file.separator");
        // Example: working directory /opt/app and name post.txt give /opt/app/errlog/post.txt. The
        // errlog directory is not created here.
        return userDir + sep + "errlog" + sep + bareFileName;
    }

    //=====================================
    // Method: makePostFile
    //=====================================
    
    public static boolean makePostFile(String msgToPost, String bareFileName)
    {
        String fileName = makeFullPostFileName(bareFileName);
        File file = new File(fileName);
        
        try
        {
            // Creates the file if it is absent. The FileOutputStream below truncates an existing
            // file, so afterwards it holds only this message.
            file.createNewFile();
            PrintStream printStream = new PrintStream(new FileOutputStream(file.getAbsolutePath()));
            printStream.println(msgToPost);
            printStream.flush();
            printStream.close();
            return true;
        }
        catch (Exception ignored)
        {
            // Any failure, such as a missing errlog directory, gives false.
            return false;
        }
    }

    //=====================================
    // Method: getPostFileString
    //=====================================
    
    public static String getPostFileString(String bareFileName)
    {
        String fileName = makeFullPostFileName(bareFileName);
        File file = new File(fileName);
        
        // A missing file means nothing is queued.
        if (!file.exists())
        {
            return null;
        }
        
        String postRequest = "";
        BufferedReader postFileReader = null;
        
        try
        {
            postFileReader =
                    new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            
            String postRecord = null;
            
            while ((postRecord = postFileReader.readLine()) != null)
            {
                // Lines are joined with no separator, so line breaks in the saved message are
                // dropped.
                postRequest = postRequest + postRecord;
            }

            postRequest = EZLicenseScreens.stripKey(postRequest);
            return postRequest;
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            try
            {
                // If the file could not be opened, the reader is still null here, and the
                // exception from closing it is swallowed like any other.
                postFileReader.close();
            }
            catch (Exception ignored)
            {
            }
        }
        
        // Reached only when reading failed.
        return null;
    }

    //=====================================
    // Method: doPost
    // Returns true if the post was accepted
    // (the post file is then deleted), false
    // otherwise.
    //=====================================
    
    public static boolean doPost(String aUrl, String bareFileName)
    {
        String msgToPost = getPostFileString(bareFileName);
        
        // A missing or empty file means there is nothing to send, and the network is not used.
        if ((msgToPost == null) || (msgToPost.equals("")))
        {
            return false;
        }
        
        // The suffix begins with "&", so it joins onto the queued text as extra form fields.
        msgToPost = msgToPost + buildPostSuffix();
        
        if (EZLicenseManager.chkDebug(7))
        {
            System.out.println("doPost: sending string:\n" +
                    msgToPost + "\nto URL: " + aUrl);
        }
        
        InputStreamReader rdr = null;
        OutputStreamWriter out = null;
        int tryCount = 0;
        
        // The timer provides a way to break out of a try
        // block when an I/O operation takes too long.
        
        while (true)
        {
            // A fresh handler and timer are created for each attempt, bound to the calling thread.
            TimeoutInterruptHandler timeoutHandler =
                    new TimeoutInterruptHandler(Thread.currentThread());
            
            Timer timeoutTimer = new Timer();
            // After 5000 ms the handler interrupts this thread to break out of a stalled attempt;
            // an interrupt does not end blocked socket I/O, so the connection has the same limits.
            timeoutTimer.schedule(timeoutHandler, 5000);
            
            try
            {
                URL url = new URL(aUrl);
                URLConnection connection = url.openConnection();
                // Connect and read timeouts of 5000 ms each limit how long the socket calls can
                // block.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Enabling output makes the request carry the message as its body; for an HTTP URL
                // this is sent as a POST.
                connection.setDoOutput(true);
                out = new OutputStreamWriter(connection.getOutputStream());
                out.write(msgToPost);
                out.flush();
                // Closing the writer finishes the request body so that the reply can be read.
                out.close();
                
                String resStr = "";
                rdr = new InputStreamReader(connection.getInputStream());
                BufferedReader in = new BufferedReader(rdr);
                String line = null;
                
                // Reply lines are joined without separators.
                while ((line = in.readLine()) != null)
                {
                    resStr = resStr + line;
                }
                
                if (EZLicenseManager.chkDebug(7))
                {
                    System.out.println("Got response: " + resStr);
                }
                
                rdr.close();
                rdr = null;
                // Cancelled here on success, and in the catch below after a failure; each retry
                // starts a new timer.
                timeoutTimer.cancel();
                
                // A reply that reports a parse error fails at once, without retrying, and the file
                // is kept. Any other reply deletes the file, so a later doPost with the same name
                // returns false.
                if (resStr.indexOf("parse error") >= 0)
                {
                    return false;
                }
                
                (new File(makeFullPostFileName(bareFileName))).delete();
                return true;
            }
            catch (Throwable t)
            {
                // A timer left running would interrupt this thread (often the event thread) later.
                timeoutTimer.cancel();
                // Clears any interrupt the timer raised, so it does not affect the next attempt or
                // the caller.
                Thread.interrupted();
                // Worked count: successive failures raise tryCount to 1, 2, then 3. Reaching 3
                // equals MAX_TRIES and returns false, so three attempts run back to back with no
                // pause.
                if (++tryCount == MAX_TRIES)
                {
                    if (EZLicenseManager.chkDebug(7))
                    {
                        System.out.println("doPost: giving up after " +
                                MAX_TRIES + " tries.");
                    }
                    
                    return false;
                }
            }
            finally
            {
                // Closes whatever streams the failed attempt left open; on success both are
                // already closed.
                if (rdr != null)
                {
                    try
                    {
                        rdr.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }
    }
    
    //=====================================
    // Method: buildPostSuffix
    //=====================================
    
    private static String buildPostSuffix()
    {
        // One Date feeds both the formatted time and the millisecond timestamp, so the two values
        // match.
        Date today = new Date();
        String postSuffix = "";
        
        try
        {
            // Each value is URL-encoded as UTF-8 so that characters such as &, = and spaces inside
            // values cannot split fields. todayts is only digits and is not encoded.
            postSuffix =
                    "&ezlmversion=" + URLEncoder.encode("2.5.01", "UTF-8") +
                    "&ezlmversiondate=" + URLEncoder.encode("August 31, 2007", "UTF-8") + 
                    "&usercurrentdir=" + URLEncoder.encode(System.getProperty("user.dir"), "UTF-8") +
                    "&usermachine=" + URLEncoder.encode(EZLicenseManager.getOsHostName(), "UTF-8") +
                    "&userhome=" + URLEncoder.encode(System.getProperty("user.home"), "UTF-8") +
                    "&osname=" + URLEncoder.encode(System.getProperty("os.name"), "UTF-8") +
                    "&osarch=" + URLEncoder.encode(System.getProperty("os.arch"), "UTF-8") +
                    "&osversion=" + URLEncoder.encode(System.getProperty("os.version"), "UTF-8") +
                    "&javavsn=" + URLEncoder.encode(System.getProperty("java.version"), "UTF-8") +
                    "&javavendor=" + URLEncoder.encode(System.getProperty("java.vendor"), "UTF-8") +
                    "&today=" + URLEncoder.encode(
                        (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")).format(today), "UTF-8") +
                    "&todayts=" + today.getTime();
        }
        
        catch (UnsupportedEncodingException uee)
        {
        }
        
        // The suffix would be empty only if UTF-8 encoding were unsupported, and Java requires
        // every platform to support UTF-8.
        return (postSuffix);
    }
}

// end of file (HttpAction.java)
