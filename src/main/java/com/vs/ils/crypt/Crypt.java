package com.vs.ils.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, deterministic encoding of strings under a token and a key. The output is one line
 * of the URL-safe base64 alphabet (letters, digits, '-' and '_'). The same input always gives the
 * same output: the initialisation vector is a keyed digest of the plain text, which decode checks
 * again, so a changed or foreign string decodes to "".
 */
public class Crypt
{
	public static String encode(String token, String plain, String key)
	{
		return text(seal(material(token, key), plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decode(String token, String encoded, String key)
	{
		byte[] plain = open(material(token, key), bytes(encoded));
		return plain == null ? "" : new String(plain, StandardCharsets.UTF_8);
	}

	static byte[] material(String token, String key)
	{
		return sha256((token == null ? "" : token) + "\u0000" + (key == null ? "" : key));
	}

	/** AES-CTR under the first half of the material, IV = HMAC of the plain text. */
	static byte[] seal(byte[] material, byte[] plain)
	{
		try {
			byte[] iv = Arrays.copyOf(hmac(material, plain), 16);
			byte[] body = aes(Cipher.ENCRYPT_MODE, material, iv, plain);
			byte[] out = Arrays.copyOf(iv, 16 + body.length);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns null when the data was not sealed under this material. */
	static byte[] open(byte[] material, byte[] sealed)
	{
		if (sealed == null || sealed.length < 16)
			return null;
		try {
			byte[] iv = Arrays.copyOf(sealed, 16);
			byte[] plain = aes(Cipher.DECRYPT_MODE, material, iv,
				Arrays.copyOfRange(sealed, 16, sealed.length));
			if (!MessageDigest.isEqual(iv, Arrays.copyOf(hmac(material, plain), 16)))
				return null;
			return plain;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] aes(int mode, byte[] material, byte[] iv, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(mode, new SecretKeySpec(material, 0, 16, "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	public static byte[] hmac(byte[] key, byte[] data)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha256(String s)
	{
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String text(byte[] b)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** Returns null for text that is not URL-safe base64. */
	public static byte[] bytes(String s)
	{
		try {
			return Base64.getUrlDecoder().decode(s);
		} catch (Exception e) {
			return null;
		}
	}
}
