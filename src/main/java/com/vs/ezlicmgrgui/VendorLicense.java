/*
 * Caches the license configuration, the license information parsed from its key, and vendor
 * details parsed from that license, all in static fields. Every getter calls load when config is
 * null, and load fills all three fields together. invalidate clears them so the next getter
 * reloads, and saveConfig writes the configuration and then invalidates the cache.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicgen.EzLicenseVendorInfo;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;
import com.vs.ezlicrun.PkCrypt;

import java.util.Date;

public class VendorLicense
{
	private static EzLicenseConfig config;
	private static EzLicenseFullInfo licenseInfo;
	private static EzLicenseVendorInfo vendorInfo;
	private final static String SECRET    = "Secret";

	public static void invalidate()
	{
		config = null;
		licenseInfo = null;
		vendorInfo = null;
	}

	public static EzLicenseConfig getConfig()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		return config;
	}

	public static void saveConfig()
		throws EzLicExceptionBase
	{
		// Saving does nothing when nothing has been loaded yet; after a save the cache is cleared
		// so the next call rereads the stored configuration.
		if (config != null)
		{
			config.saveConfig("ak/tYEH1aUu=");
			invalidate();
		}
	}

	public static EzLicenseFullInfo getLicenseInfo()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		return licenseInfo;
	}

	public static String getSupportContactInfo()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		return "Please call technical support at " + vendorInfo.getPhone() + " or email techsupport@" + vendorInfo.getDomain();
	}

	public static int getTrialExpCap()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		// The options string is parsed into a map, and its "trialexpcap" entry gives the cap; -1
		// is returned when the entry is missing or not an integer.
		String trialLimitStr = (String)EzLicenseCustomUtil.parseString(VendorLicense.getConfig().getOptions()).get("trialexpcap"); // upper limit of trial expiration
		int trialLimit = -1;
		if (trialLimitStr != null)
		{
			try
			{
				trialLimit = Integer.parseInt(trialLimitStr);
			}
			catch (Exception e)
			{
			}
		}
		return trialLimit;
	}

	public static String getAlertTitle()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		Date expDt = licenseInfo.getExpirationDate();
		Date today = null;
		// Only a set expiry date that is already past selects the expired title; a license with no
		// expiry date always gets the units title.
		return (expDt != null && (new Date()).after((expDt))) ? "Expired license" : "Out of license units";
	}

	public static String getAlertMsg()
		throws EzLicExceptionBase
	{
		if (config == null)
			load();
		Date expDt = licenseInfo.getExpirationDate();
		Date today = null;
		// Uses the same expiry test as getAlertTitle, so the title and message always describe the
		// same case.
		return (expDt != null && (new Date()).after((expDt))) ? "Your EasyLicenser license expired on "+expDt.toString()+".\nWould you like to obtain a production license now and continue uninterrupted?" :
										"Your last-purchased EasyLicenser license quota of "+config.getQuotaLast()+" license units has been consumed.\nWould you like to purchase additional license units now and continue uninterrupted?";
	}

	/**
	 * Loads the stored configuration, parses its license key with a public key derived from fixed
	 * strings, and reads vendor details from the license's custom cookie; a failure throws before
	 * later fields are set.
	 */
	private static void load()
		throws EzLicExceptionBase
	{
		config = EzLicenseConfig.loadConfig();
		String keyStr = config.getLicenseKey();

		String keyParmString	= "VtO7Q8WqR9Oj";
		licenseInfo = new EzLicenseFullInfo();
		String publicKey = PkCrypt.makePublicKey("EasyLicenser" + SECRET);
		licenseInfo.parseLicenseKey(keyStr, keyParmString, "EasyLicenser", publicKey);
		vendorInfo = new EzLicenseVendorInfo();
		vendorInfo.parseVendorCookie(licenseInfo.getCustomCookie());
	}
}
