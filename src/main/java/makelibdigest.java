/*
 * Builds a digest-based signature for a named product's jar and can check a supplied signature
 * against it, writing every result to standard output. processArgs fills the static option fields
 * from the command line and exits with status 2 on any bad, repeated or missing option, so it must
 * run before the rest of main. main then takes the plain signature, the encrypted signature and
 * the encrypted password from indexes 0 to 2 of the Signature.makeLibDigest result. In check mode
 * it reads one line from standard input, and it exits with status 1 on a read error or any
 * mismatch.
 */
import com.vs.ils.crypt.PkCrypt;
import com.vs.ils.crypt.Signature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
    Utility for generating and verifying signatures of a product's jar.
    Output (unencrypted and encrypted signatures, and password)
    is to standard output.
*/

public class makelibdigest {
	static String jar;
	static String product;
	static String passwd;
	/**
	 * Set by either -q or -Q; drops the banner and the labels, so only the raw values are printed.
	 */
	static boolean quiet;
	static boolean check;
	/**
	 * True only for -C; in check mode it selects the encrypted comparison instead of the plain
	 * one.
	 */
	static boolean encrypted;
	/**
	 * True only for -Q; in quiet mode it hides the unencrypted signature, so quiet output is two
	 * lines instead of three.
	 */
	static boolean encryptedOnly;
	public static void main(String[] args) {
		processArgs(args);
		if (!quiet) {
			System.out.println(
				"Agilis Jar Signature Generator Release 2.0 - \n" +
				"Running on " + new SimpleDateFormat("dd-MMMMM-yyyy 'at' HH:mm:ss z").format(new Date()) + "\n");
			System.out.println("Arguments:");
			System.out.println("    Jar file name:  " + jar);
			System.out.println("    Product name:   " + product);
			System.out.println("    Password:       " + passwd);
			System.out.println("    Check:          " + check);
			if (check) {
				System.out.println("    Input signature encrypted:    " + encrypted);
			}
		}
		String[] signatureInfo = Signature.makeLibDigest(jar, passwd, product, !check);
		if (!quiet) {
			System.out.print("Signature:\n");
			System.out.println(signatureInfo[0]);
		} else {
			// The encrypted signature and password below print in every mode; only the plain
			// signature depends on -Q.
			if (!encryptedOnly) {
				System.out.println(signatureInfo[0]);
			}
		}
		if (!quiet) System.out.print("Public-key-encrypted Signature:\n");
		System.out.println(signatureInfo[1]);
		if (!quiet) System.out.print("Public-key-encrypted Password:\n");
		System.out.println(signatureInfo[2]);
		if (check) {
			InputStream in = System.in;
			String sig = null;
			try {
				// Only the first input line is used, and trim drops surrounding whitespace, such
				// as that left by a piped file.
				sig = new BufferedReader(new InputStreamReader(in)).readLine().trim();
			} catch (Exception e) {
				System.out.println("*** Got IO exception: " + e.getMessage() + " ***");
				System.exit(1);
			}
			
			if (!quiet) System.out.println("Input signature:\n" + sig);
			
			if (encrypted) {
				// The plain signature is encrypted again with a key built from the product name.
				// The two equality checks below can pass only if encryptWithPublicKey returns the
				// same text for the same input.
				String enc1 = PkCrypt.encryptWithPublicKey(signatureInfo[0], PkCrypt.makePublicKey(product));
				if (!enc1.equals(signatureInfo[1])) {
					System.out.println("*** Encrypted source signature doesn't match source encrypted signature - spoofed encryption library ***");
					System.exit(1);
				}
				if (!enc1.equals(sig)) {
					System.out.println("*** Encrypted source signature doesn't match input encrypted signature - spoofed product library ***");
					System.exit(1);
				}
			} else {
				if (!sig.equals(signatureInfo[0])) {
					System.out.println("*** Source signature doesn't match input signature - spoofed product library ***");
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Every path through here ends the process with exit status 2.
	 */
	static void printUsageAndExit(String err) {
		printUsageAndExit(err, null);
	}
	static void printUsageAndExit(String err, String s) {
		if (err != null)
			System.out.println("\n*** " + err + "." +
				(s == null ? "" : "  Argument: " + s) + "***");
		System.out.println("\nUsage: makelibdigest -j<jar file name> -p<password> -n<product name> [-q] [-Q] [-c] [-C]");
		System.out.println(" -j<jar file name>: base name of Jar file signature is to be generated");
		System.out.println(" -p<password>: cleartext password");
		System.out.println(" -n<product name>: name of product represented by jar file");
		System.out.println(" -q: quiet, and generate unencrypted and encrypted signatures");
		System.out.println(" -Q: quiet, and generate only encrypted signature");
		System.out.println(" -c: check provided signature");
		System.out.println(" -C: check provided encrypted signature");
		System.out.println(" If -c or -C is provided, the signature is supplied in the standard input stream.");
		System.out.println("Note: ensure the directory containing the jar (not just the jar itself)\nis reachable from your CLASSPATH.");
		System.out.println("\nExample:\nmakelibdigest -nOrionJavaClient -pmysecret -jilsclient10.jar -q");
		System.out.println("\nExample:\ncat sigfile | makelibdigest -nOrionJavaClient -ppkencryptedmysecret -jilsclient10.jar -q -c");
		System.exit(2);
	}
	static void processArgs(String[] args) {
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			// An option value is attached without a space, so -jfoo.jar sets jar to "foo.jar".
			if (arg.length() < 2 || arg.charAt(0) != '-')
				printUsageAndExit("Invalid argument specification", arg);
			switch (arg.charAt(1)) {
				case 'j':
					// Options that take a value reject an empty value and a second occurrence,
					// because the field is no longer null after the first one.
					if (arg.length() == 2 || jar != null)
						printUsageAndExit("Invalid or duplicate jar file specification");
					jar = arg.substring(2);
					break;
				case 'p':
					if (arg.length() == 2 || passwd != null)
						printUsageAndExit("Invalid or duplicate password specification");
					passwd = arg.substring(2);
					break;
				case 'n':
					if (arg.length() == 2 || product != null)
						printUsageAndExit("Invalid or duplicate product name specification");
					product = arg.substring(2);
					break;
				case 'q':
				case 'Q':
					// -q and -Q share one flag, so giving both counts as a duplicate. Extra text
					// such as -qx is rejected.
					if (arg.length() > 2 || quiet)
						printUsageAndExit("Invalid or duplicate verbosity specification");
					quiet = true;
					encryptedOnly = arg.charAt(1) == 'Q';
					break;
				case 'c':
				case 'C':
					if (arg.length() > 2 || check)
						printUsageAndExit("Invalid or duplicate check specification");
					check = true;
					encrypted = arg.charAt(1) == 'C';
					break;
				default:
					printUsageAndExit("Unrecognized argument: " + arg);
			}
		}
		// Required options are checked only after the loop, so they may appear in any order.
		if (jar == null)
			printUsageAndExit("Jar file name must be specified");
		if (product == null)
			printUsageAndExit("Product name must be specified");
		if (passwd == null)
			printUsageAndExit("Password must be specified");
	}
}
