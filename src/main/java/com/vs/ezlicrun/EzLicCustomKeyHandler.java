package com.vs.ezlicrun;

import java.util.Date;

/**
 * The library's own custom key handler. It remembers the custom key of the last key it was
 * called for, so that getCustomKeyValue on any instance reads its name=value pairs. A
 * java.util.Date context is a cut-off: after it the check fails as expired.
 */
public class EzLicCustomKeyHandler implements EzLicCustomLicenseInterface
{
	private static String lastCustomKey;

	public EzLicCustomKeyHandler()
	{
	}

	public int checkCustomKeyCode(String keyCode, Object ctx) throws EzLicExceptionBase
	{
		// Recorded before the date check, so the values of a key that fails as expired can still
		// be read. The field is static, so the most recent call on any instance wins.
		lastCustomKey = keyCode;
		if (ctx instanceof Date && new Date().after((Date) ctx))
			EzLicExceptionBase.throwLicenseException(5, "Evaluation period ended on " + ctx);
		return 0;
	}

	public String getCustomKeyValue(String name)
	{
		// Null when the name is absent or no key has been checked yet.
		return (String) EzLicenseCustomUtil.parseString(lastCustomKey).get(name);
	}
}
