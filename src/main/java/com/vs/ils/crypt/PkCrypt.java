package com.vs.ils.crypt;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Ed25519 key pairs derived from a password or name. The public key is the 32-byte raw key in
 * URL-safe base64 (43 characters); the private side never leaves this class except sealed under a
 * passcode (makeKeyPair). Signatures are deterministic.
 */
public class PkCrypt
{
	private static final String X509_PREFIX_HEX = "302a300506032b6570032100";

	public static String makePublicKey(String seed)
	{
		return Crypt.text(rawPublic(pair(seed).getPublic()));
	}

	/** Deterministic encryption that anyone holding the public key string can repeat. */
	public static String encryptWithPublicKey(String plain, String publicKey)
	{
		return Crypt.text(Crypt.seal(Crypt.sha256("pk\u0000" + publicKey),
			plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** [0] public key (as makePublicKey(seed)), [1] private key sealed under the passcode. */
	public static String[] makeKeyPair(String passcode, String seed)
	{
		return new String[] { makePublicKey(seed),
			Crypt.text(Crypt.seal(Crypt.material("pkpriv", passcode), secret(seed))) };
	}

	/**
	 * Signs plain with a private key from makeKeyPair: base64(plain) + "." + base64(signature),
	 * readable and checkable with the public key. Returns "" if the passcode does not open the key.
	 */
	public static String encryptWithPrivateKey(String passcode, String plain, String privateKey)
	{
		byte[] secret = Crypt.open(Crypt.material("pkpriv", passcode), Crypt.bytes(privateKey));
		if (secret == null)
			return "";
		byte[] data = plain.getBytes(StandardCharsets.UTF_8);
		return Crypt.text(data) + "." + Crypt.text(sign(generate(secret).getPrivate(), data));
	}

	/** The 32-byte secret from which the key pair of a password is generated. */
	private static byte[] secret(String seed)
	{
		return Crypt.sha256("ezlm-key-pair\u0000" + (seed == null ? "" : seed));
	}

	// ---- used by the key runtime (com.vs.ezlicrun.EzLicenseInfo)

	public static KeyPair pair(String seed)
	{
		return generate(secret(seed));
	}

	public static byte[] rawPublic(PublicKey k)
	{
		byte[] enc = k.getEncoded();
		return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
	}

	public static byte[] sign(PrivateKey k, byte[] data)
	{
		try {
			java.security.Signature s = java.security.Signature.getInstance("Ed25519");
			s.initSign(k);
			s.update(data);
			return s.sign();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** False for any malformed key or signature. */
	public static boolean verify(byte[] rawPublicKey, byte[] data, byte[] signature)
	{
		try {
			byte[] enc = new byte[44];
			for (int i = 0; i < 12; i++)
				enc[i] = (byte) Integer.parseInt(X509_PREFIX_HEX.substring(2 * i, 2 * i + 2), 16);
			if (rawPublicKey.length != 32)
				return false;
			System.arraycopy(rawPublicKey, 0, enc, 12, 32);
			PublicKey k = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(enc));
			java.security.Signature s = java.security.Signature.getInstance("Ed25519");
			s.initVerify(k);
			s.update(data);
			return s.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static KeyPair generate(final byte[] secret)
	{
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
			// The generator draws the private key from the random source, so a source that
			// returns the derived secret makes the pair a function of the seed.
			g.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
				public void nextBytes(byte[] b) {
					for (int i = 0; i < b.length; i++)
						b[i] = secret[i % secret.length];
				}
			});
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
