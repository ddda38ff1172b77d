package com.vs.ezlicrun;

/**
 * Reversible, deterministic encoding of a string under a token and a key, as one line of
 * URL-safe base64. decode gives "" for a string that was not encoded under the same token and key.
 */
public class Crypt
{
	public static String encode(String token, String plain, String key)
	{
		// Decoding needs the same token and key that were used here.
		return com.vs.ils.crypt.Crypt.encode(token, plain, key);
	}

	public static String decode(String token, String encoded, String key)
	{
		return com.vs.ils.crypt.Crypt.decode(token, encoded, key);
	}
}
