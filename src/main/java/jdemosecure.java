/*
 * Runs a command-line demonstration that checks a license key through the EzLicenseInfo API three
 * times. main first has verifySignatureFile compare an encrypted digest of the runtime library jar
 * with the values in a signature file. It then uses getFileType, readFile and getKey to load the
 * key file and pull out its first key according to the file's format. The key is checked with a
 * handler whose thrown exception means success, then again with the cookie seed that check
 * produced and a custom key handler, and a third time through reflection using names held in
 * static strings. checkWarnings, displayLicenseParams and showLicenseModel only print results, and
 * errors end the process through System.exit.
 */
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ils.crypt.PkCrypt;
import com.vs.ils.crypt.Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Every field is static and either final or a fixed name string, so the methods share no changing
 * state and pass data only through arguments and return values.
 */
public class jdemosecure
    {
    //
    // Maximum length of a license key, in characters.
    //
    final static int KEY_MAXLENGTH = 4096;


    //
    // Below we have some obfuscation for the calls to the EzlmRun library.
    // In this example we just pretend that we use obfuscated names for those
    // classes and functions, by harcoding them below, and then use only these
    // names in the code to call the API.
    //
    static String   dynClassname = "com.vs.ezlicrun.EzLicenseInfo";
    static String   ezlmExceptionHandlerClassname = "com.vs.ezlicrun.EzLicExceptionBase";
    static String   ezlmCustomKeyHandlerClassname = "com.vs.ezlicrun.EzLicCustomLicenseInterface";
    /**
     * Class.forName gets these names with no package prefix, so both handler classes must be in
     * the default package, like this class.
     */
    static String   myExceptionHandlerClassname = "MyExceptionHandler1";
    static String   myCustomKeyHandlerClassname = "MyCustomKeyHandler1";
    /**
     * getMethod looks this name up together with the fifteen parameter types built in main, so it
     * must match a public method of the class named in dynClassname.
     */
    static String   apiCallStr  = "checkLicenseKeySecure";
    static String   appsigStr = "jdemosecuresignature";


    /*
     *  Command line arguments:
     *     0. LicenseKeyFileName         License key file; its extension gives the file type
     *     1. UserOrHostName             User or host name, or "null" for none
     *     2. LicenseKeySignatureFile    Contains two lines, encrypted signature and digest seed
     *     3. ProductNameForCheck        Optional - product name in check
     *     4. AppPwdPublicKey            Optional - app pwd public key in check
     */
    static final int    EZLM_FILE_TYPE_UNKNOWN = 0;
    /**
     * getFileType maps the extensions txt, xml, csv, tab, ini and key to these codes in that
     * order, and getKey switches on them to decide where the key text sits in each line.
     */
    static final int    EZLM_FILE_TYPE_TXT  = 1;
    static final int    EZLM_FILE_TYPE_XML  = 2;
    static final int    EZLM_FILE_TYPE_CSV  = 3;
    static final int    EZLM_FILE_TYPE_TAB  = 4;
    static final int    EZLM_FILE_TYPE_INI  = 5;
    static final int    EZLM_FILE_TYPE_KEY  = 6;

    public static void main(String[] args)
        {
        // Three arguments, or five or more, are accepted. Four is rejected because product name
        // and public key must come together: args[4] is read whenever more than three are given.
        // Arguments past the fifth are ignored.
        if ( args.length < 3 || args.length == 4 )
            {
            System.out.println("*** usage: jdemosecure key-text-file-name user-or-host-name signature-file-name [product-name application-password-public-key] ***");
            System.out.println("    Example: jdemosecure keypub.csv user1 ../../../lib/linux/ezLicenserlib25-sig.txt \n");
            System.exit(1);
            }
        String  keyFile = args[0];
        String  userHost = args[1];
        String    signatureFile = args[2];
        String    productName = null;
        String    appPwdKey = null;
        if ( args.length > 3 )
            {
            productName = args[3];
            appPwdKey = args[4];
            }
        String      keyString = null;
        
        System.out.println("\nSecure License API Demo.");
        System.out.println("Command line arguments:");
        System.out.println("  License key file:          " + keyFile);
        System.out.println("  User / Host name:          " + userHost);
        System.out.println("  Signature file:            " + signatureFile);
        System.out.println("  Product name:              " + (productName == null ? "<not specified>" : productName));
        System.out.println("  App Passwd Public Key:     " + (appPwdKey == null ? "<not specified>" : appPwdKey));

        //
        // First verify the signature of the run time library to see that everything
        // that we talk to is kosher.
        //
        if ( !verifySignatureFile(signatureFile) )
            {
            System.exit(1);
            }

        int     licFileType = 0;
        // The literal text "null" is how the command line asks for no user or host name; it
        // becomes a real null before being passed to the checks.
        if ( userHost.equals("null") )
            {
            userHost = null;
            }
        // getFileType itself exits on an unrecognised extension but returns EZLM_FILE_TYPE_UNKNOWN
        // when the name has no usable extension.
        licFileType = getFileType(keyFile);
        Object[]    objarr = null;

        //
        // How the license key testing works:
        // First, the desired key file is read. We must have one.
        //
        objarr = readFile(keyFile, 1000);
        if ( objarr == null )
            {
            System.out.println("*** Cannot process license key file due to errors.  Aborting. ***");
            System.exit(1);
            }

        //
        // Now we have the lines and the linecount from the file
        //
        String[]    lines = (String[])objarr[0];
        // Only the first lineCount entries of lines are filled; the array is sized to readFile's
        // line limit, here 1000.
        int         lineCount = ((Integer)objarr[1]).intValue();
        // An empty file is not treated as a failure, so the process ends with status 0 rather than
        // an error code.
        if ( lineCount == 0 )
            {
            System.out.println("License key file is empty.  Nothing to do.  Exiting.");
            System.exit(0);
            }

        System.out.println("Checking first license key in file...");

        //
        // Now convert the first key entry in the file to the actual key text.
        //
        int     lineIndex = 0;
        Object[]    objs = null;
        // Starting at index 0 makes getKey validate the header lines of text and XML exports.
        // objs[1] would be the start index for a following key, but only the first key is checked
        // here.
        objs = getKey(lines, lineCount, lineIndex, licFileType);
        if ( objs == null )
            {
            System.exit(1);
            }
        keyString = (String)objs[0];
        System.out.println("License key:\n[" + keyString + "]\n");

        //
        // Create the key cookie seed from the product name and the application
        // password public key given on the command line.
        //
        String  keyCookieSeed = null;
        try
            {
            // productName and appPwdKey are both null when only three arguments were given; a
            // library exception here ends the run with status 2.
            keyCookieSeed = EzLicenseInfo.createKeyCookieSeed(productName, appPwdKey, null, false);
            }
        catch (EzLicExceptionBase ee)
            {
            System.out.println("*** Error creating key cookie seed.  Exception: " + ee.getClass().getName() 
                    + ", " + "message: " + ee.getMessage());
            System.exit(2);
            }
        
        EzLicenseInfo urInfo = new EzLicenseInfo();

        Exception eex = null;

        //
        // First call without providing a custom key handler.
        //
        try
            {
            //
            // Use exception handler
            //
            eex = null;
            // The handler object is passed and the custom key handler and its context are null.
            // The six numeric arguments are the same in all three calls, so a change to one should
            // be made in each.
            urInfo.checkLicenseKeySecure(keyString, 
                keyCookieSeed, 
                new MyExceptionHandler1(),
                null,
                null,
                7,
                0,
                10,
                365,
                100,
                userHost,
                0,
                productName,
                appPwdKey,
                null);
            }
        catch (EzLicExceptionBase eb)
            {
            // Only EzLicExceptionBase is caught here, and the code below sorts the success
            // subclass from real failures.
            eex = eb;
            }

        //
        // A MyExceptionHandler1 exception signals a valid key; it carries the
        // key cookie seed for the next check and the warning flags.  Any other
        // exception means the check failed.
        //
        if ( eex != null )
            {
            if ( eex instanceof MyExceptionHandler1 ) //"success" exception - all is well
                {
                // This overwrites the seed made from the command line, so the second check
                // receives the seed the first check handed back.
                keyCookieSeed = ((MyExceptionHandler1)eex).getMessage();
                checkWarnings(((MyExceptionHandler1)eex).getMessageCode());
                displayLicenseParams(urInfo);
                }
            else
                {            
                System.out.println("*** License key check failed.  Error:\n\t" + eex.getMessage());
                System.exit(3);
                }
            }
        // Also reached when the first call returns without throwing, because eex then stays null
        // and neither branch runs.
        System.out.println("\nLicense key validation successful.\n");
        System.out.println("Re-checking the key to illustrate key cookie usage:");

        //
        // Check the key again with the key cookie seed, this time with a custom
        // key handler instead of an exception handler.
        //
        try
            {
            System.out.println("Re-checking the key to illustrate call w/o exception handler flow control.");
            System.out.println("This time, with a custom key handler.");
            // This call returns the next cookie seed instead of throwing it, so keyCookieSeed is
            // reassigned from the return value and then used by the reflective call.
            AppCtx appCtx = new AppCtx();

            //
            // Here, we do not provide an exception handler, but use an object
            // based custom license interface
            //
            keyCookieSeed = urInfo.checkLicenseKeySecure(
                keyString, 
                keyCookieSeed, 
                null,
                new MyCustomKeyHandler1(),
                appCtx,
                7,
                0,
                10,
                365,
                100,
                userHost,
                0,
                productName,
                appPwdKey,
                null);

            //
            // The custom key handler callback sets the signal in the context.
            //
            if ( !appCtx.signal )
                {
                // A missing callback only prints this message; the run goes on to the reflective
                // check.
                System.out.println("*** Correct callback handler was not invoked ***"); 
                }

            //
            // Now do everything via dynamic loading of all the obfuscation classes.
            //
            System.out.println("Now do everything with dynamic invocation for further obfuscation.");

            //
            // Now we fetch the obfuscated classes and methods, and make the appropriate calls
            // via Reflect.
            //
            Object[] methodArgs;
            Class dynKeyHandlerClass;
            Class myKeyHandlerClass;
            Object dynKeyHandlerObject = null;
            Class dynExceptionHandlerClass;
            Class myExceptionHandlerClass;
            Object dynExceptionHandlerObject = null;
            appCtx.signal = false;
            try
                {
                // A missing class raises ClassNotFoundException straight into the catch below,
                // where it counts as an unexpected exception and ends the run with status 1.
                Class dynUrmClass = Class.forName(dynClassname);
                dynExceptionHandlerClass = Class.forName(ezlmExceptionHandlerClassname);
                dynKeyHandlerClass = Class.forName(ezlmCustomKeyHandlerClassname);
                myExceptionHandlerClass = Class.forName(myExceptionHandlerClassname);
                myKeyHandlerClass = Class.forName(myCustomKeyHandlerClassname);

                // newInstance needs an accessible no-argument constructor in each of these three
                // classes; any failure there is handled by the same catch.
                Object dynUrmObject = dynUrmClass.newInstance();
                dynExceptionHandlerObject = myExceptionHandlerClass.newInstance();
                dynKeyHandlerObject = myKeyHandlerClass.newInstance();
                // The entries must equal the declared parameter types in order, or getMethod
                // throws NoSuchMethodException. Integer.TYPE and Long.TYPE stand for int and long,
                // so positions 5 and 8 are int and positions 6, 7, 9 and 11 are long.
                Class urmCsig3[] = new Class[15];
                urmCsig3[0] = String.class;
                urmCsig3[1] = String.class;
                urmCsig3[2] = dynExceptionHandlerClass;
                urmCsig3[3] = dynKeyHandlerClass;
                urmCsig3[4] = Object.class;
                urmCsig3[5] = Integer.TYPE;
                urmCsig3[6] = Long.TYPE;
                urmCsig3[7] = Long.TYPE;
                urmCsig3[8] = Integer.TYPE;
                urmCsig3[9] = Long.TYPE;
                urmCsig3[10] = String.class;
                urmCsig3[11] = Long.TYPE;
                urmCsig3[12] = String.class;
                urmCsig3[13] = String.class;
                urmCsig3[14] = String.class;
                Method urmMethod = dynUrmClass.getMethod(apiCallStr, urmCsig3);
                methodArgs = new Object[15];
                methodArgs[0] = keyString;
                methodArgs[1] = keyCookieSeed;
                methodArgs[2] = dynExceptionHandlerObject;
                methodArgs[3] = dynKeyHandlerObject;
                methodArgs[4] = appCtx;
                // invoke unwraps these Integer and Long boxes into the int and long parameters
                // described in urmCsig3.
                methodArgs[5] = new Integer(7);
                methodArgs[6] = new Long(0);
                methodArgs[7] = new Long(10);
                methodArgs[8] = new Integer(365);
                methodArgs[9] =new Long(100);
                methodArgs[10] = userHost;
                methodArgs[11] = new Long(0);
                methodArgs[12] = productName;
                methodArgs[13] = appPwdKey;
                methodArgs[14] = null;
                // The returned seed is discarded. Anything thrown by checkLicenseKeySecure arrives
                // wrapped in InvocationTargetException, while reflection errors such as
                // IllegalAccessException arrive unwrapped.
                urmMethod.invoke(dynUrmObject, methodArgs);
                }
            catch (Exception e)
                {
                Throwable t = null;
                // Unwrapping means the success test below sees the exception the library method
                // threw, not the reflection wrapper.
                if ( e instanceof InvocationTargetException )
                    {
                    t = ((InvocationTargetException)e).getTargetException();
                    }
                else t = e;
                // As with the first call, a thrown MyExceptionHandler1 is treated as a passed
                // check, and the run continues to the final message.
                if ( t instanceof MyExceptionHandler1 )
                    {
                    System.out.println("OK.  Got success exception.");
                    }
                else if (t instanceof Exception)
                    {
                    e = (Exception)t;
                    System.out.println("*** Got unexpected exception.\n" + "Exception class: " + e.getClass().getName() 
                            + "\nMessage: " + e.getMessage());
                    System.exit(1);
                    }
                else
                    {
                    // Reached only when the invoked method threw something that is not an
                    // Exception, such as an Error, because anything caught directly here is
                    // already an Exception.
                    System.out.println("*** Caught unexpected throwable. ***");
                    t.printStackTrace();
                    System.exit(1);
                    }
                }
            }
        catch (EzLicExceptionBase e)
            {
            // This catch handles only the second, direct call; the reflective call has its own
            // catch for Exception inside the block.
            System.out.println("*** Second license key check failed.  Error:\n    " + e.getMessage());
            System.exit(3);
            }
        System.out.println("All license key validations successful.");
        return;
        }

    /**
     * Each set bit prints one line, and zero prints nothing, not even the heading. For example,
     * flags 0x5 (bits 0x1 and 0x4) print both the about-to-expire and the has-expired message for
     * a time-limited key.
     */
    static void checkWarnings(int flags)
    {
        if ( flags != 0 )
        {
            System.out.println("    Warnings:");
            if ( (flags & 0x1) != 0 )
            {
                System.out.println("        Time Limited Key Is About To Expire");
            }
            if ( (flags & 0x2) != 0 )
            {
                System.out.println("        Quota Limited Key Is About To Expire");
            }
            if ( (flags & 0x4) != 0 )
            {
                System.out.println("        Time Limited Key Has Expired");
            }
            if ( (flags & 0x8) != 0 )
            {
                System.out.println("        Quota Limited Key Has Expired");
            }
            // Bit 0x20 is tested before 0x10, so the expiration-days grace message prints before
            // the quota grace message when both are set.
            if ( (flags & 0x20) != 0 )
            {
                System.out.println("        Expiration Days Grace In API Call Too Large - Truncated To 5 / 25% Of Lifespan");
            }
            if ( (flags & 0x10) != 0 )
            {
                System.out.println("        Quota Grace In API Call Too Large - Truncated To 5 / 25% Of Original Quota");
            }
            System.out.println("");
        }
        return;
    }

    /**
     * Reads the getters of an EzLicenseInfo after a successful check; main calls it only after the
     * first check, on the same urInfo instance that performed it.
     */
    static void displayLicenseParams(EzLicenseInfo urm)
    {
        System.out.println("    License Key Information:");
        // The version is two digits packed into one int. For example, 25 prints as 25/10 + "." +
        // 25%10 = "2.5", and any value of zero or less prints as legacy.
        System.out.println("        Key Version: " + (urm.getKeyVersion() <= 0 ? "Legacy (1.1 or earlier)" :  
        	(urm.getKeyVersion()/10 + "." + urm.getKeyVersion()%10)));
        if ( urm.getChainedKeyId() != null )
        {
        	System.out.println("Replacement For Key With Id: " + urm.getChainedKeyId());        	
        }
        showLicenseModel(urm);
        // The bitmap prints as a number and then one line per set bit, in the order 0x1, 0x4, 0x2,
        // 0x8, 0x10, so OPTIONS appears before METERED.
        int lbitmap = urm.getLicenseModeBitmap();
        System.out.println("        License Mode Bitmap: " + lbitmap);
        if ( (lbitmap & 0x1) != 0 ) System.out.println("            TIME LIMITED");
        if ( (lbitmap & 0x4) != 0 ) System.out.println("            OPTIONS");
        if ( (lbitmap & 0x2) != 0 ) System.out.println("            METERED");
        if ( (lbitmap & 0x8) != 0) System.out.println("            CUSTOM KEY");
        if ( (lbitmap & 0x10) != 0) System.out.println("            CUSTOM COOKIE");
        long value = urm.getUsageValue(); 
        // Usage and quota values of zero or less are taken to mean "not set" and print nothing.
        if ( value > 0 ) System.out.println("        Usage Limit Value: " + value);
        value = urm.getQuotaValue(); 
        if ( value > 0 ) System.out.println("        Quota Value: " + value);
        String options = urm.getOptions();
        // Options, custom cookie, custom key and application password are each shown only when
        // neither null nor empty.
        if ( options != null && !options.equals("") )
            {
            System.out.println("        Options: [" + options + "]");
            }
        Date exd = urm.getExpirationDate();
        if ( exd != null )
            {
            // The pattern uses HH, a 24-hour clock, so morning and evening times print apart.
            System.out.println("        Expiration Date: " +new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(exd));
            }
        System.out.println("        User / host name: " + urm.getUserHostNetName());
        if ( urm.getEnforce() )
            {
            System.out.println("        Operating system check enforced.");
            }
        String customCookie = urm.getCustomCookie();
        if ( customCookie != null && !customCookie.equals("") )
        {
            System.out.println("        Custom Cookie: [" +  customCookie + "]");
        }
        String customKey = urm.getCustomKey();
        if ( customKey != null && !customKey.equals("") )
        {
            System.out.println("        Custom Key: [" +  customKey + "]");
        }
        if ( urm.getAppPwd() != null && !urm.getAppPwd().equals("") )
        {
            System.out.println("        Application Password: [" + urm.getAppPwd() + "]");
        }
    }

    /**
     * Prints the model line and then the type name chosen by the pair of codes. For example, model
     * 2 with type 3 prints "Server" and "CPU MHZ", while model 1 with type 3 prints "User" and
     * "Floating User".
     */
    static void showLicenseModel(EzLicenseInfo urm)
    {
        int licenseModel = urm.getLicenseModelCode();
        int licenseType = urm.getLicenseTypeCode();
        // Any code other than 1 prints "Server" here, so an unknown model such as 5 still shows
        // "Server" before the switch prints its unknown-model message.
        System.out.println("        License Model: " + (licenseModel==1 ? "User" : "Server"));
        System.out.print("        License Type: ");
        switch ( licenseModel )
        {
            case 1: 
                switch ( licenseType )
                {
                case 1: System.out.println("Named User"); break;
                case 2: System.out.println("Node Locked"); break;
                case 3: System.out.println("Floating User"); break;
                default:System.out.println("*** Unknown license type " + licenseType + " ***"); break;
            }
                break;
            case 2: 
                switch ( licenseType )
                {
                case 1: System.out.println("Concurrent User"); break;
                case 2: System.out.println("CPU Count"); break;
                case 3: System.out.println("CPU MHZ"); break;
                case 4: System.out.println("Named User"); break;
                default:System.out.println("*** Unknown license type " + licenseType + " ***"); break;
            }
                break;
            default:
            {
                System.out.println("*** Unknown license model " + licenseModel + " ***");
                break;
            }
        }
    }

    //
    // readFile
    //
    static Object[] readFile(String fname, int maxLines)
        {
        // Returns a two-element array: the trimmed lines, and the Integer count filled. The lines
        // array always has maxLines slots, and readFile exits the process instead of returning on
        // a missing file, too many lines or an I/O error.
        String[]    lines = new String[maxLines];
        Object[]    retval = new Object[2];
        
        retval[0] = lines;
        retval[1] = null;
        
        File    f = new File(fname);
        if ( !f.exists() )
            {
            System.out.println("*** License key file '" + fname + "' not found ***");
            System.exit(2);
            }
        int                 lineCount = 0;
        BufferedReader        br = null;
        try
            {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String    line = null;
            // readLine runs before the count test, so once maxLines lines are stored one more line
            // is read. With maxLines 1000, a 1000-line file then reads null and passes, while a
            // 1001-line file leaves line non-null and exits below.
            while ( (line = br.readLine()) != null && lineCount < maxLines )
                {
                lines[lineCount++] = line.trim();
                }
            //
            // If we bailed because too many lines, announce
            //
            if ( line != null )
                {
                System.out.println("*** Invalid key: too many lines.  Limit is " + maxLines + ". ***");
                System.exit(1);
                }
            // The null entry after the last line marks the end for getKey; when the file fills
            // every slot there is no room for it, and lineCount alone bounds the data.
            if ( lineCount < maxLines )
                {
                lines[lineCount] = null;
                }
            }
        catch (Exception e)
            {
            System.out.println("*** IO Error reading license key file ***");
            System.out.println("Exception: " + e.getClass().getName() + ", Message: " + e.getMessage());
            System.exit(2);
            }
        finally
            {
            if ( br != null )
                {
                // Errors from close are ignored, as the lines have already been read or the run is
                // already exiting.
                try { br.close(); } catch (Exception e) { }
                }
            }
        // The count is stored last, so retval[1] stays null only if an exception was caught, and
        // that path has already exited.
        retval[1] = new Integer(lineCount);
        return(retval);
        }

    /**
     * Returns {key with all whitespace removed, Integer index of the line after this record}, or
     * null when no key can be read, which callers treat as end of file. Header lines are checked
     * only when startLine is 0.
     */
    static Object[] getKey(String[] lines, int lineCount, int startLine, int licFileType)
        {
        int            i = startLine;
        Object[]    retval = new Object[2];
        
        retval[0] = null;
        retval[1] = null;
        String        keyText = null;
        int            idx = 0;
        
        //
        // Check the special lines we'd find in a text file where we exported the keys.
        // We also need to skip our ---------- separator line.
        //
        if ( i >= lineCount )
            {
            // A start index at or past the line count means there is no key left, which is not
            // reported as an error.
            return(null);
            }
        if ( startLine == 0 )
            {
            switch (licFileType)
                {
                case EZLM_FILE_TYPE_XML:  // XML - header and key-list lines
                    // The && short-circuits, so i is advanced only as far as the failing line.
                    // Because i is already past that line, i is its 1-based number and lines[i-1]
                    // its text; a bad first line prints "Bad line #: 1".
                    if ( !(lines[i++].startsWith("<?xml") && lines[i++].startsWith("<key-list>")) )
                        {
                        System.out.println("*** Not a valid EasyLicenser XML export file ***");
                        System.out.println("Bad line #: " + i + ", contents: " + lines[i-1]);
                        System.exit(2);
                        }
                    break;
                case EZLM_FILE_TYPE_TXT:
                    switch (0)
                        {
                        case 0:  // text
                            // The same 1-based numbering holds here through the short-circuit of
                            // ||.
                            if ( !lines[i++].startsWith("License Key List:") || !lines[i++].startsWith("----------------") )
                                {
                                System.out.println("*** Not a valid EasyLicenser text export file ***");
                                System.out.println("Bad line #: " + i + ", contents: " + lines[i-1]);
                                System.exit(2);
                                }
                            // After the two header lines, three more lines are skipped. This case
                            // then falls into default, which only breaks.
                            i += 3;
                            break;
                        }
                default:
                    break;
                }
            }
        else
            {
            // When continuing after an earlier key, a closing key-list tag in XML ends the scan,
            // as does the null entry readFile puts after the last line.
            switch (licFileType)
                {
                case EZLM_FILE_TYPE_XML:
                    if ( lines[i] != null && lines[i].startsWith("</key-list>") )
                        {
                        return(null);
                        }
                    break;
                default:
                    break;
                }
            if ( lines[i] == null )
                {
                return(null);
                }
            }
    
        //
        // Now skip lines until we get a Key-> line or a '<key' entry or an equal that works.
        //
        switch (licFileType)
            {
            case EZLM_FILE_TYPE_TXT:  // text
                // Text records carry the "License key:" label on one line and the key on the next.
                // Adding 2 leaves i past the key line and one line after it, at the start of the
                // next record.
                while ( i < lineCount && !lines[i].startsWith("License key:") )
                    {
                    i++;
                    }
                if ( ++i >= lineCount )
                    {
                    System.out.println("*** Premature termination of text file ***");
                    return(null);
                    }
                keyText = lines[i].trim();
                i += 2;
                break;
            case EZLM_FILE_TYPE_XML:  // XML
                // An XML record is a line starting "<key id=", the key text on the following line
                // and a closing line, so a valid record advances i by three.
                if ( !lines[i].startsWith("<key id=") )
                    {
                    System.out.println("*** Invalid XML record - treating as EOF ***");
                    System.out.println("Bad line #: " + (i + 1) + ", contents: " + lines[i]);
                    return(null);
                    }
                if ( ++i >= lineCount )
                    {
                    System.out.println("*** Premature termination of XML file ***");
                    return(null);
                    }
                keyText = lines[i].trim();
                i++;
                i++; //get past the </key> line
                break;
            case EZLM_FILE_TYPE_CSV:  // comma separated
            case EZLM_FILE_TYPE_TAB:  // tab separated
                // lastIndexOf takes the text after the final separator as the key. For example,
                // "user1,ABC DEF" gives idx 5 and key "ABC DEF", which strip turns into "ABCDEF".
                idx = lines[i].lastIndexOf((licFileType == EZLM_FILE_TYPE_CSV ? "," : "\t"));
                // A result of -1 means no separator and 0 means the line starts with one; both
                // give no field before the key and stop the scan.
                if ( idx <= 0 )
                    {
                    System.out.println("*** Invalid " + (licFileType == EZLM_FILE_TYPE_CSV ? "csv" : "tab") + " file format - treating as EOF ***");
                    System.out.println("Bad line #: " + (i + 1) + ", contents: " + lines[i]);
                    return(null);
                    }
                keyText = lines[i].substring(idx+1).trim();
                i++;
                break;
            case EZLM_FILE_TYPE_INI:  // ini
                // indexOf finds the first '=', so anything after it, including further '=' signs,
                // becomes the key text.
                if ( (idx = lines[i].indexOf("=")) <= 0 )
                    {
                    System.out.println("*** Invalid property file format - treating as EOF ***");
                    return(null);
                    }
                keyText = lines[i].substring(idx+1).trim();
                i++;
                break;
            case EZLM_FILE_TYPE_KEY:  // key
                keyText = lines[i].trim();
                i++;
                break;
            default:
                break;
            }
        // The limit is checked on the trimmed text before strip removes inner whitespace, so
        // spaces inside the key count toward the 4096 characters.
        if (keyText.length() > KEY_MAXLENGTH)
            {
            System.out.println("*** Key length exceeds limit of " + KEY_MAXLENGTH + " characters ***");
            System.exit(2);
            }
        retval[0] = strip(keyText);
        retval[1] = new Integer(i);
        return(retval);
        }

    /**
     * Maps the text after the last dot to a type code. For example, "keys.csv" has length 8 and
     * idx 4, which is not above 4, so the suffix "csv" gives EZLM_FILE_TYPE_CSV.
     */
    static int getFileType(String filename)
        {
        int         r = EZLM_FILE_TYPE_UNKNOWN;
        int            idx = filename.lastIndexOf('.');
        // A name with no dot, a dot at position 0, or fewer than three characters after the last
        // dot returns EZLM_FILE_TYPE_UNKNOWN without exiting. For example, "keys.cs" has idx 4,
        // which is above 7-4=3.
        if ( idx <= 0 || idx > filename.length()-4 )
            {
            return(r);
            }
        String        psfx = filename.substring(idx+1);
        if ( psfx.equals("txt") )
            {
            r = EZLM_FILE_TYPE_TXT;
            }
        else if ( psfx.equals("xml") )
            {
            r = EZLM_FILE_TYPE_XML;
            }
        else if ( psfx.equals("csv") )
            {
            r = EZLM_FILE_TYPE_CSV;
            }
        else if ( psfx.equals("tab") )
            {
            r = EZLM_FILE_TYPE_TAB;
            }
        else if ( psfx.equals("ini") )
            {
            r = EZLM_FILE_TYPE_INI;
            }
        else if ( psfx.equals("key") )
            {
            r = EZLM_FILE_TYPE_KEY;
            }
        else
            {
            System.out.println("*** Unknown file type: '" + psfx + "'.  Exiting ***");
            System.exit(1);
            }
        return(r);
        }

    /**
     * Joins the tokens split on space, newline and tab, so "AB CD\tEF" becomes "ABCDEF". Input
     * made only of those characters, or empty input, gives an empty string.
     */
    static String strip(String s)
        {
        String     retval = "";
        try
            {
            StringTokenizer     st = new StringTokenizer(s, " \n\t");
            while ( st.hasMoreTokens() )
                {
                retval += st.nextToken();
                }
            }
        catch (Exception e)
            {
            System.out.println("*** Got exception: " + e.getMessage());
            }
        return(retval);
        }



    //
    // verifySignatureFile
    //
    private static boolean verifySignatureFile(String signatureFile)
    {
        // Returns false instead of exiting on every failure, and main turns that into exit status
        // 1. The signature file must hold at least two lines: the encrypted signature first, then
        // the digest seed, both trimmed.
        System.out.println(
        "Verifying signature of EasyLicenser run time library based on\n"
        + "info in signature file '" + signatureFile + "':");
        File f = new File(signatureFile);
        if ( !f.exists() )
        {
            System.out.println("*** Signature file not found ***");
            return(false);
        }
        String        encSrc = null;
        String        sDigest = null;

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            String     line = null;
            if ((line = br.readLine()) == null)
            {
                System.out.println("*** Invalid signature file ***");
                return(false);
            }
            encSrc = line.trim();
            if ((line = br.readLine()) == null)
            {
                System.out.println("*** Invalid signature file ***");
                return(false);
            }
            sDigest = line.trim();
        }
        catch (Exception e)
        {
            System.out.println("*** IO Error reading signature file ***");
            System.out.println("Exception: " + e.getClass().getName() + ", Message: " + e.getMessage());
            return(false);
        }
        finally
        {
            if ( br != null ) try { br.close(); } catch (Exception e) {}
        }

        //
        // First, we calculate the digest on the library. Then, we encrypt the digest and compare
        // that encrypted digest to the one read from the signature file.
        //
        String[] sdig = Signature.makeLibDigest("../lib/ezlicrun25.jar", sDigest, "EzlmJavaLibrary", false);
        // makeLibDigest reports problems as text starting with "Error" in element 0. On success,
        // element 0 is taken as the digest and element 1 is compared below with the encryption of
        // that digest.
        if ( sdig[0].startsWith("Error") )
        {
            System.out.println("Error getting library signature.  Details:");
            System.out.println(sdig[0]);
            return(false);
        }

        //
        // Now verify the file signature with the pre-made public key for the
        // encryption library - we ensure that nobody spoofed the run time library,
        // or substituted the digest seed or the encrypted digest.
        //
        String encPublicKey = PkCrypt.makePublicKey("EzlmJavaLibrary");
        // The digest is encrypted with the public key made from the fixed name "EzlmJavaLibrary".
        // The result must equal both the value the library returned in sdig[1] and the first line
        // of the signature file, or the check fails.
        String encSrcVerification = PkCrypt.encryptWithPublicKey(sdig[0], encPublicKey);
        if ( !encSrcVerification.equals(sdig[1]) )
            {
            System.out.println("*** Encrypted source signature doesn't match source encrypted signature - spoofed encryption library ***");
            return(false);
            }
        if ( !encSrcVerification.equals(encSrc) )
            {
            System.out.println("*** Encrypted source signature doesn't match input encrypted signature - spoofed product library ***");
            return(false);
            }
        System.out.println("Signature check successful.");
        return(true);
        }

}
