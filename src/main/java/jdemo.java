import com.vs.ezlicrun.EzLicenseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/*
 * Java API demo - loop through all the keys in a file
 * and print the contents
 */

public class jdemo

{
	/**
	 * Exit status is 0 after all keys or on an empty file, 1 for usage, an unknown extension or
	 * too many lines, and 2 for a missing or unreadable file, a bad header or an over-long key.
	 */
	public static void
	main (String[] args)
	{
		String keyFile = null;
		String userhost = null;
		String productname = null;
		String appPubKey = null;
		
		// Product name and public key come as a pair, so 2 or at least 4 arguments are accepted;
		// exactly 3 is rejected.
		if (args.length < 2 ||
			args.length == 3)
		{
			System.out.println("*** Usage: JDemo key-text-file-name user-host-name [product-name application-password-public-key] ***");
			System.exit(1);
		}
		keyFile = args[0];
		userhost = args[1];
		if (args.length > 2)
		{
			productname = args[2];
			// Arguments after the fourth are ignored.
			appPubKey = args[3];
		}
		System.out.println("\nHello EasyLicenser World.\n");
		System.out.println("Arguments:");
		System.out.println("  License key file: " + keyFile);
		System.out.println("  User / Host name: " + userhost);
		System.out.println("  Product name:     " + (productname == null ? "<not specified>" : productname));
		System.out.println("  App Passwd Public Key:     " + (appPubKey == null ? "<not specified>" : appPubKey));
		
		// the literal "null" means no user / host name is passed on
		if (userhost.equals("null")) userhost = null;
		
		// determine what type of file we have
		int fType = getFileType (keyFile);
		
		// read in the entire file.  If the file is bigger than 1000 lines, do not continue
		Object[] obData = readFile (keyFile, 1000);
		// readFile exits by itself on a missing file, an IO error or too many lines, so this
		// branch is only a guard.
		if (obData == null)
		{
			System.out.println("*** Cannot process license key file due to errors.  Aborting. ***");
			System.exit(1);
		}
		int nLine = 0;
		// obData[1] is the number of lines read, and obData[0] holds those lines followed by a
		// null end marker.
		int nLineCount = ((Integer) obData[1]).intValue();
		// An empty file exits here with status 0, before getKey would check any header.
		if (nLineCount == 0)
		{
			System.out.println("License key file is empty.  Nothing to do.  Exiting.");
			System.exit(0);
		}
		String[] strLines = (String[]) obData[0];

		// check every key in the file
		System.out.println("\n========================================================\nChecking all license key in file...");
		// Numbering counts every extracted record, including keys whose check fails, so numbers
		// follow file order.
		int nKeyNumber = 0;
		String keyCode = null;
		Object[] obKey = null;
		// getKey returns the key and the index of the next line to read; null stops the loop at a
		// footer, end of file or bad record.
		while (nLine < nLineCount &&
			   (obKey = getKey (strLines, nLineCount, nLine, fType)) != null)
		{
			nKeyNumber++;
			keyCode = (String) obKey[0];
			// getKey always returns an index past the record it read, so each pass consumes at
			// least one line and the loop ends.
			nLine = ((Integer) obKey[1]).intValue();
			
			// now, process each and every key
			// Display the contents of the key
			System.out.println("License key #" + nKeyNumber + ":\n----------------");
			System.out.println("[" + keyCode + "]\n");
				
			// Validate it - looks good
			EzLicenseInfo licInfo = new EzLicenseInfo();
			int nWarnings = 0;

			try {
				// An invalid key throws, while a nonzero return is a warning bitmask decoded by
				// checkWarnings.
				nWarnings = licInfo.checkLicenseKey (keyCode, null, null, 
					7,
					0,			// KK_IN_nForcedQuota
					10,			// KK_IN_nExpirationDaysGrace
					365,		// KK_IN_nExpirationDaysNotify
					100,		// KK_IN_nQuotaNotify
					userhost,	// KK_IN_strUserHostName
					0,			// KK_IN_lTrialModeBitmask
					productname,				// EN_IN_strProductName
					appPubKey
					);
				System.out.println("License key validation successful" +
					(nWarnings == 0 ? "" : " with warnings") + ".\n");
				
				// Parameters are shown only for keys that passed the check.
				displayLicenseParams (licInfo);

				// check warnings
				checkWarnings (nWarnings);

				
			} catch (Exception e)
			{
				// A failed key is reported and the loop moves on, so one bad key does not hide the
				// rest.
				System.out.println("*** License key check failed.  Error:\n    " + e.getMessage());
			}
		}
		System.out.println("========================================================\n");
		System.out.println("All keys checked.\n");
		System.exit(0);
	}
	
	
	// file types, determined from the file name extension
    static final int EZLM_FILE_TYPE_UNKNOWN =  0;
    static final int EZLM_FILE_TYPE_TXT     =  1;
    static final int EZLM_FILE_TYPE_XML     =  2;
    static final int EZLM_FILE_TYPE_CSV     =  3;
    static final int EZLM_FILE_TYPE_TAB     =  4;
    static final int EZLM_FILE_TYPE_INI     =  5;
    static final int EZLM_FILE_TYPE_KEY	    =  6;
	/**
	 * getKey compares this with the trimmed key before spaces and tabs are stripped, so inner
	 * whitespace counts toward the limit.
	 */
	static final int KEY_MAXLENGTH			= 4096;  // max key length in characters
	
	/**
	 * Zero prints nothing, and bits not listed below are ignored.
	 */
	static void
	checkWarnings (int nWarnings)
	{
		// Each bit is tested separately, so several warnings can print for one key.
		if (nWarnings != 0)
		{
			System.out.println("    Warnings:");
			if ((nWarnings & 1) != 0)
				System.out.println("        Time Limited Key Is About To Expire");
			if ((nWarnings & 2) != 0)
				System.out.println("        Quota Limited Key Is About To Expire");
			if ((nWarnings & 4) != 0)
				System.out.println("        Time Limited Key Has Expired");
			if ((nWarnings & 8) != 0)
				System.out.println("        Quota Limited Key Has Expired");
			// Bit 0x20 is tested before 0x10, so the day-grace message prints above the
			// quota-grace one.
			if ((nWarnings & 0x20) != 0)
				System.out.println("        Expiration Days Grace In API Call Too Large - Truncated To 5 / 25% Of Lifespan");
			if ((nWarnings & 0x10) != 0)
				System.out.println("        Quota Grace In API Call Too Large - Truncated To 5 / 25% Of Original Quota");
			System.out.println("");
		}
	}
	
	
	/**
	 * Only set values are printed: usage and quota of zero or less, and null or empty strings, are
	 * skipped.
	 */
	static void
	displayLicenseParams (EzLicenseInfo licInfo)
	{
		// If we need to see the info, drop it below to see
		// all about the key
		System.out.println("    License Key Information:");
		// The version is stored as major*10+minor, so 23 prints as 2.3; zero or less means a
		// legacy key.
		System.out.println("        Key Version: " +
			(licInfo.getKeyVersion() <= 0 ? "Legacy (1.1 or earlier)" :
				(licInfo.getKeyVersion() / 10) + "." + (licInfo.getKeyVersion() % 10)));
		if (licInfo.getChainedKeyId() != null)
			System.out.println("Replacement For Key With Id: " + licInfo.getChainedKeyId());
		showLicenseModel (licInfo);
		int modeBitmap = licInfo.getLicenseModeBitmap();
		System.out.println("        License Mode Bitmap: " + modeBitmap);
		// Bits are tested in the order 1, 4, 2, 8, 0x10, so OPTIONS prints before METERED.
		if ((modeBitmap & 1) != 0)
			System.out.println("            TIME LIMITED");
		if ((modeBitmap & 4) != 0)
			System.out.println("            OPTIONS");
		if ((modeBitmap & 2) != 0)
			System.out.println("            METERED");
		if ((modeBitmap & 8) != 0)
			System.out.println("            CUSTOM KEY");
		if ((modeBitmap & 0x10) != 0)
			System.out.println("            CUSTOM COOKIE");
		long usageValue = licInfo.getUsageValue();
		if (usageValue > 0)
			System.out.println("        Usage Limit Value: " + usageValue);
		long quotaValue = licInfo.getQuotaValue();
		if (quotaValue > 0)
			System.out.println("        Quota Value: " + quotaValue);
		String options = licInfo.getOptions();
		if (options != null &&
			!options.equals(""))
			System.out.println("        Options: [" + options + "]");
		Date dtExpirationDate = licInfo.getExpirationDate();
		if (dtExpirationDate != null)
		{
			// Formatted in the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z");
			System.out.println("        Expiration Date: " + sdf.format (dtExpirationDate));
		}
		// This line always prints, and a null name shows as the text null.
		System.out.println("        User / host name: " + licInfo.getUserHostNetName());
		if (licInfo.getEnforce())
			System.out.println("        Operating system check enforced.");
		String cookie = licInfo.getCustomCookie();
		if (cookie != null &&
			!cookie.equals(""))
			System.out.println("        Custom Cookie: [" + cookie + "]");
		String customKey = licInfo.getCustomKey();
		if (customKey != null &&
			!customKey.equals(""))
			System.out.println("        Custom Key: [" + customKey + "]");
		if (licInfo.getAppPwd() != null &&
			!licInfo.getAppPwd().equals(""))
			System.out.println("        Application Password: [" + licInfo.getAppPwd() + "]");
	}
	
	/**
	 * Type codes mean different things per model: type 1 is Named User under model 1 but
	 * Concurrent User under model 2.
	 */
	static void
	showLicenseModel (EzLicenseInfo licInfo)
	{
		int nModel = licInfo.getLicenseModelCode();
		int nType = licInfo.getLicenseTypeCode();
		// Any model other than 1 is labelled Server here, even though the switch below reports it
		// as unknown.
		System.out.println("        License Model: " + (nModel == 1 ? "User" : "Server"));
		// No newline here, so the label each branch prints ends the same line.
		System.out.print("        License Type: ");
		switch (nModel)
		{
		case 1:
			switch (nType)
			{
			case 1:
				System.out.println("Named User");
				break;
				
			case 2:
				System.out.println("Node Locked");
				break;
			
			case 3:
				System.out.println("Floating User");
				break;
				
			default:
				System.out.println("*** Unknown license type " + nType + " ***");
				break;
			}
			break;
		
		case 2:
			switch (nType)
			{
			case 1:
				System.out.println("Concurrent User");
				break;
				
			case 2:
				System.out.println("CPU Count");
				break;
				
			case 3:
				System.out.println("CPU MHZ");
				break;
				
			// Model 2 has its own Named User code, 4, apart from type 1 of model 1.
			case 4:
				System.out.println("Named User");
				break;
				
			default:
				System.out.println("*** Unknown license type " + nType + " ***");
				break;
			}
			break;
			
		default:
			System.out.println("*** Unknown license model " + nModel + " ***");
			break;
		}
		
	}
	
	/**
	 * Reads up to nMaxLines trimmed lines and returns {String[] lines, Integer count}; it exits
	 * the process instead of returning on errors.
	 */
	static Object[]
	readFile (String name, int nMaxLines)
	{
		Object[] obData = new Object[2];
		String[] strLines = new String[nMaxLines + 1]; // room for the end marker
		obData[0] = strLines;
		obData[1] = null;
		int nCount = 0;
		File inputFile = new File (name);
		// A directory passes this test and fails when opened, which ends in the IO error exit with
		// status 2.
		if (!inputFile.exists())
		{
			System.out.println("*** License key file '"  + name + "' not found ***");
			System.exit(2);
		}
		BufferedReader br = null;
		try {
			// No charset is given, so the platform default decodes the file.
			br = new BufferedReader(
				new InputStreamReader(new FileInputStream (inputFile)));
			String strLine = null;
			// readLine runs before the count test, so with a limit of 1000 a 1000-line file is
			// accepted, while a 1001st line is read and causes the rejection below.
			while ((strLine = br.readLine()) != null &&
					nCount < nMaxLines)
			{
				// Lines are trimmed here, so the startsWith checks in getKey ignore leading
				// indentation.
				strLines[nCount++] = strLine.trim();
			}
			// A non-null line means the loop stopped at the limit while more input was still
			// waiting.
			if (strLine != null) // then, we exited because too many lines
			{
				System.out.println("*** Invalid key: too many lines.  Limit is " + nMaxLines + ". ***");
				System.exit(1);
			}
			// This null marks the end of the data for getKey's EOF test.
			strLines[nCount] = null;
			
		} catch (Exception e)
		{
			System.out.println("*** IO Error reading license key file ***");
			System.out.println("Exception: " + e.getClass().getName() + ", Message: " +  e.getMessage());
			System.exit(2);
		} finally {
			try { br.close(); } catch (Exception e) {}
		}
		obData[1] = new Integer (nCount);
		return obData;
	}
	
	/**
	 * Extracts one key starting at nLine and returns {stripped key, next line index}, or null when
	 * the list ends. It validates the header only when nLine is 0.
	 */
	static Object[]
	getKey (
		String[] strLines, 
		int nCount, 
		int nLine, 
		int fType)
	{
		// Determine how to extract a key from each type of file
		Object[] obData = new Object[2]; // return the key text, line number
		obData[0] = null;
		obData[1] = null;
		int nStart = -1;
		String keyCode = null;
		// An index at or past nCount means all lines are used up.
		if (nLine >= nCount)
			return null;
		
		// Look for the starting string or XML header
		if (nLine == 0)
		{
			// Headers are checked only on the first call, when nLine is still 0.
			switch (fType)
			{
			case EZLM_FILE_TYPE_TXT:
				// The text file format is
				//    "License Key List:"
				//    "-----------------"
				//    *
				if (!strLines[nLine++].startsWith("License Key List:") ||
					!strLines[nLine++].startsWith("----------------"))
				{
					System.out.println("*** Not a valid EasyLicenser text export file ***");
					// Because of the post-increments and the short-circuit, nLine is now the
					// 1-based number of the failing line, for example 1 when the first line fails,
					// and nLine-1 is its index.
					System.out.println("Bad line #: " + nLine + ", contents: " + strLines[nLine-1]);
					System.exit(2);
				}
				// After the two checked lines, three more header lines are skipped, so the record
				// search starts at index 5.
				nLine += 3; // skip the rest of the header
				break;
				
			case EZLM_FILE_TYPE_XML:
				// XML has <?xml ...> and <key-list>
				if (!strLines[nLine++].startsWith("<?xml") ||
					!strLines[nLine++].startsWith("<key-list>"))
				{
					System.out.println("*** Not a valid EasyLicenser XML export file ***");
					System.out.println("Bad line #: " + nLine + ", contents: " + strLines[nLine-1]);
					System.exit(2);
				}
				// XML records start right after the two header lines, at index 2.
				break;
			default:
				break; // nothing special at the top of csv, tab, ini files
			}
		} else // see if it's an end or EOF
		{
			// Only XML has a closing tag; the other types end at the null marker below.
			switch (fType)
			{
			// The closing </key-list> ends the list before any record parsing.
			case EZLM_FILE_TYPE_XML:
				// XML from EasyLicenser ends with </key-list>
				if (strLines[nLine] != null &&
					strLines[nLine].startsWith("</key-list>"))
					return null;
				break;
			default:
				break;
			}
			
			// see if EOF
			if (strLines[nLine] == null)
				return null;
		}
		
		// keep going and get a record from the file
		switch (fType)
		{
		case EZLM_FILE_TYPE_TXT:
			// The key is on the line after "License key:"
			while (nLine < nCount && !strLines[nLine].startsWith("License key:")) nLine++;
			// The pre-increment moves from the "License key:" label to the key line itself;
			// running out of lines ends the list.
			if (++nLine >= nCount)
			{
				System.out.println("*** Premature termination of text file ***");
				return null;
			}
			keyCode = strLines[nLine].trim();
			// Skips the key line and the line that follows it, so the next search starts after
			// them.
			nLine += 2; // skip the key line and the one after it
			break;
			
		case EZLM_FILE_TYPE_XML:
    		// look for <key id="nnn"> and if not found, then return null
			if (!strLines[nLine].startsWith("<key id="))
			{
				System.out.println("*** Invalid XML record - treating as EOF ***");
				// Line numbers in messages are 1-based, hence nLine + 1.
				System.out.println("Bad line #: " + (nLine + 1) + ", contents: " + strLines[nLine]);
				return null;
			}
			// The key text sits on the line after the opening tag, so that line must exist.
			if (++nLine >= nCount)
			{
				System.out.println("*** Premature termination of XML file ***");
				return null;
			}
			// we have a <key id="nnn"> line, so skip it and go to the next one, which has to be there
			keyCode = strLines[nLine].trim();
			nLine++; // next is the </key> line
			// Two lines are consumed per record: the key and its closing </key>.
			nLine++; // next is the next <key id..> line or the final </key-list>, but we'll catch
			         // that later
			break;
			
		case EZLM_FILE_TYPE_CSV:
		case EZLM_FILE_TYPE_TAB:
			// The csv or tab file format is
			//    "id-number,mm/dd/yyyy,mm/dd/yyyy,string" or
			//    "id-number	mm/dd/yyyy	mm/dd/yyyy	string"
			String strLine = strLines[nLine];
			
			// The key is everything after the last comma or tab
			nStart = strLine.lastIndexOf (fType == EZLM_FILE_TYPE_CSV ? "," : "\t");
			// A result of 0 or -1 means there is either nothing before the separator or no
			// separator at all, so the line has no id field.
			if (nStart <= 0)
			{
				System.out.println("*** Invalid " + (fType == EZLM_FILE_TYPE_CSV ? "csv" : "tab") +
					" file format - treating as EOF ***");
				System.out.println("Bad line #: " + (nLine + 1) + ", contents: " + strLines[nLine]);
				return null;
			}
			// For the line "7,a,b,KEY", the key is "KEY".
			keyCode = strLine.substring (nStart + 1).trim();
			// CSV and tab files hold one record per line.
			nLine++;
			break;
			
		case EZLM_FILE_TYPE_INI:   // of the form keyname=value at the moment
			int nPos = -1;
			// An "=" at index 0 means there is no key name, and a missing "=" gives -1; both end
			// the list.
			if ((nPos = strLines[nLine].indexOf("=")) <= 0)
			{
				System.out.println("*** Invalid property file format - treating as EOF ***");
				return null;
			}
			
			// indexOf finds the first "=", so "k=a=b" gives the key "a=b".
			keyCode = strLines[nLine].substring (nPos + 1).trim();
			nLine++; // move on to next line
			break;
			
		case EZLM_FILE_TYPE_KEY:
			// Every line is a record here, so a blank line yields an empty key that is still
			// passed to the check.
			keyCode = strLines[nLine].trim();
			nLine++;
			break;
			
		default:
			System.out.println("*** Unknown file type.  Exiting ***");
			// File type UNKNOWN from getFileType ends here with status 1, at the first record
			// read.
			System.exit(1);
		}
		
		// Common checks on the whole keyCode string
		if (keyCode.length() > KEY_MAXLENGTH)
		{
			System.out.println("*** Key length exceeds limit of " + KEY_MAXLENGTH + " characters ***");
			System.exit(2);
		}
		// Spaces, tabs and newlines inside the key are removed before it is checked.
		obData[0] = strip (keyCode);
		obData[1] = new Integer (nLine);
		return obData;
	}
	
	/**
	 * Maps a lowercase extension to a file type. A name like "a.js", with fewer than three
	 * characters after the dot, gives UNKNOWN, which getKey refuses. Other unrecognised extensions,
	 * including "TXT", end the process.
	 */
	static int
	getFileType (String name)
	{
		// find the last "." and use that to determine the file type.
		// There have to be at least three characters after the dot to
		// make it worthwhile as a name.
		int dotPosition = name.lastIndexOf ('.');
		// The dot is searched in the whole path: for "d.old/keys" the dot is at 1, which passes,
		// and the extension "old/keys" then exits below. A leading dot, as in ".txt", gives
		// UNKNOWN.
		if (dotPosition <= 0 ||
			dotPosition > name.length()-4)
			return EZLM_FILE_TYPE_UNKNOWN;
		
		String ext = name.substring (dotPosition+1);
		if (ext.equals("txt")) return EZLM_FILE_TYPE_TXT;
		if (ext.equals("xml")) return EZLM_FILE_TYPE_XML;
		if (ext.equals("csv")) return EZLM_FILE_TYPE_CSV;
		if (ext.equals("tab")) return EZLM_FILE_TYPE_TAB;
		if (ext.equals("ini")) return EZLM_FILE_TYPE_INI;
		if (ext.equals("key")) return EZLM_FILE_TYPE_KEY;
		System.out.println("*** Unknown file type: '" + ext + "'.  Exiting ***");
		System.exit(1);
		// Never reached after the exit, but the method still needs a return value.
		return -1;
	}
	

	/**
	 * For "  AB CD\t" the result is "ABCD"; on an exception the message is printed and the text
	 * gathered so far is returned.
	 */
	static String
	strip (String original)
	{
		// get a string, return a string with no spaces,
		// tabs or newlines
		String newString = "";
		try {
			// Only space, newline and tab are treated as delimiters; carriage returns and other
			// whitespace are kept.
			StringTokenizer st = new StringTokenizer (original, " \n\t");
			while (st.hasMoreTokens())
			{
				newString += st.nextToken();
			}
		} catch (Exception e)
		{
			System.out.println("*** Got exception: " + e.getMessage());
		}
		return newString;
	}
}
