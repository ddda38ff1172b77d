/*
 * Command-line demo that parses glued flag/value arguments into static fields, fills in defaults,
 * and reads a license key or key cookie from a file or stdin with whitespace removed. It then
 * activates, checks or deactivates that key through the extended licensing API. Diagnostics go to
 * stderr, and the resulting key cookie goes to stdout. getArgs must run first, and setDefaults
 * must run before any API call, because the API calls read the shared static fields directly. Exit
 * status is 0 on success, 1 for a flag with a bad or missing value, and 2 for usage, read or API
 * errors.
 */
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseExtendedAPI;
import com.vs.ezlicrun.EzLicenseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Demonstrates use of the EasyLicenser Extended API to activate, check
 * and deactivate a license key / key cookie.
 * 
 * Command syntax:
 * 
 * <pre>
 * Usage: jdemoextapi -cCommand -pProduct [-wPassword]
 *          [-uUserhost] [-fLicenseKeyOrCookieFile][-aAuxLicensefile]
 *          [-qQuotaIncrement] [-rHiddenFileDir]
 *  -cCommand:
 *          one of 'activate', 'check' or 'deactivate'.  Required.
 *  -pProduct:
 *          name of product for which license key / key cookie is defined.  Required.
 *  -wPassword:
 *          application password public key.  Optional, defaults to null.
 *  -uUserhost:
 *          logical user/host name matching license key.  Optional, defaults to pre-node-locked.
 *  -fLicenseKeyOrCookieFile:
 *          name of file containing license key or cookie.  Optional, defaults to stdin.
 *  -aAuxLicenseFile:
 *          name of file containing auxiliary Agilis license key for the product.  Optional.
 *  -qQuotaIncrement:
 *          amount by which to increment quota consumption.  Optional, defaults to 1.
 *  -rHiddenFileDir:
 *          hidden file directory.  Optional, defaults to current working directory.
 * </pre>
 * 
 * @see EzLicenseExtendedAPI
 */
public class jdemoextapi
{
  final static int KEY_MAXLENGTH = 4096;
  
  /**
   * Shared state for the whole run. getArgs writes it, setDefaults fills gaps, and the report,
   * read and API methods only read it.
   */
  static String product = null;
  static String appPwd = null;
  /**
   * Zero means the flag was not given. getArgs never stores a non-positive value, and setDefaults
   * turns the zero into 1.
   */
  static long quotaIncr = 0;
  static String command = null;
  static String userhost = null;
  static String auxkeyfilename = null;
  static String keyfilename = null;
  /**
   * Stays null until setDefaults replaces it with ".", the current working directory.
   */
  static String hfileDir = null;

  // Emit command parameter values.
  //
  static void reportParams()
  {
    // main calls this before setDefaults, so an absent -q or -r is shown as "<<not specified>>"
    // rather than as its default. An absent -f prints "null", meaning stdin.
    System.err.println("Input Parameters:");
    System.err.println("  Command: " + command);
    System.err.println("  Product name: " + product);
    System.err.println("  Application password public key: "
        + ((appPwd == null)? "<<not specified>>": appPwd));
    System.err.println("  Logical user / host name in license key: "
        + ((userhost == null)? "<<not specified>>": userhost));
    System.err.println("  License key / cookie input file: " + keyfilename);
    System.err.println("  Auxiliary Agilis license key input file: " + auxkeyfilename);
    System.err.println("  Metered-license quota consumption increment: "
        + ((quotaIncr <= 0)? "<<not specified>>": String.valueOf(quotaIncr)));
    System.err.println("  Hidden file directory: "
        + ((hfileDir == null)? "<<not specified>>": hfileDir));
  }

  //  Print usage information.
  //
  static void printUsage(String msg)
  {
    // A null message prints only the usage text, which is how -h is handled.
    if (msg != null)
      System.err.println("*** " + msg + " ***");

    System.err
        .println("Usage: jdemoextapi -cCommand -pProduct [-wPassword]"
            + " [-uUserhost] [-fLicenseKeyOrCookieFile]"
            + " [-aAuxLicensefile] [-qQuotaIncrement] [-rHiddenFileDir]");
    System.err
        .println("  -cCommand: one of 'activate', 'check' or 'deactivate'.  Required.");
    System.err
        .println("  -pProduct: name of product for which license key / key cookie is defined.  Required.");
    System.err
        .println("  -wPassword: application password public key.  Optional, defaults to null.");
    System.err
        .println("  -uUserhost: logical user/host name matching license key.  Optional, defaults to pre-node-locked.");
    System.err
        .println("  -fLicenseKeyOrCookieFile: name of file containing license key or cookie.  Optional, defaults to stdin.");
    System.err
        .println("  -aAuxLicenseFile: name of file containing auxiliary Agilis license key for the product.  Optional.");
    System.err
        .println("  -qQuotaIncrement: amount by which to increment quota consumption.  Optional, defaults to 1.");
    System.err
        .println("  -rHiddenFileDir: hidden file directory.  Optional, defaults to current working directory.");
    // Always exits with status 2, so callers such as getArgs stop parsing here instead of
    // continuing with bad input.
    System.exit(2);
  }

  // Set defaults.
  //
  static void setDefaults()
  {
    // Any value not above zero becomes 1, which doCheck later negates.
    if (quotaIncr <= 0)
      quotaIncr = 1;
    if (hfileDir == null)
      hfileDir = ".";
  }

  // Decode command line args.
  //
  static void getArgs(String[] args)
  {
    // Fewer than three arguments end the run with usage help, so a run giving only -c and -p also
    // needs one optional flag.
    if (args.length <= 2)
      printUsage("Insufficient arguments");

    // Each value is glued to its flag, so "-pDemo" sets product to "Demo". A repeated flag
    // overwrites the earlier value, and a bare two-character flag exits with status 1.
    for (int i = 0; i < args.length; ++i)
    {
      String arg = args[i];
      if (arg.startsWith("-p"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -p ***");
          System.exit(1);
        }
        product = arg.substring(2);
      }
      else if (arg.startsWith("-c"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -c ***");
          System.exit(1);
        }
        command = arg.substring(2);
        // The command is matched ignoring case but stored as typed, so main also compares ignoring
        // case.
        if (! (command.equalsIgnoreCase("activate")
               || command.equalsIgnoreCase("check")
               || command.equalsIgnoreCase("deactivate")))
          printUsage("Invalid command code");
      }
      else if (arg.startsWith("-w"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -w ***");
          System.exit(1);
        }
        appPwd = arg.substring(2);
      }
      else if (arg.startsWith("-u"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -u ***");
          System.exit(1);
        }
        userhost = arg.substring(2);
      }
      else if (arg.startsWith("-f"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -f ***");
          System.exit(1);
        }
        keyfilename = arg.substring(2);
      }
      else if (arg.startsWith("-a"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -a ***");
          System.exit(1);
        }
        auxkeyfilename = arg.substring(2);
      }
      else if (arg.startsWith("-q"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -q ***");
          System.exit(1);
        }
        try
        {
          quotaIncr = Long.parseLong(arg.substring(2));
        }
        catch (Throwable t)
        {
          // Mapping a parse failure to -1 lets the single check below reject both "-qabc" and
          // "-q0" with status 1.
          quotaIncr = -1;
        }
        if (quotaIncr <= 0)
        {
          System.err
              .println("*** Quota increment must be a positive integer ***");
          System.exit(1);
        }
      }
      else if (arg.startsWith("-r"))
      {
        if (arg.length() == 2)
        {
          System.err.println("*** No argument specified for -r ***");
          System.exit(1);
        }
        hfileDir = arg.substring(2);
        // Only existence is tested here, so the path is accepted as soon as it exists.
        if (! (new File(hfileDir).exists()))
          printUsage("Hidden file directory '" + hfileDir + "' does not exist");
      }
      else
      {
        // -h shows plain usage; anything else is reported as invalid.
        String invalidArgStr = null;
        // Any argument starting with -h, such as "-help", prints usage without an error line.
        // Every other unknown argument is named in the message; both paths exit with 2.
        if (! arg.startsWith("-h"))
          invalidArgStr = "Invalid argument: '" + arg + "'";
        printUsage(invalidArgStr);
      }
    }

    // Checked after the loop because flags may come in any order.
    if (product == null || command == null)
      printUsage("Missing mandatory parameters");
  }

  // Read a license key / cookie from the given file, or stdin if none,
  // and strip white space from it.
  //
  static String readKey(String keyFileName)
  {
    BufferedReader br = null;
    // Lines are appended with no separator because readLine drops line terminators. A key wrapped
    // over several lines therefore joins into one string before strip runs.
    String key = "";
    try
    {
      // A null name reads stdin until end of input, so piped or typed input must be ended before
      // the command runs.
      br = new BufferedReader(new InputStreamReader(
          (keyFileName == null) ? System.in
              : new FileInputStream(keyFileName)));
      String s;
      while ((s = br.readLine()) != null)
        key += s;
    }
    catch (Throwable e)
    {
      System.err.println("*** IO Error reading license key file '"
          + ((keyFileName == null) ? "stdin" : keyFileName) + " ***");
      System.err.println("Exception: " + e.getClass().getName()
          + ", Message: " + e.getMessage());
      e.printStackTrace();
      // Any read failure ends the run with status 2, so callers never receive a partial key.
      System.exit(2);
    }
    finally
    {
      try
      {
        // Close errors are ignored. Closing the reader also closes the stream beneath it,
        // including System.in.
        br.close();
      }
      catch (Throwable t)
      {
      }
    }
    // Whitespace is removed even from keys read from a file, so formatting in the file does not
    // affect the key.
    return strip(key);

  }

  // Strip spaces, newlines and tabs from string.
  //
  static String strip(String in)
  {
    String out = "";
    try
    {
      // Tokens split on space, newline and tab are concatenated, so "AB CD\tEF" becomes "ABCDEF".
      // Empty or all-whitespace input yields "".
      StringTokenizer t = new StringTokenizer(in, " \n\t");
      while (t.hasMoreTokens())
      {
        out += t.nextToken();
      }
    }
    catch (Exception e)
    {
      // On an exception, the tokens joined so far are returned.
      System.out.println("*** Got exception: " + e.getMessage());
    }
    return out;
  }

  /**
   * Main program.
   * 
   * @param args Array of command-line arguments.
   */
  public static void main(String[] args)
  {
    // Argument errors exit before the banner is printed. reportParams runs before setDefaults, so
    // it shows the values as given on the command line.
    getArgs(args);
    System.err.println("EasyLicenser Extended API Demo.");
    System.err.println("Running on "
        + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z").format(new Date()));
    reportParams();
    setDefaults();
    // The main key is read for every command, so stdin is consumed even for deactivate. The
    // auxiliary key is read, with the same stripping, only when -a was given.
    String licKey = readKey(keyfilename);
    String auxLicKey = (auxkeyfilename == null)? null: readKey(auxkeyfilename);
    // getArgs has already limited command to these three words, ignoring case.
    if (command.equalsIgnoreCase("activate"))
      doActivate(licKey, auxLicKey);
    else if (command.equalsIgnoreCase("check"))
      doCheck(licKey);
    else if (command.equalsIgnoreCase("deactivate"))
      doDeactivate(licKey);
    else
    {
      System.err.println("*** Unrecognized command: '" + command + "' ***");
      System.exit(2);
    }
    System.err.println("End demo.");
    System.exit(0);
  }

  /**
   * Activates a license key through the extended API, passing the user/host, product, password, a
   * fixed user-state string and the hidden-file directory. On success it reports warnings and
   * state to stderr and writes the new key cookie to stdout, where it can be saved and fed back
   * with -f to check or deactivate.
   */
  static void doActivate(String licKey, String auxLicKey)
  {
    EzLicenseExtendedAPI e = null;
    System.err.println("Activating license...");
    try
    {
      // The final argument is true exactly when an auxiliary key was read.
      e = EzLicenseExtendedAPI.activateLicense(licKey, auxLicKey, null, null,
                                               userhost, product, appPwd,
                                               "userappstateexample",
                                               hfileDir, false, auxLicKey != null);
    }
    catch (EzLicExceptionBase base)
    {
      System.err.println("*** Error activating license.  Exception: "
          + base.getClass().getName() + ", message: " + base.getMessage());
      // Any API exception exits here, so e is non-null in the lines below.
      System.exit(2);
    }
      System.err.println("Activated license.");
    checkWarnings(e.getStatusCode());
    displayLicenseParams(e);
    displayExtendedLicenseState(e);
    System.out.println(e.getKeyCookie());
  }

  /**
   * Checks a key cookie, passing the quota increment negated along with fixed numeric arguments
   * and a user-state string different from the one used by activate. The cookie returned by the
   * call is printed to stdout so the next run can use it.
   */
  static void doCheck(String keyCookie)
  {
    EzLicenseExtendedAPI e = null;
    System.err.println("Check license...");
    try
    {
      e = EzLicenseExtendedAPI
          .checkLicense(keyCookie, null, null, 5,
                        -quotaIncr, 10L,
                        0,
                        0L,
                        userhost, 0L, product, appPwd,
                        "userappstateexample2", hfileDir, false);
    }
    catch (EzLicExceptionBase base)
    {
      System.err.println("*** Error checking license.  Exception: "
          + base.getClass().getName() + ", message: " + base.getMessage());
      System.exit(2);
    }
    System.err.println("Checked license.");
    checkWarnings(e.getStatusCode());
    displayLicenseParams(e);
    displayExtendedLicenseState(e);
    // Prints the cookie returned by this call, not the one that was read in, so a caller should
    // keep this output for the next run.
    System.out.println(e.getKeyCookie());
  }

  /**
   * Deactivates a key cookie for the product, password and hidden-file directory. No result object
   * is kept, so only a completion line is printed on success.
   */
  static void doDeactivate(String keyCookie)
  {
    System.err.println("Deactivating license...");
    try
    {
      EzLicenseExtendedAPI.deactivateLicense(keyCookie, product, appPwd,
                                             hfileDir, true);
    }
    catch (EzLicExceptionBase base)
    {
      System.err.println("*** Error checking license.  Exception: "
          + base.getClass().getName() + ", message: " + base.getMessage());
      System.exit(2);
    }
    System.err.println("Deactivated license.");
  }

  /**
   * Reports state in three groups: values from the last API call, state stored with the
   * activation, and values decoded from the key cookie itself through static EzLicenseInfo calls.
   */
  static void displayExtendedLicenseState(EzLicenseExtendedAPI e)
  {
    System.err.println("Extended License State:");
    System.err.println("(a) Transient state from last operation:");
    System.err.println("    Key cookie: " + e.getKeyCookie());
    System.err.println("    Operation status code: " + e.getStatusCode());
    System.err.println("(b) Persistent state:");
    // Shows the first 20 characters of the stored key.
    System.err.println("    Original license key (first few characters):\n\t"
        + e.getLicKey().substring(0, 20) + "...");
    System.err.println("    User application state: "
        + e.getUserAppstate());
    System.err.println("    OS User/host name: "
        + e.getUserhost());
    System.err.println("    Activation date/time: "
        + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")
            .format(new Date(e.getActTs())));
    // A positive expiration timestamp is shown as a date; otherwise the message states that the
    // license is not a deferred-time-limited one.
    if (e.getExpTs() > 0)
      System.err.println("    Expiration date/time: "
          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
            .format(new Date(e.getExpTs())));
    else
      System.err.println("    Not a deferred-time-limited license.");
    System.err.println("(c) Key cookie internal state:");
    String keyCookie = e.getKeyCookie();
    try
    {
      // Decoding uses the same product and password as the API calls. A failure is printed to
      // stdout and exits with status 2.
      long quotaToDate = EzLicenseInfo.getKeyCookieQuotaToDate(keyCookie,
                                                               product,
                                                               appPwd);
      System.err.println("    Quota-to-date: " + quotaToDate);
      long updateTs = EzLicenseInfo.getKeyCookieTs(keyCookie,
                                                   product,
                                                   appPwd);
      System.err.println("    Update date/time: "
          + new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z").format(new Date(updateTs))
          + " (timestamp: " + updateTs + ")");
    }
    catch (EzLicExceptionBase t)
    {
      System.out
          .println("*** Error introspecting key cookie.  Exception: "
              + t.getClass().getName() + ", Message: " + t.getMessage());
      System.exit(2);
    }
    
  }

  // Display any warnings.
  //
  static void checkWarnings(int warnFlags)
  {
    // The status code is treated as bit flags, each tested on its own, so several lines can print.
    // For example, 0x12 prints the quota about-to-expire warning and the quota-grace-truncated
    // warning. Zero prints nothing.
    if (warnFlags != 0)
    {
     System.err.println("    Warnings:");
     if ((warnFlags & 1) != 0)
       System.err.println("        Time Limited Key Is About To Expire");
     if ((warnFlags & 2) != 0)
       System.err.println("        Quota Limited Key Is About To Expire");
     if ((warnFlags & 4) != 0)
       System.err.println("        Time Limited Key Has Expired");
     if ((warnFlags & 8) != 0)
       System.err.println("        Quota Limited Key Has Expired");
     if ((warnFlags & 0x20) != 0)
       System.err
        .println("        Expiration Days Grace In API Call Too Large - Truncated"
            + " To 5 / 25%"
            + " Of Lifespan");
     if ((warnFlags & 0x10) != 0)
       System.err
        .println("        Quota Grace In API Call Too Large - Truncated"
            + " To 5 / 25%"
            + " Of Original Quota");
     System.err.println("");
    }
  }

  // Emit key parameters.
  //
  static void displayLicenseParams(EzLicenseInfo ei)
  {
    System.err.println("    License Key Information:");
    // The version is shown as two parts split by tens, so 23 prints "2.3". Zero or below is
    // labelled legacy.
    int keyVersion = ei.getKeyVersion();
    System.err
        .println("        Key Version: "
            + (
                (keyVersion <= 0)? "Legacy (1.1 or earlier)":
                ((keyVersion / 10) + "." + (keyVersion % 10))
            )
        );
    if (ei.getChainedKeyId() != null)
      System.err.println("Replacement For Key With Id: "
          + ei.getChainedKeyId());
    showLicenseModel(ei);
    // Each set bit prints its own line, tested in the order 1, 4, 2, 8, 0x10, so a bitmap of 5
    // prints TIME LIMITED then OPTIONS.
    int modeBitmap = ei.getLicenseModeBitmap();
    System.err.println("        License Mode Bitmap: " + modeBitmap);
    if ((modeBitmap & 1) != 0)
      System.err.println("            TIME LIMITED");
    if ((modeBitmap & 4) != 0)
      System.err.println("            OPTIONS");
    if ((modeBitmap & 2) != 0)
      System.err.println("            METERED");
    if ((modeBitmap & 8) != 0)
      System.err.println("            CUSTOM KEY");
    if ((modeBitmap & 0x10) != 0)
      System.err.println("            CUSTOM COOKIE");
    // Numeric limits of zero or below, and text fields that are null or empty, are left out of the
    // report.
    long usageLimitValue = ei.getUsageValue();
    if (usageLimitValue > 0)
      System.err.println("        Usage Limit Value: " + usageLimitValue);
    long quotaValue = ei.getQuotaValue();
    if (quotaValue > 0)
      System.err.println("        Quota Value: " + quotaValue);
    String options = ei.getOptions();
    if (options != null && !options.equals(""))
      System.err.println("        Options: [" + options + "]");
    Date expirationDate = ei.getExpirationDate();
    if (expirationDate != null)
      System.err.println("        Expiration Date: "
          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
              .format(expirationDate));
    System.err.println("        User / host name: "
                       + ei.getUserHostNetName());
    if (ei.getEnforce())
      System.err.println("        Operating system check enforced.");
    String customCookie = ei.getCustomCookie();
    if (customCookie != null && !customCookie.equals(""))
      System.err.println("        Custom Cookie: [" + customCookie + "]");
    String customKey = ei.getCustomKey();
    if (customKey != null && !customKey.equals(""))
      System.err.println("        Custom Key: [" + customKey + "]");
    if (ei.getAppPwd() != null && !ei.getAppPwd().equals(""))
      System.err.println("        Application Password: ["
                         + ei.getAppPwd() + "]");
  }

  // Show license model / type.
  //
  static void showLicenseModel(EzLicenseInfo ei)
  {
    // Any model code other than 1 is labelled "Server" on this line. The switch below names
    // unknown codes, so model 3 prints "Server" and then the unknown-model line.
    int licModel = ei.getLicenseModelCode();
    int licType = ei.getLicenseTypeCode();
    System.err.println("        License Model: "
        + (
            (licModel == 1)? "User":
            "Server"
          )
        );
    System.err.print("        License Type: ");
    // Type codes mean different things per model: type 1 is Named User under model 1 but
    // Concurrent User under model 2.
    switch (licModel)
    {
      case 1:
        switch (licType)
        {
          case 1:
            System.err.println("Named User");
            break;
          case 2:
            System.err.println("Node Locked");
            break;
          case 3:
            System.err.println("Floating User");
            break;
          default:
            System.err.println("*** Unknown license type " + licType + " ***");
            break;
        }
        break;
      case 2:
        switch (licType)
        {
          case 1:
            System.err.println("Concurrent User");
            break;
          case 2:
            System.err.println("CPU Count");
            break;
          case 3:
            System.err.println("CPU MHZ");
            break;
          case 4:
            System.err.println("Named User");
            break;
          default:
            System.err.println("*** Unknown license type " + licType + " ***");
            break;
        }
        break;
      default:
        System.err.println("*** Unknown license model " + licModel + " ***");
        break;
    }
  }
}
