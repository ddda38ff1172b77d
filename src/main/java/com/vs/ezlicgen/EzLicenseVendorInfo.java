package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;

import java.util.Hashtable;

/** Vendor contact details carried in the vendor key's custom cookie: "phone=...;domain=...". */
public class EzLicenseVendorInfo
{
	private String phone;
	private String domain;

	public EzLicenseVendorInfo()
	{
	}

	/**
	 * A key missing from the cookie leaves its field null, replacing any value set by an earlier
	 * call.
	 */
	public void parseVendorCookie(String cookie) throws EzLicExceptionBase
	{
		Hashtable t = EzLicenseCustomUtil.parseString(cookie);
		phone = (String) t.get("phone");
		domain = (String) t.get("domain");
	}

	public String getPhone() { return phone; }
	public String getDomain() { return domain; }
}
