package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;
import com.vs.ezlicrun.EzLicenseInfo;

import java.util.Date;
import java.util.Hashtable;

/**
 * The generator's view of a license key: set the fields, then generateKey; or parse a key back
 * into its fields. Each generated key charges one licence unit of the vendor licence held in the
 * configuration (ezconfig) and is refused when that licence has expired or has no units left.
 * The application password a key was made with is kept in the key sealed for the generator, so
 * parseLicenseKey gives it back (getAppPwd) for clones and chained keys.
 */
public class EzLicenseFullInfo extends EzLicenseInfo
{
	/** The product and public key the vendor's own licence key is checked against. */
	static final String VENDOR_PRODUCT = "EasyLicenser";
	static final String VENDOR_PUBLIC_KEY = "YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk";
	/**
	 * generateKey seals with this pair and parseLicenseKey unseals with it. Changing either keeps
	 * parseLicenseKey from recovering the password of keys already made.
	 */
	private static final String PWD_TOKEN = "ezlicgen";
	private static final String PWD_KEY = "application-password";
	/**
	 * Milliseconds times 1000, raised by one per key made within the same millisecond. At
	 * 1,700,000,000,000 ms the id is 1,700,000,000,000,000, and a second key in that millisecond
	 * gets 1,700,000,000,000,001.
	 */
	private static long lastId;

	public EzLicenseFullInfo()
	{
	}

	// ---- the vendor's own licence

	/**
	 * Installs a vendor licence key: checks it for the vendor product and public key, then puts
	 * what it grants into ezconfig (created when missing).
	 */
	public static void rechargeEzlmKey(String key, String uh) throws EzLicExceptionBase
	{
		EzLicenseFullInfo v = new EzLicenseFullInfo();
		v.checkLicenseKey(key, null, null, 5, 0, 10L, 0, 0L, uh, 0L, VENDOR_PRODUCT, VENDOR_PUBLIC_KEY);
		// Uses read rather than loadConfig, so a null directory or host stays null when saved and
		// keeps meaning the current one.
		EzLicenseConfig c = EzLicenseConfig.checkFileExists() ? EzLicenseConfig.read() : new EzLicenseConfig();
		Hashtable opts = EzLicenseCustomUtil.parseString(v.getOptions());
		Hashtable cookie = EzLicenseCustomUtil.parseString(v.getCustomCookie());
		Date now = new Date();
		// The install date is set on the first recharge only; the upgrade date is set on every
		// recharge.
		if (c.getInstallDate() == null)
			c.setInstallDate(now);
		c.setUpgradeDate(now);
		c.setLicenseKey(key);
		c.setUserName(v.getUserHostNetName());
		c.setCompanyName(v.getEndCustomerCompanyName());
		c.setOptions(v.getOptions() == null ? "" : v.getOptions());
		// Any edition other than "2" counts as 1.
		c.setEdition("2".equals(opts.get("edition")) ? 2 : 1);
		c.setEval("true".equals(opts.get("eval")));
		c.setECommerce("true".equals(opts.get("ecommerce")));
		c.setExpireDate(v.getExpirationDate());
		c.setVendorDomain((String) cookie.get("domain"));
		c.setVendorPhone((String) cookie.get("phone"));
		// Units add to the balance, so unused ones carry over: a balance of 3 recharged with 100
		// becomes 103. A key without a positive quota leaves the balance unchanged.
		if (v.getQuotaValue() > 0) {
			c.setQuotaLast(v.getQuotaValue());
			c.setQuotaBalance(c.getQuotaBalance() + v.getQuotaValue());
		}
		c.saveConfig(null);
	}

	/** Whether the installed licence offers floating users (edition 2 with float users priced). */
	public static boolean getFloatingEnabled()
	{
		try {
			EzLicenseConfig c = EzLicenseConfig.loadConfig();
			// A missing or unreadable configuration counts as not enabled.
			return c.getEdition() == 2 && c.getVendorLuPolicy().getFloatUserToLu() > 1;
		} catch (EzLicExceptionBase e) {
			return false;
		}
	}

	/** Key version (major*10+minor) of the installed vendor licence key. */
	public static int getEzlmKeyVersion() throws EzLicExceptionBase
	{
		EzLicenseConfig c = EzLicenseConfig.loadConfig();
		if (c.getLicenseKey() == null)
			EzLicExceptionBase.throwLicenseException(11, "No licence key in the configuration");
		EzLicenseFullInfo v = new EzLicenseFullInfo();
		v.decodeKey(c.getLicenseKey());
		return v.getKeyVersion();
	}

	/** Removes the configuration when it belongs to the given user. */
	public static void deactivateEzlmInstallation(String user) throws EzLicExceptionBase
	{
		// A null user or a missing file removes nothing.
		if (EzLicenseConfig.checkFileExists() && user != null
			&& user.equals(EzLicenseConfig.read().getUserName()))
			EzLicenseConfig.removeConfig(null);
	}

	/** Charges one licence unit of the vendor licence, or refuses. */
	private static void chargeLicenseUnit() throws EzLicExceptionBase
	{
		EzLicenseConfig c = EzLicenseConfig.read();
		if (c.getExpireDate() != null && new Date().after(c.getExpireDate()))
			EzLicExceptionBase.throwLicenseException(5, "Your EasyLicenser license expired on " + c.getExpireDate());
		// A balance of 0 or below is refused; a balance of 1 drops to 0 and the key is made.
		if (c.getQuotaBalance() <= 0)
			EzLicExceptionBase.throwLicenseException(4, "No EasyLicenser license units left");
		c.setQuotaBalance(c.getQuotaBalance() - 1);
		c.setQuotaToDate(c.getQuotaToDate() + 1);
		c.saveConfig(null);
	}

	// ---- keys

	/**
	 * Makes the key from the fields set on this object, signed with the application password
	 * (null or blank: none). Sets a new id, the creator and the key.
	 */
	public void generateKey(String creator, String passcode, Object x, boolean b, String appPassword)
		throws EzLicExceptionBase
	{
		// The unit is charged and saved before anything else, so it is spent even when encoding
		// fails afterwards.
		chargeLicenseUnit();
		// A blank password is treated as none, so nothing is sealed and parseLicenseKey gives back
		// null.
		if (appPassword != null && appPassword.trim().length() == 0)
			appPassword = null;
		// Guards lastId across threads, so ids strictly increase within this JVM.
		synchronized (EzLicenseFullInfo.class) {
			lastId = Math.max(System.currentTimeMillis() * 1000, lastId + 1);
			id = String.valueOf(lastId);
		}
		// A creation date set beforehand is kept.
		if (creationDate == null)
			creationDate = new Date();
		creatorUsername = creator;
		keyVersion = KEY_VERSION;
		appPwd = appPassword;
		sealedAppPwd = appPassword == null ? null : Crypt.encode(PWD_TOKEN, appPassword, PWD_KEY);
		licenseKey = encodeKey(appPassword);
	}

	/**
	 * A replacement for prevKey: it keeps the previous key's customer, user / host, model, type,
	 * custom key and cookie and enforce flag, and its getChainedKeyId() is the previous key's id.
	 * usage (-1 = keep) is added to the previous limit when usageIsIncrement; a null expiration
	 * or a negative quota keeps the previous one; options replace the previous ones.
	 */
	public static EzLicenseFullInfo generateChainedKey(String prevKey, String creator, String pn,
		String appPassword, long usage, boolean usageIsIncrement, Date exp, boolean b2, long quota,
		String[] options) throws EzLicExceptionBase
	{
		EzLicenseFullInfo n = new EzLicenseFullInfo();
		n.parseLicenseKey(prevKey, null);
		// Taken before generateKey replaces n.id with the new id.
		n.chainedKeyId = n.id;
		if (pn != null)
			n.productName = pn;
		if (usage >= 0)
			n.usageValue = usageIsIncrement && n.usageValue > 0 ? n.usageValue + usage : usage;
		if (exp != null) {
			n.expirationDate = exp;
			// A new expiration sets bit 1 of the mode bitmap and a new quota sets bit 2. Kept
			// values keep the previous bits.
			n.licenseModeBitmap |= 1;
		}
		if (quota >= 0) {
			n.quotaValue = quota;
			n.licenseModeBitmap |= 2;
		}
		StringBuilder sb = new StringBuilder();
		// Null and empty entries are skipped: {"a=1", null, "", "b=2"} gives "a=1;b=2".
		for (int i = 0; options != null && i < options.length; i++)
			if (options[i] != null && options[i].length() > 0)
				sb.append(sb.length() > 0 ? ";" : "").append(options[i]);
		n.options = sb.toString();
		// Bit 4 follows whether any options remain. With none, it is cleared and options is ""
		// rather than null.
		n.licenseModeBitmap = sb.length() > 0 ? n.licenseModeBitmap | 4 : n.licenseModeBitmap & ~4;
		// Always a fresh date, since generateKey would otherwise keep the one parsed from the
		// previous key.
		n.creationDate = new Date();
		// Charges a licence unit for the chained key as well.
		n.generateKey(creator, null, null, false, appPassword);
		return n;
	}

	/** Reads every field of a key made by generateKey, including id, creator and app password. */
	public void parseLicenseKey(String key, String passcode) throws EzLicExceptionBase
	{
		decodeKey(key);
		// An empty unsealed password counts as none.
		String pwd = sealedAppPwd == null ? "" : Crypt.decode(PWD_TOKEN, sealedAppPwd, PWD_KEY);
		appPwd = pwd.length() == 0 ? null : pwd;
	}

	/** As parseLicenseKey(key, passcode), and the key must be for pn made with pk (null: any). */
	public void parseLicenseKey(String key, String passcode, String pn, String pk) throws EzLicExceptionBase
	{
		// Checks the product and public key first; parseLicenseKey then decodes the key again in
		// full.
		decodeKeyFor(key, pn, pk);
		parseLicenseKey(key, passcode);
	}

	public String getId() { return id; }
	public Date getCreationDate() { return creationDate; }
	public String getProductName() { return productName; }
	public String getEndCustomerCompanyName() { return endCustomerCompanyName; }
	public String getCreatorUsername() { return creatorUsername; }
	public String getLicenseKey() { return licenseKey; }

	public void setCreationDate(Date d) { creationDate = d; }
	public void setCreationTimestamp(long t) { creationDate = new Date(t); }
	public void setProductName(String s) { productName = s; }
	public void setEndCustomerCompanyName(String s) { endCustomerCompanyName = s; }
	public void setCreatorUsername(String s) { creatorUsername = s; }
	public void setLicenseKey(String s) { licenseKey = s; }
	public void setLicenseModelCode(int v) { licenseModelCode = v; }
	public void setLicenseTypeCode(int v) { licenseTypeCode = v; }
	public void setUsageValue(long v) { usageValue = v; }
	public void setQuotaValue(long v) { quotaValue = v; }
	public void setExpirationDate(Date d) { expirationDate = d; }
	public void setOptions(String s) { options = s; }
	public void setCustomKey(String s) { customKey = s; }
	public void setCustomCookie(String s) { customCookie = s; }
	public void setLicenseModeBitmap(int v) { licenseModeBitmap = v; }
	public void setEnforce(boolean b) { enforce = b; }
	public void setUserHostNetName(String s) { userHostNetName = s; }
}
