package com.vs.ezlicrun;

/**
 * A custom key handler: the key check calls it with the key's custom data and the caller's
 * context object. Return 0 for success; throw (EzLicExceptionBase.throwLicenseException) to fail.
 */
public interface EzLicCustomLicenseInterface
{
	/**
	 * A non-zero return makes checkLicenseKey fail with code 10.
	 */
	int checkCustomKeyCode(String keyCode, Object ctx) throws EzLicExceptionBase;
}
