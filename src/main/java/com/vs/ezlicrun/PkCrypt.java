package com.vs.ezlicrun;

public class PkCrypt
{
	/** The application-password public key that checks keys made with that password. */
	public static String makePublicKey(String password)
	{
		// The same password always gives the same 43-character key.
		return com.vs.ils.crypt.PkCrypt.makePublicKey(password);
	}
}
