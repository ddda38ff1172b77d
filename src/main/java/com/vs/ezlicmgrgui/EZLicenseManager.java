/*
 * Drives the startup of a Swing license-manager GUI and supplies shared error-reporting and
 * utility helpers. main first checks the install structure and verifies two library jars against
 * signature files. It then loads the configuration through VendorLicense, or rebuilds it from a
 * backup or a new key file. After that it checks the login name and the license keys, handles
 * first-run terms acceptance and install setup, and shows a registration reminder before saving
 * the configuration and opening a timed splash window and the main frame. Failures in that
 * sequence, and the actionPerformed entry point, go to displaySystemError, which builds a report,
 * writes a post file and appends to an error log through logBug, then offers to upload it. The
 * mediator, the cached debug level and the splash window are static state shared by all callers.
 */
package com.vs.ezlicmgrgui;

import com.elmerix.Resource;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicmgrgui.actions.BackupRestoreAction;
import com.vs.ezlicmgrgui.actions.HttpAction;
import com.vs.ezlicmgrgui.actions.LicenseTermsAction;
import com.vs.ezlicmgrgui.actions.UninstAction;
import com.vs.ezlicmgrgui.verifiers.CharsetVerifier;
import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicCustomKeyHandler;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ils.crypt.PkCrypt;
import com.vs.ils.crypt.Signature;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 *   EZLicenseManager runs the startup sequence of the EasyLicenser license manager GUI:
 *   library signature checks, configuration and key checks, user login, license terms
 *   acceptance, registration reminder and the splash screen.
 *   <br>
 *   As an action it reports a system error for its event source.
 */

public class EZLicenseManager extends AbstractAction
  {
  // constants
  public static final String PRO_EDITION = "Pro";
  public static final String SERVER_EDITION = "Server";

  /**
   *  <code>EZCONFIG_FILENAME</code> is the name of the ezconfig file.
   */
  public static final String EZCONFIG_FILENAME = "ezconfig";
  
  // working variables
  public static boolean termsAccepted;
  /**
   * Not read or written anywhere in this class; they are public static so other GUI code can reach
   * them.
   */
  public static String licAcceptName;
  public static String licAcceptCompany;
  public static String licAcceptEmail;
  /**
   * Held statically because the anonymous Runnable and the Timer listener in main show and hide it
   * after main's local scope has built it.
   */
  private static JWindow splashScreen;
  /**
   * Set by main from its first argument; when true, main skips installation setup and the
   * install-directory check, and on a first-time run it also skips the last-use date update.
   */
  public static boolean specialRun;

  /**
   * Serves both as the file-dialog type and as the single accepted extension, so the filter label
   * reads "(.key)".
   */
  private static final String KEY_TYPE = "key";

  /**
   * Static even though setMediator is an instance method, so calling setMediator on any instance
   * replaces the one reference that both getMediator and GetMediator return.
   */
  private static Mediator mediator;
  
  public EZLicenseManager() { }

  /**
   * <code>mediator</code> is the mediator reference.
   */
  public void setMediator(Mediator med) { mediator = med; } 

  /**
   * This method returns the mediator reference.
   */
  public Mediator getMediator() { return mediator; }
  
  /**
   *  Returns the special run flag.
   */
  public static boolean getSpecialRun() { return specialRun; }
  
  /**
   * Returns the mediator reference statically.
   */
  public static Mediator GetMediator() { return mediator; }

  /**
   * Reports a system error for the event source.
   * @param e event object
   */
  public void           actionPerformed(ActionEvent e) 
    {
    // A fresh Throwable is passed so the report's stack trace records this call site; msg is null,
    // so the dialog shows only the generic text. The event source must be a JComponent or the cast
    // throws.
    displaySystemError((JComponent) e.getSource(), new Throwable(), null);
    } 

  /**
   *  Shows the license terms dialog modally.
   *  <br>
   *  @return true if the user accepted the license terms.
   */
  public static boolean         acceptTerms()
    {
    // getCore builds the dialog from the named resource; the result is cast to JDialog, so the
    // resource must describe one.
    JDialog about = (JDialog) com.elmerix.Resource.getCore("xit/terms.xit");

    about.setModal(true);
    // Because the dialog is modal, setVisible(true) blocks until it is closed; the following
    // setVisible(false) then just makes sure it is hidden.
    about.setVisible(true);
    about.setVisible(false);

    // Nothing in this method assigns termsAccepted; the result is whatever value the field holds
    // once the dialog has closed.
    return termsAccepted;
    }

  /**
   *   Prompts for a key file and returns its contents, or null if none was chosen.
   */
  public static String          acceptKey(JComponent parent)
    {
    // Opens a single-selection dialog starting in the working directory, filtered to files with
    // the key extension.
    File keyFile = 
    BackupRestoreAction.doSimpleFileDialog(parent, true, 
        "Recharge EasyLicenser Installation",
        "Select EasyLicenser key for recharging " +
        "EasyLicenser installation", 
        "Recharge", ".", KEY_TYPE, false, 
          new String[]{ KEY_TYPE }, "EasyLicenser Keys (." + KEY_TYPE + ")");
        
    // A cancelled dialog yields null here, which main treats as a request to exit.
    if (keyFile == null) return null;
        
    // May still return null if the file vanished, could not be read, or its combined content
    // exceeds 2000 characters.
    String keyContent = getKeyFileContents(keyFile.getAbsolutePath());
    
    return keyContent;
    }

  /**
   * Verifies a library jar against its signature file using the given public library name.
   * 
   */
  private static boolean verifyLibrarySignature(String alibName, String apublicLibName)
    {
    // Paths are relative to the working directory, so for "ezlicrun25" the signature is read from
    // ./lib/ezlicrun25-sig.txt and the digest is computed over ./lib/ezlicrun25.jar.
    String libName = "./lib/" + alibName + "-sig.txt";
    String publicLibName = apublicLibName;
    File libSigFile;
    BufferedReader in = null;
    String line;
    
    libSigFile = new File(libName);
    
    if (!libSigFile.exists())
      {
      System.out.println("*** Signature file not found ***");
      return false;
      }
      
    String signature;
    String encrSig;
    
    try
      {
      in = new BufferedReader(new InputStreamReader(
        new FileInputStream(libSigFile)));

      line = null;
      
      // The signature file must hold at least two lines: the first, trimmed, is the expected
      // encrypted signature and the second, trimmed, is the signature passed to the digest
      // builder. Any further lines are ignored.
      if ((line = in.readLine()) == null)
        {
        System.out.println("*** Invalid signature file ***");
        return false;
        }
      else
        encrSig = line.trim();
        
      line = null;
      if ((line = in.readLine()) == null)
        {
        System.out.println("*** Invalid signature file ***");
        return false;
        }
      else
        signature = line.trim();
      }
    catch(Exception e)
      {
      System.out.println("*** IO Error reading signature file ***");
      System.out.println("Exception: " + e.getClass().getName() + ", Message: " + e.getMessage());
      return false;
      }
    finally
      {
      // Runs on every exit from the try, including the early returns for a short file, so the
      // reader is closed before the digest step.
      try { in.close(); } catch(Exception e) {} 
      }      
      
    // build the signature
    
    String[] builtSig = Signature.makeLibDigest("./lib/" + alibName + ".jar",
      signature, publicLibName, false);
    
    // makeLibDigest reports failure in-band: element 0 begins with "Error" instead of holding a
    // digest.
    if (builtSig[0].startsWith("Error"))
      {
      System.out.println("Error getting library signature.  Details:");
      System.out.println(builtSig[0]);
      return false;
      }
    
    // check the encrypted built signature against the one returned by the signature library
    
    String _publicLibName = PkCrypt.makePublicKey(publicLibName);
      
    // Re-encrypts the digest locally with a public key derived from the library name. It must
    // equal element 1 from the signature library and also the first line of the file; either
    // mismatch rejects the jar.
    String encrSig2 = PkCrypt.encryptWithPublicKey(builtSig[0], _publicLibName);
    
    if (!encrSig2.equals(builtSig[1]))
      {
      System.out.println(
        "*** Encrypted source signature doesn't match source encrypted signature - spoofed encryption library ***");
      return false;
      }
    
    // now check built source encrSig against input encrSig from disk
    
    if (!encrSig2.equals(encrSig))
      {
      System.out.println("*** Encrypted source signature doesn't match input encrypted signature - spoofed product library ***");
      // The two encrypted strings are only printed when the debug level is at least 1.
      if (chkDebug(1))
        {
        System.out.println("encrSig: [" + encrSig2 + "]");
        System.out.println("realEncrSig: [" + encrSig + "]");
        }
      return false;
      }
      
    if (chkDebug(1))
      System.out.println("Signature check successful.");
    
    return true;
    }
    
  /**
   *   Main defines the startup action of the license manager.  
   * 
   */
  public static void            main(String[] args)
    {
    // halt if the install structure is invalid
    
    if (!com.vs.ezlicmgrgui.actions.UninstAction.checkValidInstallStructure(
      System.getProperty("user.dir"), true, true))
      System.exit(1);
      
    // Captured once and used later only for the character-set check; other code in main reads the
    // user.dir property directly.
    String EZLM_HOME = System.getProperty("user.dir");
      
    // check signature of core library jar files
     
    if (!verifyLibrarySignature("ezlicrun25", "EzlmJavaLibrary") || 
        !verifyLibrarySignature("ezlicgen25", "EzlmgenJavaLibrary"))
      {
      // Shown when either jar fails; the || short-circuits, so the second jar is not checked once
      // the first fails.
      JOptionPane.showMessageDialog(null, 
        "[0144] Your EasyLicenser installation appears to be corrupt.\n" +
          "Please provide EasyLicenser technical support with the above code.", 
        "Installation Error",
        JOptionPane.ERROR_MESSAGE);
        
      System.exit(1);  
      }
      
    // set the look-and-feel (if we can)
      
    try
      {
      // Only on Windows is the native look-and-feel attempted; a failure just prints a note and
      // the default look-and-feel stays.
      if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
        try
          {
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
          }
        catch (Exception e) { System.out.println("*** Error setting Windows laf - continuing with default laf."); };
        }

      // Exactly "specialrun" as the first argument enables special-run mode; no arguments or any
      // other value leaves it off.
      if (args.length == 0)
        specialRun = false;
      else if (args[0].equals("specialrun"))
        specialRun = true;
      else
        specialRun = false;
        
      // Stays null when the config file is missing or fails to load, which routes control into the
      // restore-or-new-key path below.
      EzLicenseConfig config = null;
      int loginCount;

      // make sure the config exists

      if (EzLicenseConfig.checkFileExists())
        {
        if (chkDebug(1))
          System.out.println("Main: determined that " + EZCONFIG_FILENAME + " exists.");
        
        try
          {
          config = VendorLicense.getConfig();
          } 
        catch (Exception e)
          {
          // A FileNotFoundException is passed over silently; any other load failure is reported
          // with its class and message before falling through to recovery.
          if (!(e instanceof FileNotFoundException))
            JOptionPane.showMessageDialog(null, "[0001] Your EasyLicenser configuration " +
            "appears to be corrupt.\nPlease provide EasyLicenser technical support with " +
            "the above code\nand the following information:\n" + 
            e.getClass().getName() + ": " + e.getMessage(),
            "Configuration Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      else
        {
        if (chkDebug(1))
          System.out.println("Main: determined that " + EZCONFIG_FILENAME + " does not exist.");
        
        JOptionPane.showMessageDialog(null, "Your EasyLicenser configuration appears to be missing.\n" +
          "You will now be guided through a series of options to\n" +
          "restore your configuration from a backup or enter a new key.",
          "Configuration Error", JOptionPane.ERROR_MESSAGE);
        }

      // Recovery runs when there is no config at all or the config has no license key.
      if (config == null || config.getLicenseKey() == null)
        {
        if (offerRestoreFromBackup())
          {
          // After a successful restore, startup is re-run from the top with the same arguments.
          // Once that nested run returns, this outer run exits with status 0 instead of continuing
          // with stale state.
          EZLicenseManager.main(args);
          System.exit(0);
          }
        else
          {
          if (!confirmStartWithNewKey())
            System.exit(1);
            
          // accept license key
            
          for (loginCount = 0;;loginCount++)
            {
            String licenseKey;

            // Cancelling the key dialog ends the program with status 0, not as an error.
            if ((licenseKey = acceptKey(null)) == null)
              System.exit(0);

            // The new key is applied with a fixed second argument produced by Crypt.decode. Then
            // the cached config is dropped and reloaded, so an invalid key surfaces here as an
            // EzLicExceptionBase.
            try
              {
              // recharge with the new key

              EzLicenseFullInfo.rechargeEzlmKey(
                licenseKey, 
                Crypt.decode("dyAuYCM/bV==", "C/MxCuUtEOw8F5==", "fuwar"));

              // reload the configuration

              VendorLicense.invalidate();
              VendorLicense.getConfig();
              }
            catch (EzLicExceptionBase e)
              {
              // showConfirmDialog returns 0 for Yes; any other answer, including closing the
              // dialog, leaves the loop.
              int result =
              JOptionPane.showConfirmDialog(null, "The key you entered appears to be invalid.\n" + 
                "Would you like to try again with another key?",
                "Invalid Vendor License Key", JOptionPane.YES_NO_OPTION);
                
              // Declining a retry still offers a restore; if the restore is declined or fails, the
              // program exits with status 1.
              if (result != 0)
                {
                if (offerRestoreFromBackup())
                  {
                  EZLicenseManager.main(args);
                  System.exit(0);
                  }
                System.exit(1);
                }
              
              continue;
              }
            // Reached only when the recharge and reload both succeeded without an exception.
            break;
            }
            
          // Reloads after the loop so that config refers to the recharged configuration rather
          // than the null or key-less one that triggered recovery.
          config = VendorLicense.getConfig();
          }
        }

      // Evaluation configs whose user name is "eval" skip the prompt entirely; every other config
      // must pass the login loop below.
      String inputLoginName = null;

      // get user name
      
      if (config.getEval() && config.getUserName().equals("eval"))
        inputLoginName = "eval";
      else
        {
        if (chkDebug(1))
          {
          System.out.println("About to prompt for user name.  Reason:");
          System.out.println("config.getEval(): " + config.getEval());
          System.out.println("config.getUserName(): " + config.getUserName());
          }
        
        for (loginCount = 0;;loginCount++)
          {
          String loginName;
      
          // A cancelled prompt returns null, which is turned into an empty string so it counts as
          // one more failed attempt instead of throwing.
          loginName = JOptionPane.showInputDialog(null, "Enter User Name:", "EasyLicenser License Manager Login",
            JOptionPane.PLAIN_MESSAGE);
          
          if (loginName == null)
            loginName = "";
          
          loginName = loginName.trim();
            
          // The trimmed input is accepted if it equals the configured user name or the value
          // Crypt.encode produces from fixed arguments.
          if (loginName.equals(config.getUserName()) ||
            loginName.equals(Crypt.encode("dyAuYCM/bV==", "zapowakah", "foohfah")))
            {
            inputLoginName = loginName;
            break;
            }
          
          // Failures while loginCount is 0 to 4 offer a retry, and a sixth failure (loginCount 5)
          // ends the program, so at most six names are tried. Answering No to a retry exits at
          // once with status 1.
          if (loginCount < 5)
            {
            int result =
              JOptionPane.showConfirmDialog(null, "Invalid User Name.  Try again?", "Login Error", JOptionPane.YES_NO_OPTION);
          
            if (result != 0)
              System.exit(1);
            }
          else
            {
            JOptionPane.showMessageDialog(null, "Login Failure. Please contact EasyLicenser support for your user name.",
              "Login Failure", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
            }
          }
        }
           
      // check the vendor license key

      int keyStatus = 0;
      String invalidKeyMessage = null;
      // The flags below are filled inside the status test after the key checks. Because that test
      // uses ||, keyNotExpired is evaluated first and, when bit 4 is set, quotaRemaining is never
      // assigned and stays 0. For example, status 12 (bits 4 and 8) shows only the expired
      // message, status 9 (bits 1 and 8) shows the quota-exhausted one, status 1 shows expiring
      // soon, and status 2 shows running low on quota.
      int keyNotExpired = 0;
      int quotaRemaining = 0;

      try
        {
        Date gracePeriodExpiration = null;

        // A grace-period date is passed only for "eval" evaluation configs that carry an expiry
        // date; otherwise null is passed.
        if (config.getEval() && config.getUserName().equals("eval") && config.getExpireDate() != null)
          {
          // evaluation ends 30 days after license acceptance

          gracePeriodExpiration = new Date();

          Date baseDate = config.getLicenseAcceptDate();

          // Without a recorded acceptance date the 30 days count from now, so an unaccepted
          // evaluation is never treated as past its grace period.
          if (baseDate == null) baseDate = new Date();

          // The multiplication is done in long because 30 × 86400000 = 2,592,000,000 ms exceeds
          // the int maximum of 2,147,483,647 and would overflow.
          gracePeriodExpiration.setTime(baseDate.getTime() + ((long)30 * 86400000));
          }
        
        EzLicenseFullInfo fullInfo = new EzLicenseFullInfo();
        
        // The quota argument is last-used minus balance plus one; for example, quota last 100 and
        // balance 40 pass 61. The returned int is a bit set that is read below.
        keyStatus = fullInfo.checkLicenseKey(
          config.getLicenseKey(),
          new EzLicCustomKeyHandler(),
          gracePeriodExpiration,
          5,
          config.getQuotaLast() - config.getQuotaBalance() + 1,
          10L,
          100000,
          100000L,
          Crypt.decode("dyAuYCM/bV==", "C/MxCuUtEOw8F5==", "fuwar"),
          0L,
          "EasyLicenser",
          "YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk"
          );

        // check the OEM key
         
        String oemKeyValue = 
          new EzLicCustomKeyHandler().getCustomKeyValue("oemkey");

        // A second check of the "oemkey" custom key value; any EzLicExceptionBase from either
        // check lands in the same catch and ends the program.
        EzLicenseInfo testFull = new EzLicenseFullInfo();
        testFull.checkSingleUserLicenseKeyBasic(
          oemKeyValue, 5, 0L, 50L, 2, 5L, "EasyLicenser");
        }
      catch (EzLicExceptionBase e)
        {
        // Any failed key check is reported through the system-error path and then ends the program
        // with status 1.
        invalidKeyMessage = e.getMessage();

        EZLicenseManager.displaySystemError(null, e, "Invalid license key in configuration - cannot continue");
        System.exit(1);
        }

      // more than one status bit can be on, with the 0x04 being most limiting

      if ((keyNotExpired = ((keyStatus & 4) != 0 ? 1 : 0)) != 0 ||
        (quotaRemaining = ((keyStatus & 8) != 0 ? 1 : 0)) != 0 ||
        (keyStatus & 1) != 0 ||
        (keyStatus & 2) != 0)
        {
        int result =
        JOptionPane.showConfirmDialog(null,
          keyNotExpired != 0 ?
            "Your product evaluation key has expired.\n" + 
              "Would you like to view details and consider purchasing a production license?" :
            quotaRemaining != 0 ?
            "You have exhausted your license quota.\n" +
              "Would you like to view details and consider adding to your quota?" :
             invalidKeyMessage != null ?
               invalidKeyMessage + " - Would you like to view details and consider purchasing a key?" :
                (keyStatus & 1) != 0 ?
                  "Your product evaluation key is expiring soon.\n" +
                    "Would you like to view details and consider purchasing a production license?" :
                  "You are about to run out of quota on your product key.\n" +
                    "Would you like to view details and consider adding to your quota?",
          keyNotExpired != 0 ?
            "Expired Vendor License Key" :
            quotaRemaining != 0 ?
             "Vendor License Key Out Of Quota" :
             invalidKeyMessage != null ?
               "Invalid Or Expired Vendor License Key" :
                (keyStatus & 1) != 0 ?
                  "Expiring Vendor License Key" :
                  "Vendor License Key Running Out Of Quota",
          JOptionPane.YES_NO_OPTION);

        // Yes (0) opens the about dialog modally; show blocks until it closes and hide then keeps
        // it hidden.
        if (result == 0)
          {
          JDialog about = (JDialog) Resource.getCore("xit/about.xit");
          about.setModal(true);
          about.show();
          about.hide();
          }
        }
      
      if (chkDebug(1))
        System.out.println("Completed ezlm license key check.");

      // first-time run if terms not yet accepted or install dir or host changed
      boolean firstTime;

      // A run counts as first-time when terms were never accepted, the saved install dir differs
      // from the working directory, or the saved host name differs from the current one.
      if (config.getLicenseAcceptDate() == null ||
        !config.getInstallDir().equals(System.getProperty("user.dir")) ||
        !config.getHostName().equals(EZLicenseManager.getOsHostName()))
        firstTime = true;
      else
        firstTime = false;

      if (firstTime)
        {
        if (chkDebug(1))
          {
          String reason = "";

          if (config.getLicenseAcceptDate() == null)
            reason += " License terms not yet accepted ";
          if (!config.getInstallDir().equals(System.getProperty("user.dir")))
            reason += "Install dir mismatch: expected " + config.getInstallDir();
          if (!config.getHostName().equals(EZLicenseManager.getOsHostName()))
            reason += "Host name mismatch: expected " + config.getHostName();

          System.out.println("First-time run.  Reason: " + reason);
          }
      
        // check that string field values don't contain unsupported characters

        int errCol;

        // only the install dir is checked
        
        if ((errCol = CharsetVerifier.checkStringCharset(EZLM_HOME)) > 0)
          {
          // A positive result is the reported column of the first unsupported character; the
          // program exits with status 1 rather than run from such a path.
          JOptionPane.showMessageDialog(null, "Your installation directory path contains characters\n" +
            "from an unsupported character set.  Please use a different\n" +
            "installation directory path consisting of characters from\n" +
            "the 7-bit ASCII character set.  Column: " + errCol + ".");
          System.exit(1);
          }

        if (config.getLicenseAcceptDate() == null)
          {
          // Declining the terms records a reason (a placeholder when blank), sends it through
          // doDecline and always resets the saved config before exiting with status 2.
          if (acceptTerms() == false)
            {
            try
              {
              String declineMsg = JOptionPane.showInputDialog(null,
                "You have chosen to decline the terms of the license agreement.\n" + 
                "Would you mind telling us why?", "Please Tell Us Why",
                JOptionPane.PLAIN_MESSAGE);
              
              if (declineMsg == null || declineMsg.equals(""))
                declineMsg = "[[no reason given]]";
                
              LicenseTermsAction.doDecline(declineMsg);
              }
            catch (Exception e)
              {
              EZLicenseManager.displaySystemError(null, e, null);
              }
            finally
              {
              try
                {
                // Reloading after the invalidate gives a fresh config to reset. The acceptance
                // date stays null, so the next launch takes the first-time path and asks for the
                // terms again.
                VendorLicense.invalidate(); /* drop the cached config before resetting it */
                config = VendorLicense.getConfig();
                config.setInstallDir(".");
                config.setHostName("localhost");
                VendorLicense.saveConfig();
                }
              catch (Throwable t) { }
              }
            
            System.exit(2);
            }
          
          // initialize install - standard stuff

          if (!specialRun)
            initInstallation();
          
          // After a first acceptance the working directory and the acceptance time are recorded;
          // the host name is cleared in both branches.
          config.setInstallDir(System.getProperty("user.dir"));
          config.setHostName(null);
          config.setLicenseAcceptDate(new Date());
          }
        else
          {
          // Re-running a first-time check with terms already accepted (a moved directory or
          // changed host) repeats install setup unless in special-run mode.
          if (!specialRun)
            initInstallation();
          
          config.setInstallDir(null);
          config.setHostName(null);
          }

        // Persists the first-time changes before the registration and last-use steps, which reload
        // and save the config again.
        VendorLicense.saveConfig();

        if (chkDebug(1))
          System.out.println("Completed license term acceptance.");
        }
      else
        {
        // agreed to earlier - check if install dir is correct

        if (!specialRun)
          {
          // Only on later runs outside special-run mode; a failed check or repair ends the program
          // with status 1.
          if (!UninstAction.checkFixValidInstallation(null))
            System.exit(1);
          }
          
        // Set directly because the terms were accepted on an earlier run and no dialog is shown
        // now.
        termsAccepted = true;

        // post the staged accept, recharge and register files

        HttpAction.doPost("http://www.ezlm-vendor.example/ezlm/ezlmAccept.php", "accept.txt");
        // Each staged file is posted on every non-first-time launch; the boolean results are not
        // checked, so a failed post does not stop startup.
        HttpAction.doPost("http://www.ezlm-vendor.example/ezlm/ezlmRecharge.php", "recharge.txt");
        HttpAction.doPost("http://www.ezlm-vendor.example/ezlm/ezlmRegister.php", "register.txt");
        }

      // registration reminder

      if (chkDebug(1))
        {
        System.out.println("Registration check:");

        if (config.getRegisterDate() == null)
          System.out.println("Registration date is null.");

        System.out.println("Noregreminder: " + config.getNoRegReminder());
        System.out.println("firstTime: " + firstTime);

        if (config.getLastUseDate() == null)
          System.out.println("Last-use date is null.");
        else
          System.out.println("Elapsed days since last used: " +
            (new Date().getTime()-config.getLastUseDate().getTime())/86400000);
        }
      
      // The reminder shows only when the product is unregistered and reminders are not disabled,
      // and then only on a first-time run, when no last-use date exists, or when at least seven
      // whole days have passed. Integer division truncates, so 6.9 days gives 6 and no reminder,
      // while 8 days gives 8 and shows it.
      boolean showRegister = false;
      
      if (config.getRegisterDate() == null)
        if (!config.getNoRegReminder())
          if (firstTime)
            showRegister = true;
          else if (config.getLastUseDate() == null)
            showRegister = true;
          else if ((new Date().getTime()-config.getLastUseDate().getTime())/86400000 >= 7)
            showRegister = true;
          else
            showRegister = false;
        else
          showRegister = false;
      else
        showRegister = false;
      
      if (showRegister)
        {
        JDialog register = (JDialog) com.elmerix.Resource.getCore("xit/register.xit");
        register.setModal(true);

        register.setVisible(true);
        register.setVisible(false);
        }

      // Fetched again from VendorLicense so the last-use update lands on the object that
      // saveConfig writes.
      EzLicenseConfig initConfig = VendorLicense.getConfig();

      // The last-use date is skipped only when the run is both first-time and special-run.
      if (!firstTime || !specialRun)
        initConfig.setLastUseDate(new Date());

      VendorLicense.saveConfig();

      if (chkDebug(1))
        System.out.println("Completed ezconfig startup update.");
        
      // Built before the main frame so that its label values come from the config just saved.
      splashScreen = createSplashScreen(false);

      // Shown on the event dispatch thread through invokeLater rather than from the main thread.
      SwingUtilities.invokeLater(new Runnable()
        {
        public void run()
          {
          splashScreen.show();
          }
        });
      
      // If the frame resource yields null, the splash stays up and main falls through without
      // waiting.
      JFrame parent = (JFrame) Resource.getCore("xit/ezlmpro.xit");

      if (parent != null)
        {
        // Setting the root frame makes dialogs shown with a null parent use this frame from now
        // on.
        JOptionPane.setRootFrame(parent);

        Resource.centerFrame(parent);

        parent.setVisible(true);

        // A single-shot 2000 ms Swing timer hides the splash once the main frame is visible;
        // setRepeats(false) stops it firing again.
        javax.swing.Timer splashTimer = new javax.swing.Timer(2000, new java.awt.event.ActionListener()
          {
          public void actionPerformed(ActionEvent e)
            {
            splashScreen.setVisible(false);
            }
          });
        splashTimer.setRepeats(false);
        splashTimer.start();

        // waits for close
        
        (new syncobj()).doWait();
        }
      }
    catch (Throwable t)
      {
      // Any throwable escaping startup after the signature checks is reported here; main then
      // returns without an explicit exit.
      EZLicenseManager.displaySystemError(null, t, null);
      }
    }
  
  /**
   *  Perform installation initialization.
   */
  static public void		initInstallation()
    {
    // initialize install - standard stuff

    if (!UninstAction.checkInstallation(null,
      System.getProperty("user.dir"), true, true, false))
      System.exit(1);
      
    // Creation is attempted only after the installation check passes; either failure ends the
    // program with status 1.
    if (!UninstAction.createInstallation(null, 
      System.getProperty("user.dir"), true))
      System.exit(1);
    }

  /**
   *  Builds a bug report for the given throwable, logs it to file and shows the
   *  system error dialog.
   *  @param dialogParent parent for the dialogs.
   *  @param e the throwable to report.
   *  @param msg optional message.
   */
  public static void		displaySystemError(Object dialogParent, Throwable e, String msg)
    {
    // The same timestamp feeds both the report text and the file name, so the two can be matched
    // later.
    String bugDate = formatBugTimestamp(new Date());
    String bugReport = buildBugReport(bugDate, e, msg);
    String fileName = makeBugFileName(bugDate);
    String bugMsg = "A system error occurred.";
    
    // The optional message is appended to the dialog text and, inside buildBugReport, to the
    // report's System Error line.
    if (msg != null)
      bugMsg += " Message:\n" + msg + ".";
    
    // Writes the post file before the dialog, since the dialog may upload that file by name and
    // quotes its path when it cannot.
    logBug(fileName, bugReport);
    displaySystemErrorDialog(dialogParent, bugReport, bugMsg, fileName);
    }
  
  /**
   *  Shows a data entry error for the given component and returns focus to it.
   *  @param component component with the invalid input.
   *  @param msg error message.
   */
  public static void		displayDataEntryError(JComponent component, String msg)
    {
    try
      {
      // The verifier is taken off while the dialog shows and put back afterwards; the component
      // then gets focus so the user returns to the field that failed.
      InputVerifier iv = null;
        
      if (component != null)
        {
        // disable the verifier while the message is displayed
        
        iv = component.getInputVerifier();
        
        if (iv != null)
          component.setInputVerifier(null);
        }
        
      // With a null component the dialog has no parent.
      JOptionPane.showMessageDialog(
        component == null ? null : component.getTopLevelAncestor(),
        msg, "Input Data Entry Error", JOptionPane.ERROR_MESSAGE); 
        
      if (iv != null)
        component.setInputVerifier(iv);
        
      if (component != null)
        component.requestFocus();
      }
    catch (Exception e) 
      { 
      System.out.println("Exception during data entry error reporting:");
      System.out.println(e.getClass().getName() + ": " + e.getMessage());
      e.printStackTrace(System.out);
      }
    }
  
  /**
   *  Shows the system error dialog and offers to post the bug report.
   *  @param obj dialog parent.
   *  @param bugReport bug report message.
   *  @param bugMsg Bug message text.
   *  @param fileName bug report file name.
   */
  public static void		displaySystemErrorDialog(Object obj, 
    String bugReport, String bugMsg, String fileName)
    {
    // A null or Window parent takes the second branch (casting null is allowed); a parent of any
    // other type fails the cast.
    if (obj instanceof JComponent)
      JOptionPane.showMessageDialog(	(JComponent) obj, bugMsg, 
        "System Error", JOptionPane.ERROR_MESSAGE);
    else
      JOptionPane.showMessageDialog((Window) obj, bugMsg, 
        "System Error", JOptionPane.ERROR_MESSAGE);
    
    boolean reportBug = false;
    boolean bugSendSucceeded = false;
    
    // Asked with a null parent, so once main has set a root frame the question is centred on that
    // frame.
    int answer =
    JOptionPane.showConfirmDialog(null, "Would you like to have the bug automatically \n" +
      "reported to EasyLicenser support over the Internet?",
      "Report Bug Over Internet?", JOptionPane.YES_NO_OPTION);

    if (answer == JOptionPane.YES_OPTION)
      reportBug = true;
        
    // Built before the upload so that a failed post can prefix the unreachable-site note to the
    // same instructions.
    String successMessage = "Please email EasyLicenser technical support the contents of file:\n" +
      HttpAction.makeFullPostFileName(fileName) + ".";

    if (reportBug)
      {    
      String postContent = null;
      
      try
        {
        postContent = 
        "bug=" + 
          URLEncoder.encode(bugReport, "UTF-8") + 
        "?bugDate=" + 
          URLEncoder.encode((new Date()).toString(), "UTF-8");
          
        if (!bugSendSucceeded)
          {
          // Posts the file that logBug wrote under this name. On failure the fallback message
          // explains that the site is unreachable.
          if ((bugSendSucceeded = HttpAction.doPost("http://www.ezlm-vendor.example/ezlm/ezlmBugreport.php", fileName)) == false)
            successMessage = "The EasyLicenser web site cannot be reached at this time.\n" +
              successMessage;
          }
        }
      catch (UnsupportedEncodingException e) { }
      }

    // The manual-email instructions appear when the user declines to upload or the upload fails.
    if (!bugSendSucceeded)
      {
      if (obj instanceof JComponent)
        JOptionPane.showMessageDialog((JComponent) obj, successMessage, "System Error",
          JOptionPane.ERROR_MESSAGE);
      else
        JOptionPane.showMessageDialog((Window) obj, successMessage, "System Error",
          JOptionPane.ERROR_MESSAGE);
      }
    }
    
  /**
   *  Writes the post content for a bug report and appends the report to the error log.
   *  @param fileName bug report file name.
   *  @param bugReport bug report message.
   */
  public static void		logBug(String fileName, String bugReport)
    {
    // The config may fail to load, as when this is reporting a configuration error, so a failure
    // just leaves it null and the report carries fewer fields.
    EzLicenseConfig config = null;
    
    try 
      {
      config = VendorLicense.getConfig();
      }
    catch (Exception e) { }

    String postContent = null;

    try
      {
      // Form-style content of &-separated key=value pairs, starting with a day-precision date.
      // Free-text values are URL-encoded as UTF-8, while the numeric and mode fields are appended
      // as they are.
      postContent = 
        "bugDate=" + 
          URLEncoder.encode((new SimpleDateFormat("yyyy-MM-dd")).format(new Date()), "UTF-8");

      if (config != null)
        {
        postContent += "&vsn=" + String.valueOf(config.getVsnId());
        postContent += "&licenseMode=" + config.getLicenseMode();
        postContent += "&options=" + URLEncoder.encode(config.getOptions(), "UTF-8");
        postContent += "&edition=" + String.valueOf(config.getEdition());
          
        if (config.getEval())
          postContent += "&eval=Y";
          
        if (config.getECommerce())
          postContent += "&ecommerce=Y";
        
        if (config.getHostName() != null)
          postContent += "&host=" + 
            URLEncoder.encode(config.getHostName(), "UTF-8");
        
        if (config.getUserName() != null)
          postContent += "&user=" + 
            URLEncoder.encode(config.getUserName(), "UTF-8");
        
        if (config.getCompanyName() != null)
          postContent += "&company=" + 
            URLEncoder.encode(config.getCompanyName(), "UTF-8");
        }

      // The report text is always the last field, whether or not config fields were added.
      postContent +=
        "&bug=" + URLEncoder.encode(bugReport, "UTF-8");

      // write the post file and append the report to the error log

      String fullFileName = HttpAction.makeFullPostFileName(fileName);
      
      // The post file name is resolved by HttpAction so that doPost later finds the same file.
      File f = new File(fullFileName);
      // The error log lives at <working dir>/errlog/errlog.txt; if that directory is absent,
      // createNewFile throws and the catch prints a notice instead.
      File e = new File(errorLogFileName());
      
      try
        {
        if (!e.exists()) e.createNewFile();

        f.createNewFile();

        // Opened without append, so a post file with the same name is overwritten.
        PrintStream fWriter = 
          new PrintStream(
            new FileOutputStream(
            f.getAbsolutePath()));
            
        // Opened in append mode, so each report is added after a dashed separator line and earlier
        // entries are kept.
        PrintStream eWriter = 
          new PrintStream(
            new FileOutputStream(
            e.getAbsolutePath(), true));

        fWriter.println(postContent);
        fWriter.flush();
        fWriter.close();

        eWriter.println("----------------------------------------------------");
        eWriter.println(bugReport);
        eWriter.flush();
        eWriter.close();
        }
      catch (Throwable ie)
        {
        System.out.println("*** Could not write bug report to file: " + fileName + "\n" +
          "Bug report: ");
        }
      }
    catch (UnsupportedEncodingException e) { }

    // At debug level 1 or above the full report is also printed to standard output.
    if (chkDebug(1))
      System.out.println(bugReport);
    }
    
  /**
   *  Build the full bug report.
   *  @param date formatted date.
   *  @param e exception.
   *  @param msg message.
   */
  private static String buildBugReport(String date, Throwable e, String msg)
    {
    // printStackTrace writes the class, message, frames and causes into the StringWriter, giving
    // the stack as text.
    StringWriter sw = new StringWriter();
    
    e.printStackTrace(new PrintWriter(sw));
    
    String stackTrace = sw.toString();
    
    String bugReport = "Date: " + date + ":\n";
    
    // A null msg leaves this line as just the label; otherwise the message is followed by a colon.
    bugReport += "System Error: " + (msg == null ? "" : (msg + ":")) + "\n";
    bugReport += "Exception class: " + e.getClass().getName() + "\n";
    bugReport += "Exception message: " + e.getMessage() + "\n";
    bugReport += "Exception call stack:" + "\n";
    bugReport += stackTrace;
    
    return bugReport;
    }
    
  /**
   *  Get a bug file name for the given date.
   *  @param bugDate bugDate.
   *  @return file name.
   */
  public static String          makeBugFileName(String bugDate)
    {
    // With the timestamp pattern used here, names take the form
    // bugReport<yyyy-MM-dd.HH-mm-ss-SSS>.txt, so reports created more than a millisecond apart get
    // distinct files.
    return "bugReport" + bugDate + ".txt";
    }
    
  /**
   *  Error log file name.
   */
  private static String		errorLogFileName()
    {
    // Built from the platform file separator, so the path is valid on Windows and Unix alike.
    return System.getProperty("user.dir") + System.getProperty("file.separator") +
      "errlog" + System.getProperty("file.separator") + "errlog" + ".txt";
    }

  /**
   *  Format a bug timestamp for use in a report file name.
   */
  private static String		formatBugTimestamp(Date d)
    {
    String bugDate = "";
    
    try
      {
      // The pattern avoids characters such as ':' so the result can be used directly in a file
      // name; if formatting fails the empty string is returned.
      bugDate = (new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss-SSS")).format(d);
      }
    catch (Exception e) 
      {
      }
    
    return bugDate;
    }
    
  /**
   *  Offer to restore from a previous backup.
   */
  private static boolean	offerRestoreFromBackup()
    {
    // offer to recover from backup
    
    return
    (JOptionPane.showConfirmDialog(null, "Would you like to restore your EasyLicenser state from a previous backup?\n" + 
      "(Note: doing so will cause you to lose all state information since the time of backup)", "Restore From Previous Backup?", 
      JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION &&
      BackupRestoreAction.restore((JComponent) null));
    }
    
  /**
   *  Confirm need to start with new key.
   */
  private static boolean	confirmStartWithNewKey()
    {
    // Only an explicit Yes counts as confirmation; No or closing the dialog makes main exit with
    // status 1.
    return
    (JOptionPane.showConfirmDialog(null, 
      "Would you like to erase your EasyLicenser state and start with a new key?" + 
      "(Note: doing so will cause you to lose all state information)", "Start with new key?", JOptionPane.YES_NO_OPTION) ==
      JOptionPane.YES_OPTION);
    }

  /**
   *  Static method to create splash screen.  If okbutton is true, also create button for closure.
   */
  public static JWindow createSplashScreen(boolean okbutton) throws Exception
    {
    // The image is loaded from a path relative to the working directory.
    ImageIcon icon = new ImageIcon("./images/ezlmlogo.jpg");
    JLabel imageLabel = new JLabel(icon, JLabel.CENTER);

    JWindow window = new JWindow();

    JPanel panel;

    // The window stacks one centred FlowLayout panel per line along a vertical BoxLayout, so lines
    // appear in the order they are added.
    window.getContentPane().setLayout(new BoxLayout(window.getContentPane(), BoxLayout.Y_AXIS));

    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(imageLabel);
    window.getContentPane().add(panel);

    // An edition value of 2 shows "Professional"; any other value shows "Standard".
    JLabel label = new JLabel("EasyLicenser" + " " + 
      (VendorLicense.getConfig().getEdition() == 2 ? "Professional" : "Standard") +
      " Edition Version " + "2.5.01", JLabel.CENTER);
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    if (VendorLicense.getConfig().getECommerce())
      {
      label = new JLabel("ECommerce Enabled", JLabel.CENTER);
      panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(label);
      window.getContentPane().add(panel);
      }

    if (EzLicenseFullInfo.getFloatingEnabled())
      {
      label = new JLabel("Network Licensing Enabled", JLabel.CENTER);
      panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(label);
      window.getContentPane().add(panel);
      }

    if (VendorLicense.getConfig().getEval())
      {
      // Evaluation copies normally show the key's expiry date.
      Date limitDate = VendorLicense.getConfig().getExpireDate();

      if (VendorLicense.getConfig().getUserName().equals("eval") && VendorLicense.getConfig().getExpireDate() != null)
        {
        limitDate = new Date();

        // evaluation ends 30 days after license acceptance, but no later than the key expiry

        limitDate.setTime(VendorLicense.getConfig().getLicenseAcceptDate().getTime() +
          ((long) 30 * 86400000));

        // For the "eval" user the limit is acceptance plus 30 days, capped at the key expiry. For
        // example, a key that expires 10 days after acceptance shows the key expiry date.
        if (limitDate.after(VendorLicense.getConfig().getExpireDate()))
          limitDate = VendorLicense.getConfig().getExpireDate();
        }

      label = new JLabel("Evaluation Copy, expires " + (new SimpleDateFormat("yyyy-MM-dd")).format(limitDate), JLabel.CENTER);
      panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(label);
      window.getContentPane().add(panel);
      }

    label = new JLabel("Licensed To User: '" + VendorLicense.getConfig().getUserName() +
      "' Company: '" + VendorLicense.getConfig().getCompanyName() + "'", JLabel.CENTER);
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    label = new JLabel("EasyLicenser Web Site: http://www." + VendorLicense.getConfig().getVendorDomain(),
      JLabel.CENTER);
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    label = new JLabel("EasyLicenser Support Email: techsupport@" + VendorLicense.getConfig().getVendorDomain(),
      JLabel.CENTER);
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    label = new JLabel("Phone: " + VendorLicense.getConfig().getVendorPhone(), JLabel.CENTER);
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    String dateString = (new SimpleDateFormat("yyyy")).format(new Date());

    label = new JLabel("Copyright (c) 2002-" + dateString + "  " +
      "Foobar Tools Inc" + ", " + "Anytown", JLabel.CENTER);
      
    panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      panel.add(label);
    window.getContentPane().add(panel);

    // Startup passes false, so the splash has no button and relies on the timer in main; callers
    // passing true get an OK button wired to an OKAction for this window.
    if (okbutton)
      {
      panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.CENTER));
      JButton button = new JButton("OK");
      panel.add(button);
      window.getContentPane().add(panel);

      button.addActionListener(new OKAction(window));
      }

    Border border = BorderFactory.createRaisedBevelBorder();
    window.getRootPane().setBorder(border);
    // pack sizes the window from its content, which the centring below needs.
    window.pack();

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension screenSize = toolkit.getScreenSize();
    // Centres the window; for example, a 1920-pixel-wide screen and a 600-pixel-wide window give x
    // = 960 − 300 = 660.
    window.setLocation(screenSize.width / 2 - window.getSize().width / 2,
      (screenSize.height / 2) - (window.getSize().height / 2));
      
    return window;
    }
    
  /**
   * -100 marks the level as not yet read, and it is replaced by a real value on the first chkDebug
   * call.
   */
  private static int debugLevel = -100;
    
  /**
   *  Returns true if the EZLMDEBUG environment variable is at least the given level
   *  (-1 if not set).  The level is read once and cached.
   */
  public static boolean chkDebug(int level)
    {
    // After the first call the cached level is reused, so changes to the environment afterwards
    // have no effect.
    if (debugLevel != -100)
      return debugLevel >= level;
    
    String ENV_STRING = "EZLMDEBUG";
      
    boolean isWin32 = System.getProperty("os.name").indexOf("Windows") >= 0;

    InputStream stdOut = null;

    try
      {
      Runtime rt = Runtime.getRuntime();

      // The level is read from the output of the shell's environment listing ("cmd.exe /c set" on
      // Windows, "env" elsewhere).
      Process envProcess =
        rt.exec(
          isWin32 ? "cmd.exe /c set" : "env");

      stdOut = envProcess.getInputStream();

      BufferedReader envReader =
          new BufferedReader(new InputStreamReader(stdOut));

      String strLine = "";

      // read stdout for ENV_STRING environment variable

      while ((strLine = envReader.readLine()) != null)
        {
        // Takes the first line that begins with the variable name; for example, "EZLMDEBUG=2"
        // yields level 2, so chkDebug(1) and chkDebug(2) return true.
        if (strLine.startsWith(ENV_STRING))
          break;
        }

      envReader.close();
      envProcess.destroy();

      // When no matching line is found the loop ends with null, giving level -1, which disables
      // every check for level 0 or above.
      if (strLine == null || strLine.equals(""))
        debugLevel = -1;
      else
        debugLevel = Integer.parseInt(strLine.substring(strLine.indexOf("=") + 1).trim());
      }
    catch (Exception e)
      {
      // A failed process start or a non-numeric value such as "EZLMDEBUG=yes"
      // (NumberFormatException) also gives -1.
      debugLevel = -1;
      }

    return debugLevel >= level;
    }

  /**
   *   Returns the host name on the executing system.
   */
  public static String		getOsHostName()
    {
    String computername = null;
    
    try
      {
      // Resolving the local host can throw; any failure here or a null result falls back to the
      // name "localhost".
      InetAddress addy = InetAddress.getLocalHost();

      if (addy != null)
        computername = addy.getHostName();
      else
        if (chkDebug(1))
          System.out.println("InetAddress getLocalHost call returned null.");
        
      if (computername == null)
        {
        if (chkDebug(1))
          System.out.println("InetAddress getHostName call returned null.");
        
        computername = "localhost";
        }
      }
    catch (Throwable t) 
      { 
      computername = "localhost"; 
      }

    return computername;
    }
    
  
  /**
   *  Get the license key value from the file, if it exists.  All lines are trimmed
   *  and combined into one key.  Returns null if the file doesn't exist, can't be
   *  read or the key is longer than 2000 characters.
   */
  static String getKeyFileContents(String fileName)
    {
    File licenseFile;
    BufferedReader in = null;
    String line;
    String keyString;
    
    // combine all lines into a single string
    
    keyString = "";

    // A missing file gives null before anything is opened.
    licenseFile = new File(fileName);
    
    if (!licenseFile.exists())
      return null;

    try
      {
      in = new BufferedReader(new InputStreamReader(
        new FileInputStream(licenseFile)));

      line = null;

      // Each line is trimmed and joined with no separator, so a file holding "AB " and " CD"
      // yields "ABCD".
      while ((line = in.readLine()) != null)
        keyString += line.trim();
      
      // guard against large non-license files

      if (keyString.length() > 2000)
        {
        // The 2000-character limit is applied after the whole file is read; for any longer content
        // null is returned.
        if (chkDebug(1))
          System.out.println("*** Invalid key: string too long. ***");
        return null;
        }
      }
    catch(Exception e)
      {
      if (chkDebug(1))
        {
        System.out.println("*** IO Error reading license key file ***");
        System.out.println("Exception: " + e.getClass().getName() + ", Message: " + e.getMessage());
        e.printStackTrace();
        }
      // A read failure also gives null, so callers cannot tell it apart from a missing or
      // oversized file.
      keyString = null;
      }
    finally
      {
      try { in.close(); } catch(Exception e) { }
      }
      
    return keyString;
    }
  }
