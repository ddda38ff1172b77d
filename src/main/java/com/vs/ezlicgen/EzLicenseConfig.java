package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicExceptionBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;

/**
 * The installation's configuration: the vendor licence key and what it grants (edition, units,
 * dates, vendor contact, licence-unit policy) and the installation's state. Kept in the file
 * "ezconfig" of the working directory (user.dir) as plain Java serialization of this object.
 * A null install directory or host name stands for the current one and is read back as such.
 */
public class EzLicenseConfig implements Serializable
{
	/**
	 * Changing this id makes existing ezconfig files fail to load, reported as corrupt.
	 */
	private static final long serialVersionUID = 1L;
	private static final String FILE_NAME = "ezconfig";

	private int vsnId;
	private String installDir;
	private String hostName;
	private int licenseMode;
	private String options = "";
	private int edition;
	private boolean eval;
	private boolean eCommerce;
	private String userName = "";
	private String companyName;
	private String vendorDomain;
	private String vendorPhone;
	private Date installDate;
	private Date upgradeDate;
	private Date expireDate;
	private Date registerDate;
	private Date lastUseDate;
	private Date licenseAcceptDate;
	private boolean noRegReminder;
	private long quotaToDate;
	private long quotaLast;
	private long quotaBalance;
	private String licenseKey;
	/**
	 * Deserialization skips field initializers, so a stream that lacks a field reads it as null.
	 * loadConfig fills these in.
	 */
	private EzLicenseVendorLuPolicy vendorLuPolicy = new EzLicenseVendorLuPolicy();

	public EzLicenseConfig()
	{
	}

	static File getFile()
	{
		// Resolved against user.dir at each call, so a process started in another directory uses
		// another file.
		return new File(System.getProperty("user.dir") + System.getProperty("file.separator") + FILE_NAME);
	}

	public static boolean checkFileExists()
	{
		return getFile().exists();
	}

	/**
	 * Reads ezconfig. Throws EzLicExceptionOS when it is missing or unreadable and
	 * EzLicExceptionConfig when its content is not a configuration.
	 */
	public static EzLicenseConfig loadConfig() throws EzLicExceptionBase
	{
		EzLicenseConfig c = read();
		// The filled-in directory and host exist only in memory until saveConfig is called on the
		// result.
		if (c.installDir == null)
			c.installDir = System.getProperty("user.dir");
		if (c.hostName == null)
			c.hostName = localHostName();
		if (c.userName == null)
			c.userName = "";
		if (c.options == null)
			c.options = "";
		if (c.vendorLuPolicy == null)
			c.vendorLuPolicy = new EzLicenseVendorLuPolicy();
		return c;
	}

	/** ezconfig as stored, a null directory or host name left null. */
	static EzLicenseConfig read() throws EzLicExceptionBase
	{
		File f = getFile();
		// Code 8 means missing or unreadable; code 11 means unreadable as a configuration.
		if (!f.exists())
			EzLicExceptionBase.throwLicenseException(8, "Configuration file " + f + " not found");
		Object o = null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			o = in.readObject();
		} catch (ObjectStreamException | ClassNotFoundException e) {
			EzLicExceptionBase.throwLicenseException(11, "Corrupt configuration file " + f + ": " + e);
		} catch (Exception e) {
			EzLicExceptionBase.throwLicenseException(8, "Cannot read configuration file " + f + ": " + e);
		}
		// A readable stream that holds another type is also treated as corrupt.
		if (!(o instanceof EzLicenseConfig))
			EzLicExceptionBase.throwLicenseException(11, "Corrupt configuration file " + f);
		return (EzLicenseConfig) o;
	}

	/** Writes this configuration to ezconfig. */
	public void saveConfig(String pass) throws EzLicExceptionBase
	{
		File f = getFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(this);
		} catch (Exception e) {
			EzLicExceptionBase.throwLicenseException(8, "Cannot write configuration file " + f + ": " + e);
		}
	}

	/** Deletes ezconfig. */
	public static void removeConfig(String pass) throws EzLicExceptionBase
	{
		File f = getFile();
		// A missing file is not an error.
		if (f.exists() && !f.delete())
			EzLicExceptionBase.throwLicenseException(8, "Cannot remove configuration file " + f);
	}

	private static String localHostName()
	{
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Used when the local host name cannot be resolved.
			return "localhost";
		}
	}

	public int getVsnId() { return vsnId; }
	public void setVsnId(int v) { vsnId = v; }
	public String getInstallDir() { return installDir; }
	public void setInstallDir(String v) { installDir = v; }
	public String getHostName() { return hostName; }
	public void setHostName(String v) { hostName = v; }
	public int getLicenseMode() { return licenseMode; }
	public void setLicenseMode(int v) { licenseMode = v; }
	public String getOptions() { return options; }
	public void setOptions(String v) { options = v; }
	public int getEdition() { return edition; }
	public void setEdition(int v) { edition = v; }
	public boolean getEval() { return eval; }
	public void setEval(boolean v) { eval = v; }
	public boolean getECommerce() { return eCommerce; }
	public void setECommerce(boolean v) { eCommerce = v; }
	public String getUserName() { return userName; }
	public void setUserName(String v) { userName = v; }
	public String getCompanyName() { return companyName; }
	public void setCompanyName(String v) { companyName = v; }
	public String getVendorDomain() { return vendorDomain; }
	public void setVendorDomain(String v) { vendorDomain = v; }
	public String getVendorPhone() { return vendorPhone; }
	public void setVendorPhone(String v) { vendorPhone = v; }
	public Date getInstallDate() { return installDate; }
	public void setInstallDate(Date v) { installDate = v; }
	public Date getUpgradeDate() { return upgradeDate; }
	public void setUpgradeDate(Date v) { upgradeDate = v; }
	public Date getExpireDate() { return expireDate; }
	public void setExpireDate(Date v) { expireDate = v; }
	public Date getRegisterDate() { return registerDate; }
	public void setRegisterDate(Date v) { registerDate = v; }
	public Date getLastUseDate() { return lastUseDate; }
	public void setLastUseDate(Date v) { lastUseDate = v; }
	public Date getLicenseAcceptDate() { return licenseAcceptDate; }
	public void setLicenseAcceptDate(Date v) { licenseAcceptDate = v; }
	public boolean getNoRegReminder() { return noRegReminder; }
	public void setNoRegReminder(boolean v) { noRegReminder = v; }
	public long getQuotaToDate() { return quotaToDate; }
	public void setQuotaToDate(long v) { quotaToDate = v; }
	public long getQuotaLast() { return quotaLast; }
	public void setQuotaLast(long v) { quotaLast = v; }
	public long getQuotaBalance() { return quotaBalance; }
	public void setQuotaBalance(long v) { quotaBalance = v; }
	public String getLicenseKey() { return licenseKey; }
	public void setLicenseKey(String v) { licenseKey = v; }
	public EzLicenseVendorLuPolicy getVendorLuPolicy() { return vendorLuPolicy; }
	public void setVendorLuPolicy(EzLicenseVendorLuPolicy v) { vendorLuPolicy = v; }
}
