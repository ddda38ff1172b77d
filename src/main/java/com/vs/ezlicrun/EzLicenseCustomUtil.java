package com.vs.ezlicrun;

import java.util.Hashtable;

public class EzLicenseCustomUtil
{
	/**
	 * Parses "name=value;name=value" (split at the first '=' of each pair) into a table; never
	 * null. A pair without '=' maps its name to "".
	 */
	public static Hashtable parseString(String s)
	{
		Hashtable<String, String> t = new Hashtable<String, String>();
		if (s == null)
			return t;
		// For example, "a=1;b;=x" gives a -> "1" and b -> "", and the pair with an empty name is
		// dropped. Values are not trimmed, so "a= 1" gives " 1".
		for (String pair : s.split(";")) {
			int i = pair.indexOf('=');
			String name = (i < 0 ? pair : pair.substring(0, i)).trim();
			if (name.length() > 0)
				t.put(name, i < 0 ? "" : pair.substring(i + 1));
		}
		return t;
	}
}
