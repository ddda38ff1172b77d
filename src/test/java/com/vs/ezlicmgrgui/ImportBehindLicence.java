package com.vs.ezlicmgrgui;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import com.vs.ezlicgen.EzLicenseConfig;

/**
 * Starts CmdImportExport behind the vendor licence check, in a child process run from an
 * installation folder: args[0] is the configured user name, the rest go to CmdImportExport. It
 * saves a configuration made with the setters as the folder's ezconfig and puts it into
 * VendorLicense's cache by reflection; no vendor key is involved.
 */
public class ImportBehindLicence {

	public static void main(String[] args) throws Exception {
		EzLicenseConfig c = new EzLicenseConfig();
		c.setUserName(args[0]);
		c.setCompanyName("Test Vendor");
		c.setEdition(2);
		// ProgramRunner starts this process in the installation folder, so the working directory
		// is used as the install directory.
		c.setInstallDir(System.getProperty("user.dir"));
		c.setInstallDate(new Date());
		c.setExpireDate(new Date(System.currentTimeMillis() + 365L * 86400000L));
		c.setQuotaBalance(1000);
		c.saveConfig(null);
		// Sets the private static field "config" by name. Renaming it in VendorLicense breaks this
		// at run time, not at compile time.
		Field f = VendorLicense.class.getDeclaredField("config");
		f.setAccessible(true);
		f.set(null, EzLicenseConfig.loadConfig());
		// args[0] is the configured user name and is not passed on.
		CmdImportExport.main(Arrays.copyOfRange(args, 1, args.length));
	}
}
