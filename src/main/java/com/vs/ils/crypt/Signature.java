package com.vs.ils.crypt;

import java.io.File;
import java.nio.file.Files;

/**
 * Signature ("digest") of a product's jar: an HMAC of the jar's bytes keyed by the
 * public-key-encrypted password, so the signature can be checked later with only the encrypted
 * password and the product name.
 */
public class Signature
{
	/**
	 * Returns { signature, signature encrypted with the product's public key, encrypted password }.
	 * When passwordIsCleartext is false, password is already the encrypted password (line 2 of a
	 * signature file). Errors come back in [0] as text starting with "Error".
	 */
	public static String[] makeLibDigest(String jar, String password, String productName,
		boolean passwordIsCleartext)
	{
		String publicKey = PkCrypt.makePublicKey(productName);
		String encPassword = passwordIsCleartext ? PkCrypt.encryptWithPublicKey(password, publicKey)
			: password;
		File f = findJar(jar);
		if (f == null)
			return new String[] { "Error: jar file '" + jar + "' not found", "", encPassword };
		byte[] data;
		try {
			data = Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return new String[] { "Error reading jar file '" + f + "': " + e, "", encPassword };
		}
		String digest = Crypt.text(Crypt.hmac(Crypt.sha256("lib\u0000" + encPassword), data));
		return new String[] { digest, PkCrypt.encryptWithPublicKey(digest, publicKey), encPassword };
	}

	/** The path as given, else the same name in a directory of the class path. */
	private static File findJar(String jar)
	{
		File f = new File(jar);
		if (f.isFile())
			return f;
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			File e = new File(entry);
			File c = e.isDirectory() ? new File(e, jar) : new File(e.getParentFile(), jar);
			if (c.isFile())
				return c;
		}
		return null;
	}
}
