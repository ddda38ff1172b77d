package com.vs.ezlicgen;

import java.io.Serializable;

/** The vendor's licence-unit policy, part of the configuration. */
public class EzLicenseVendorLuPolicy implements Serializable
{
	/**
	 * This stays fixed so previously serialized policies still load; changing it makes those
	 * stored policies unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int pctRegistrationLuIncentive;
	private int demoExpirationDays;
	private int demoQuotaLimit;
	private int concUserToLu;
	private int luToCpu;
	private int cpuMhzToLu;
	private int luToNamedUser;
	private int floatUserToLu;

	/**
	 * Every field starts at zero until its setter runs. Nothing here checks the range or sign of
	 * any value.
	 */
	public EzLicenseVendorLuPolicy()
	{
	}

	public int getPctRegistrationLuIncentive() { return pctRegistrationLuIncentive; }
	public void setPctRegistrationLuIncentive(int v) { pctRegistrationLuIncentive = v; }
	public int getDemoExpirationDays() { return demoExpirationDays; }
	public void setDemoExpirationDays(int v) { demoExpirationDays = v; }
	public int getDemoQuotaLimit() { return demoQuotaLimit; }
	public void setDemoQuotaLimit(int v) { demoQuotaLimit = v; }
	public int getConcUserToLu() { return concUserToLu; }
	public void setConcUserToLu(int v) { concUserToLu = v; }
	public int getLuToCpu() { return luToCpu; }
	public void setLuToCpu(int v) { luToCpu = v; }
	public int getCpuMhzToLu() { return cpuMhzToLu; }
	public void setCpuMhzToLu(int v) { cpuMhzToLu = v; }
	public int getLuToNamedUser() { return luToNamedUser; }
	public void setLuToNamedUser(int v) { luToNamedUser = v; }
	public int getFloatUserToLu() { return floatUserToLu; }
	public void setFloatUserToLu(int v) { floatUserToLu = v; }
}
