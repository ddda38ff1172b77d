package com.vs.ezlicmgrgui;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicmgrgui.actions.UninstAction;

import java.io.File;

/**
 * Command-line import driver: parses flags, checks the install and username, imports one file and
 * exits with one of the IMPEXP_ERR_* codes below.
 */
public class CmdImportExport {

    /**
     * These policy codes are not used in this class; the policy travels as the -d string in
     * duprecPolicy.
     */
    public static final int IMP_DUPREC_POLICY_ERROR  = 1;
    public static final int IMP_DUPREC_POLICY_IGNORE = 2;
    public static final int IMP_DUPREC_POLICY_ACCEPT = 3;

    // Command-line Exit codes
    public static final int IMPEXP_ERR_OK                       = 0;
    /**
     * These values become the process exit status, so scripts calling the tool depend on them;
     * renumbering changes what callers see.
     */
    public static final int IMPEXP_ERR_INVALID_FILE_NAME_FORMAT = 1;
    public static final int IMPEXP_ERR_IMPORT_ERROR             = 2;
    public static final int IMPEXP_ERR_INVOCATION               = 3;
    public static final int IMPEXP_ERR_CONFIG                   = 4;
    public static final int IMPEXP_ERR_OS                       = 5;
    public static final int IMPEXP_ERR_AUTHENT                  = 6;

    /**
     * Holds the raw -d text; importRecords compares it case-insensitively, so "Replace" and
     * "replace" behave the same.
     */
    static String duprecPolicy = "error";
    /**
     * validateFileName compares against this, and its error text repeats the number 100.
     */
    public static final int MAXFILENAMELENGTH = 100;

    
    //----------------------------

    static String username;
    static String command;
    static String datatypeStr;
    static String filename;
    /**
     * Stays false unless -i appears on the command line.
     */
    static boolean ignoreBadRows;


    /**
     * Echoes the parsed arguments before any work starts. Requires getArgs to have run, since
     * command is dereferenced here.
     */
    static void reportParams () {
        System.out.println   ("Input Parameters:");
        System.out.println   ("    Username: " + username);
        System.out.println   ("    Command: " + command);
        System.out.println   ("    Data type: " + datatypeStr);

        // getArgs accepts only import, in any letter case, so this branch always prints the import
        // parameters.
        if (command.equalsIgnoreCase("import")) {
            System.out.println   ("    Import data file: " + filename);
            System.out.println   ("    Ignore bad rows: " + ignoreBadRows);
            System.out.println   ("    Duplicate-row policy: " + duprecPolicy);
        }
    }

    /**
     * Only msgCode decides success; msgText holds either the import summary or the error detail.
     */
    static void reportResponse (ImportStatus status) {

        if (status.msgCode == IMPEXP_ERR_OK) {
            System.out.println   ("Import was successful.  Outcome:\n" + status.msgText); 
        }
        else {
            System.out.println   ("*** Import failed.  Details: " + status.msgText + " ***"); 
        }

    }

    /**
     * Never returns: always ends the process with exitCode, even for -h.
     */
    static void printUsage (String diagMsg, int exitCode) {

        // A null message suppresses the diagnostic line, which is how -h prints plain help.
        if (diagMsg != null) {
            System.out.println   ("*** " + diagMsg + " ***");
        }

        System.out.println   ("Usage: java -jar ezlicmgrimp25.jar -uUsername -cCommand -tDataType -fFilename [-i] [-dDuplicatePolicy] [-h]");
        System.out.println   ("   -uUsername: EasyLicenser username.  This must match the current EasyLicenser configuration located at the working directory.  Required.");
        System.out.println   ("   -cCommand: command to execute.  Currently the only supported command is 'import'.  Required.");
        System.out.println   ("   -tDataType: data type of import / export data.  One of 'product', 'customer' or 'license'.  Required.");
        System.out.println   ("   -fFilename: name of file to process for import / export, must have a '.xml', '.tab' or '.csv' extension.  Required.");
        System.out.println   ("   -i: ignore bad rows.  If specified, bad rows are ignored and saved in a file ending in '.bad', otherwise a bad row results in an error and abnormal termination.  Optional.");
        System.out.println   ("   -dDuplicatePolicy: policy to adopt towards duplicate-key records.  One of 'ignore', 'replace' or 'error' (the default).  Optional.");
        System.out.println   ("   -h: print this help information.");
        System.out.println   ("Example:");
        System.out.println   ("java -jar ezlicmgrimp25.jar -umeme -cimport -tlicense -flicensekeys.xml -i -dreplace");
        System.exit(exitCode);
    }

    /**
     * Any invalid or missing argument ends the process with exit code 3 (IMPEXP_ERR_INVOCATION),
     * so callers only continue with all four mandatory values set.
     */
    static void getArgs (String[] args) {

		// Fewer than four arguments cannot hold the four required flags, so exit before parsing.
		if (args.length < 4)
            printUsage("insufficient arguments", IMPEXP_ERR_INVOCATION);

        String arg, dataModeStr = null;
		// A flag given twice keeps its last value. Values are attached to the flag with no space,
		// as in -ufoo.
		for (int i=0; i < args.length; ++i) {
			arg = args[i];
			// Flags are matched by prefix, so everything after the two letters is the value. Only
			// -i needs an exact match, so -ifoo falls through and is rejected as an invalid
			// argument.
			if (arg.startsWith("-u")) {
                // A bare flag with no value exits directly with code 3, without printing the usage
                // text.
                if (arg.length() == 2) {
                    System.out.println   ("*** No argument specified for -u ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }
                username = arg.substring(2);
            }
			else if (arg.startsWith("-c")) {
                if (arg.length() == 2) {
                    System.out.println   ("*** No argument specified for -c ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }

                command = arg.substring(2);

                // The command is checked as soon as it is seen, so an invalid one exits before any
                // later argument is examined.
                if (!command.equalsIgnoreCase("import")) {
                    printUsage("Invalid / unsupported command.  Valid commands currently supported are: 'import'.", IMPEXP_ERR_INVOCATION);
                }
            }
			else if (arg.startsWith("-t")) {
                if (arg.length() == 2) {
                    System.out.println   ("*** No argument specified for -t ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }

                datatypeStr = arg.substring(2);

                if (    !datatypeStr.equalsIgnoreCase("product") 
                     && !datatypeStr.equalsIgnoreCase("customer") 
                     && !datatypeStr.equalsIgnoreCase("license")) {
                    printUsage("Invalid / unsupported data type.  Valid data types currently supported are: 'product', 'customer', 'license'.", IMPEXP_ERR_INVOCATION);
                }
            }
			else if (arg.startsWith("-f")) {
                if (arg.length() == 2) {
                    System.out.println   ("*** No argument specified for -f ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }
                filename = arg.substring(2);

                // Only existence is checked here; name format and extension are checked later in
                // importRecords.
                File file = new File (filename);
                // A relative name resolves against the working directory, the same directory login
                // treats as the install root.
                if (!file.exists()) {
                    System.out.println   ("*** File '" + filename + "' not found ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }
            }
			else if (arg.equals("-i")) {
                ignoreBadRows = true;
            }
			else if (arg.startsWith("-d")) {
                if (arg.length() == 2) {
                    System.out.println   ("*** No argument specified for -d ***");
                    System.exit(IMPEXP_ERR_INVOCATION);
                }
                duprecPolicy = arg.substring(2);

                if (    !duprecPolicy.equalsIgnoreCase("ignore") 
                     && !duprecPolicy.equalsIgnoreCase("replace") 
                     && !duprecPolicy.equalsIgnoreCase("error")) {
                    printUsage("Invalid / unsupported duplicate-record policy.  Valid policies are: 'ignore', 'replace', 'error'.", IMPEXP_ERR_INVOCATION);
                }
            }
			else {
                // -h reaches here too, so help prints usage and exits with 3 like an error, but
                // without the invalid-argument message.
                if (!arg.equals("-h")) {
                    System.out.println   ("*** Invalid argument: " + arg + " ***");
                }
                printUsage(arg.equals("-h") ? null : "Invalid argument: " + arg, IMPEXP_ERR_INVOCATION);
			}
		}

        // -i and -d are optional; only these four must be present.
        if (    username == null 
             || command == null 
             || datatypeStr == null
             || filename == null) 
		{
            printUsage("Missing mandatory argument", IMPEXP_ERR_INVOCATION);
        }

    }


    //--------------------

    /** No interaction with end-user in here.  Errors are reported via the 'status'.
      */
    static boolean login (ImportStatus status) {
        
        // Checks the working directory as the install root, so the tool must be started from
        // there.
        if (!UninstAction.checkValidInstallStructure(System.getProperty("user.dir"), false, false)) {
            return status.setError(IMPEXP_ERR_CONFIG, "Invalid installation structure");
        }

        try {
        
            // Checking this first gives a missing file exit code 4 rather than the code 5 that any
            // exception in this block produces.
            boolean retc = EzLicenseConfig.checkFileExists();
            if (retc == false)
                return status.setError(IMPEXP_ERR_CONFIG, "Missing EasyLicenser configuration file");

            EzLicenseConfig config = VendorLicense.getConfig();

            // The username must equal the configured user exactly, with case significant.
            if (!username.equals(config.getUserName()))
                return status.setError(IMPEXP_ERR_AUTHENT, "Invalid / unauthorized username");
                
        } catch (Throwable exc) {
            // Throwable also catches errors, not just exceptions, so any failure while reading the
            // configuration exits with code 5.
            String tmpStr = "Operating system error occurred.  Exception: " + exc.getClass().getName() 
                                  + (exc.getMessage() == null ? "" : ", message: " + exc.getMessage());
            return status.setError(IMPEXP_ERR_OS, tmpStr);
        }

        return true;
    }

    static void runOperation (ImportStatus status) {

        // Any data type other than customer or product falls to keys; getArgs has already limited
        // it to license.
        ImpExpInterface impExp = 
              datatypeStr.equalsIgnoreCase("customer") ? new CustImpExpImpl() : 
                  (datatypeStr.equalsIgnoreCase("product") ? new ProdImpExpImpl() : 
                  new KeyImpExpImpl());

        // Only license imports have a label for discarded records; for customers and products it
        // stays null.
        String discardLabel = 
                datatypeStr.equalsIgnoreCase("customer") ? null : 
                    (datatypeStr.equalsIgnoreCase("product") ? null : 
                     "expired or unpublished");

		// The boolean result is dropped here. main reads only status.msgCode to decide the
		// outcome.
		importRecords(status, impExp, filename, discardLabel, ignoreBadRows, duprecPolicy);
    }


    //--------------------

	public static void main (String[] args) {

        // Its msgCode becomes the process exit status, so it stays IMPEXP_ERR_OK unless a step
        // records an error.
        ImportStatus status = new ImportStatus();

        // getArgs exits the process on any bad or missing argument, so every later step can rely
        // on the four mandatory fields being set.
        getArgs(args);
        reportParams();

        // login records its error in status and returns false, so the import is skipped.
        if (login(status)) {
            runOperation(status);
        }
        
        reportResponse(status);
        // A failed login skips the import but still reports and exits with the login error code.
        System.exit(status.msgCode);

    }
    

    //--------------------

    static boolean importRecords (ImportStatus status, ImpExpInterface iei, String fileName, 
                    String discardLabel, boolean ignoreBadRows, String duprecPolicy) {

		// Any exception from validation onward, including from the import itself, becomes exit
		// code 2 with the exception message appended when there is one.
		try {
            File file = new File(fileName);

            // Validate file name
            if (!validateFileName(status, file))
                return false;

            String absFileName = file.getAbsolutePath();

            // 0 means the extension is not recognised. The name check already demands a
            // three-character extension, so this check decides which one.
            int fileFormat = ImpExpManager.getFileFormat(absFileName, true);
            if (fileFormat == 0) {
                return status.setError(IMPEXP_ERR_INVOCATION, "Invalid file name extension.  Valid extensions are csv, tab and xml.");
            }

            // Stays null for csv and tab input, which importToDb receives as is.
            EZDBManager importDbm = null;

            // This is the database that receives the records. It is built for every file format.
            EZDBManager dbm = iei.makeDbm(null);

            // Duplicate-record policy
            boolean ignoreDup  = (duprecPolicy.equalsIgnoreCase("ignore"));
            // Under the default error policy both flags stay false, and importToDb decides what
            // happens to duplicates.
            boolean replaceDup = (duprecPolicy.equalsIgnoreCase("replace"));

            // Format 1 is the only one given a separate import database; the others pass null.
            if (fileFormat == ImpExpManager.IMPEXP_FORMAT_XML) 
                importDbm = iei.makeImportDbm(null, absFileName);
            
            ImpExpManager impExpManager = new ImpExpManager(iei, null, absFileName, false, fileFormat);
            // The ignoreBadRows used here is the parameter, which shadows the static field;
            // runOperation passes the same value.
            long totalRecords = impExpManager.importToDb(dbm, ignoreDup, replaceDup, ignoreBadRows, importDbm);

            // Stats
            long dupRecords = impExpManager.getDupRecordCount();
            long errRecords = impExpManager.getBadRecordCount();
            long discardRecords = impExpManager.getDiscardRecordCount();
            // Duplicates count as processed only when they were applied. For example, 100 total, 5
            // bad, 2 discarded and 3 duplicates give 90 when ignoring and 93 when replacing.
            long numProcessed = totalRecords - errRecords - discardRecords - (ignoreDup ? dupRecords : 0);

            // Build import summary message
            String impStatus = "Total records processed during import: " + totalRecords;
            impStatus += "\nNumber of records successfully processed: " + numProcessed;

            if (errRecords > 0) {
                impStatus += "\nNumber of defective records rejected: " + errRecords 
                                + ". These are available in file '" + absFileName + ".bad'.";
            }
            // With the default error policy any duplicate counts as "applied" in this message.
            if (dupRecords > 0) {
                String dupRecordStatus = ignoreDup ? "discarded" : "applied";
                impStatus += "\nNumber of duplicate records " + dupRecordStatus + ": " + dupRecords 
                                + ".  These are available in file '" + absFileName + ".dup'.";
            }
            // discardLabel is null for customers and products, so this line would read "null" if
            // they ever reported discards.
            if (discardRecords > 0) {
                impStatus += "\nNumber of " + discardLabel + " records discarded: " + discardRecords
                                + ".  These are available in file '" + absFileName + ".dsc'.";
            }

            return status.setImportSummary(totalRecords, discardRecords, dupRecords, errRecords, impStatus);
        }
        catch (Exception exc) {
            // With a null exception message the text is just "Import Error.".
            String errMsg = "Import Error.";
            if (exc.getMessage() != null)
                errMsg += (" Details: " + exc.getMessage());
            return status.setError(IMPEXP_ERR_IMPORT_ERROR, errMsg);
        }
    }

    /**
     * Checks only the final name part, not the directory. Returns false and records
     * IMPEXP_ERR_INVALID_FILE_NAME_FORMAT on the first rule broken.
     */
    public static boolean validateFileName (ImpExpStatus status, File file) {

        String errMsg = null;
        // getName drops the directories, so a space in a folder name does not fail this check.
        String name = file.getName();

        // No whitespace allowed, be that embedded or trailing
        if (   name.length() != name.trim().length() || name.indexOf(' ') >= 0 ||
               name.indexOf('\t') >= 0) {
            // Inside the name only spaces and tabs are searched for. Other control characters,
            // such as a line break, are caught only at the ends, through trim.
            errMsg = "File name cannot have whitespace characters embedded in it";
        }
        else if (name.length() > MAXFILENAMELENGTH) {
            // Keep this text in step with MAXFILENAMELENGTH.
            errMsg = "File name length cannot exceed 100 characters";
        }
        // Minimum validation
        else if (name.length() <= 3 || name.lastIndexOf('.') != name.length()-4) {
            // The last dot must sit exactly four characters from the end. For example, a.xml and
            // even .xml pass, while data.json and xml fail.
            errMsg = "File name must have the form x*.xxx";
        }

        if (errMsg != null) {
            // status is touched only on failure, so a valid name leaves any earlier status
            // unchanged.
            status.setError(IMPEXP_ERR_INVALID_FILE_NAME_FORMAT, errMsg);
        }

        return (errMsg == null);
    }

}
