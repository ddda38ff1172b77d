package com.vs.ezlicgen;

import com.vs.ezlicrun.PkCrypt;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Date;

/**
 * Makes license keys for tests and tries, behind a vendor configuration made with
 * EzLicenseConfig's setters in a scratch directory (never a vendor key).
 *
 * As a program: KeyFiles FILE PRODUCT APP-PASSWORD USER-HOST KIND... writes one key per KIND to
 * FILE in the format of its extension (txt, xml, csv, tab, ini, key) and prints the product's
 * application-password public key. KIND: user, timed:DAYS, metered:QUOTA, cpu:N (CPU-count key,
 * custom cookie N). APP-PASSWORD "-" means none.
 */
public class KeyFiles
{
	public static final long DAY = 86400000L;

	/** Saves an ezconfig with the given units and expiry in dir and points user.dir at it. */
	public static void vendorConfig(File dir, long units, Date expire) throws Exception
	{
		// KeyRulesTest reads the config back with loadConfig after this, and restores user.dir
		// after each test.
		System.setProperty("user.dir", dir.getAbsolutePath());
		EzLicenseConfig c = new EzLicenseConfig();
		c.setUserName("vendor");
		// Each generated key costs one unit, so units limits how many keys can be made. A zero
		// balance makes generation throw EzLicExceptionExceededLimits.
		c.setQuotaLast(units);
		c.setQuotaBalance(units);
		c.setExpireDate(expire);
		c.saveConfig(null);
	}

	/** A generated key of the given kind (see the class comment). */
	public static EzLicenseFullInfo key(String product, String appPwd, String userHost, String kind)
		throws Exception
	{
		EzLicenseFullInfo f = new EzLicenseFullInfo();
		// "user" needs no number. timed, metered and cpu need one after the colon, or k[1] throws.
		String[] k = kind.split(":");
		f.setProductName(product);
		f.setEndCustomerCompanyName("Customer Inc");
		f.setUserHostNetName(userHost);
		// cpu keys get model and type code 2; every other kind gets 1.
		f.setLicenseModelCode(k[0].equals("cpu") ? 2 : 1);
		f.setLicenseTypeCode(k[0].equals("cpu") ? 2 : 1);
		f.setOptions("");
		if (k[0].equals("timed")) {
			f.setLicenseModeBitmap(1);
			// A negative DAYS gives a key that has already expired, e.g. timed:-3 expired 3 days
			// ago.
			f.setExpirationDate(new Date(System.currentTimeMillis() + Long.parseLong(k[1]) * DAY));
		} else if (k[0].equals("metered")) {
			f.setLicenseModeBitmap(2);
			f.setQuotaValue(Long.parseLong(k[1]));
		} else if (k[0].equals("cpu")) {
			f.setLicenseModeBitmap(0x10);
			f.setUsageValue(Long.parseLong(k[1]));
			f.setCustomCookie(k[1]);
		}
		f.generateKey("vendor", "ckHlf0fjai==", null, false, appPwd);
		return f;
	}

	/** Writes keys as the manager publishes them, in the format of the file's extension. */
	public static void write(File file, String... keys) throws Exception
	{
		// With no dot the whole name is taken as the extension, and each key is written as a bare
		// line.
		String name = file.getName(), ext = name.substring(name.lastIndexOf('.') + 1);
		try (PrintWriter w = new PrintWriter(file)) {
			if (ext.equals("txt"))
				w.print("License Key List:\n-----------------\n");
			if (ext.equals("xml"))
				w.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<key-list>\n");
			for (int i = 0; i < keys.length; i++) {
				// Key ids are 1-based, in argument order.
				String id = String.valueOf(i + 1);
				if (ext.equals("txt"))
					w.print("\nKey Id: " + id + "\n-----------------------------------\n\tLicense key:\n" + keys[i] + "\n");
				else if (ext.equals("xml"))
					w.print("<key id=\"" + id + "\">\n" + keys[i] + "\n</key>\n");
				else if (ext.equals("csv") || ext.equals("tab"))
					w.print(String.join(ext.equals("csv") ? "," : "\t", id, "2026-01-01", keys[i]) + "\n");
				else if (ext.equals("ini"))
					w.print("licenseKey=" + keys[i] + "\n");
				else
					w.print(keys[i] + "\n");
			}
			if (ext.equals("xml"))
				w.print("</key-list>\n");
		}
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 5) {
			System.err.println("Usage: KeyFiles FILE PRODUCT APP-PASSWORD|- USER-HOST KIND...");
			System.exit(1);
		}
		File out = new File(args[0]).getAbsoluteFile();
		String pwd = args[2].equals("-") ? null : args[2];
		// The scratch config has 100 units and no expiry, so up to 100 KINDs can be generated.
		vendorConfig(Files.createTempDirectory("ezlm").toFile(), 100, null);
		// KINDs start at args[4], so there are args.length - 4 keys.
		String[] keys = new String[args.length - 4];
		for (int i = 4; i < args.length; i++)
			keys[i - 4] = key(args[1], pwd, args[3], args[i]).getLicenseKey();
		write(out, keys);
		System.out.println(pwd == null ? "(no application password)" : PkCrypt.makePublicKey(pwd));
	}
}
