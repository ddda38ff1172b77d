package com.vs.ezlicrun;

import com.vs.ils.crypt.Crypt;
import com.vs.ils.crypt.PkCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

/**
 * A license key and its check.
 *
 * A key is "EZ" followed by URL-safe base64 (one line; letters, digits, '-' and '_') of: the key
 * fields, the 32-byte Ed25519 public key of the application password the key was made with, and
 * the Ed25519 signature of both. A check verifies the signature with the key's public key and,
 * when an application-password public key is given, requires it to be that key; so a key made
 * with a password verifies with only PkCrypt.makePublicKey(password). Keys made without a
 * password are signed with the key pair of the empty password.
 *
 * Check arguments, in the order of checkLicenseKey after the handler and its context:
 * q quota grace (units past the quota still accepted, with warning 8), fq quota consumed to date
 * (0 = not known), eg expiration days grace (days past expiry still accepted, with warning 4),
 * en expiration days notify (warning 1 within that many days of expiry, 0 = never), qn quota
 * notify (warning 2 when fewer units than that remain, 0 = never), uh user / host name (null =
 * none given), tm trial mode bitmask (unused), pn product name and pk application-password
 * public key (null = not checked). The graces are capped at the larger of 5 and a quarter of the
 * key's lifespan in days or of its quota (warnings 0x20 and 0x10).
 */
public class EzLicenseInfo
{
	protected static final int KEY_VERSION = 25;
	static final String KEY_PREFIX = "EZ";
	static final long DAY = 86400000L;

	protected int keyVersion;
	protected String id;
	protected Date creationDate;
	protected String creatorUsername;
	protected String productName;
	protected String endCustomerCompanyName;
	protected int licenseModelCode;
	protected int licenseTypeCode;
	protected int licenseModeBitmap;
	protected long usageValue = -1;
	protected long quotaValue = -1;
	protected Date expirationDate;
	protected String options;
	protected String customKey;
	protected String customCookie;
	protected boolean enforce;
	protected String userHostNetName;
	protected String chainedKeyId;
	/** The application password sealed for the generator; the runtime cannot open it. */
	protected String sealedAppPwd;
	protected String appPwd;
	protected String licenseKey;

	public EzLicenseInfo()
	{
	}

	/**
	 * Checks a key and fills this object from it. Returns the warning bitmask: 1 expires within
	 * en days, 2 fewer than qn quota units left, 4 expired but within the grace, 8 quota exceeded
	 * but within the grace, 0x10 quota grace truncated, 0x20 expiration grace truncated. Throws
	 * for an invalid key. A handler, when given, is called with the key's custom key (its custom
	 * cookie when it has no custom key) and ctx.
	 */
	public int checkLicenseKey(String key, EzLicCustomLicenseInterface h, Object ctx, int q, long fq,
		long eg, int en, long qn, String uh, long tm, String pn, String pk) throws EzLicExceptionBase
	{
		decodeKeyFor(key, pn, pk);
		String bound = userHostNetName == null ? "" : userHostNetName.trim();
		if (bound.length() > 0 && (uh == null || !bound.equalsIgnoreCase(uh.trim())))
			EzLicExceptionBase.throwLicenseException(7,
				"License key is for user / host '" + bound + "', not '" + uh + "'");
		if (enforce && bound.length() > 0 && !osMatches(bound))
			EzLicExceptionBase.throwLicenseException(8,
				"License key user / host '" + bound + "' is not this system's user or host");
		int warnings = 0;
		long now = System.currentTimeMillis();
		if ((licenseModeBitmap & 1) != 0 && expirationDate != null) {
			long exp = expirationDate.getTime();
			long cap = Math.max(5, (exp - (creationDate == null ? exp : creationDate.getTime())) / DAY / 4);
			if (eg > cap) {
				eg = cap;
				warnings |= 0x20;
			}
			if (now > exp) {
				if (now > exp + Math.max(0, eg) * DAY)
					EzLicExceptionBase.throwLicenseException(5, "License key expired on " + expirationDate);
				warnings |= 4;
			} else if (en > 0 && exp - now <= en * DAY)
				warnings |= 1;
		}
		if ((licenseModeBitmap & 2) != 0 && quotaValue > 0) {
			long cap = Math.max(5, quotaValue / 4);
			long grace = q;
			if (grace > cap) {
				grace = cap;
				warnings |= 0x10;
			}
			long used = Math.max(0, fq);
			if (used > quotaValue) {
				if (used > quotaValue + Math.max(0, grace))
					EzLicExceptionBase.throwLicenseException(6,
						"License key quota of " + quotaValue + " exhausted (" + used + " used)");
				warnings |= 8;
			} else if (qn > 0 && quotaValue - used < qn)
				warnings |= 2;
		}
		if (h != null) {
			String data = customKey != null && customKey.length() > 0 ? customKey
				: customCookie == null ? "" : customCookie;
			int r = h.checkCustomKeyCode(data, ctx);
			if (r != 0)
				EzLicExceptionBase.throwLicenseException(10, "Custom key handler refused the key: " + r);
		}
		return warnings;
	}

	/**
	 * The check of checkLicenseKey with a key cookie seed: the seed must have been made for the
	 * same product name and public key. Without an exception handler it returns the next seed;
	 * with one, success is reported by throwing that handler with the next seed as its message
	 * and the warning bitmask as its code. Failures throw other exceptions.
	 */
	public String checkLicenseKeySecure(String key, String seed, EzLicExceptionBase eh,
		EzLicCustomLicenseInterface h, Object ctx, int q, long fq, long eg, int en, long qn,
		String uh, long tm, String pn, String pk, String x) throws EzLicExceptionBase
	{
		long count = 0;
		if (seed != null)
			count = openToken("S", seed, "seed", pn, pk, 2)[0] + 1;
		int warnings = checkLicenseKey(key, h, ctx, q, fq, eg, en, qn, uh, tm, pn, pk);
		String next = sealToken("S", "seed", pn, pk, count, System.currentTimeMillis(), 0);
		if (eh != null)
			throw eh.set(warnings, next);
		return next;
	}

	/** checkLicenseKey without user / host, handler or public key. */
	public int checkSingleUserLicenseKeyBasic(String key, int q, long fq, long eg, int en, long qn,
		String pn) throws EzLicExceptionBase
	{
		return checkLicenseKey(key, null, null, q, fq, eg, en, qn, null, 0, pn, null);
	}

	/** The first key cookie seed for checks of the given product name and public key. */
	public static String createKeyCookieSeed(String pn, String pk, String x, boolean b)
		throws EzLicExceptionBase
	{
		return sealToken("S", "seed", pn, pk, 0, System.currentTimeMillis(), 0);
	}

	/** Quota consumed to date, from a key cookie of EzLicenseExtendedAPI. */
	public static long getKeyCookieQuotaToDate(String cookie, String pn, String pk)
		throws EzLicExceptionBase
	{
		return openToken("C", cookie, "cookie", pn, pk, 3)[1];
	}

	/** Time of the cookie's last update, ms since the epoch. */
	public static long getKeyCookieTs(String cookie, String pn, String pk) throws EzLicExceptionBase
	{
		return openToken("C", cookie, "cookie", pn, pk, 3)[2];
	}

	// ---- getters

	public int getKeyVersion() { return keyVersion; }
	public String getChainedKeyId() { return chainedKeyId; }
	public int getLicenseModeBitmap() { return licenseModeBitmap; }
	public long getUsageValue() { return usageValue; }
	public long getQuotaValue() { return quotaValue; }
	public String getOptions() { return options; }
	public Date getExpirationDate() { return expirationDate; }
	public String getUserHostNetName() { return userHostNetName; }
	public boolean getEnforce() { return enforce; }
	public String getCustomCookie() { return customCookie; }
	public String getCustomKey() { return customKey; }
	public String getAppPwd() { return appPwd; }
	public int getLicenseModelCode() { return licenseModelCode; }
	public int getLicenseTypeCode() { return licenseTypeCode; }

	// ---- key format

	/** Signs this object's fields with the key pair of the password (null = none) into a key. */
	protected String encodeKey(String password)
	{
		try {
			KeyPair pair = PkCrypt.pair(password == null ? "" : password);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bo);
			o.writeByte(KEY_VERSION);
			str(o, id);
			o.writeLong(creationDate == null ? Long.MIN_VALUE : creationDate.getTime());
			str(o, creatorUsername);
			str(o, productName);
			str(o, endCustomerCompanyName);
			o.writeInt(licenseModelCode);
			o.writeInt(licenseTypeCode);
			o.writeInt(licenseModeBitmap);
			o.writeLong(usageValue);
			o.writeLong(quotaValue);
			o.writeLong(expirationDate == null ? Long.MIN_VALUE : expirationDate.getTime());
			str(o, options);
			str(o, customKey);
			str(o, customCookie);
			o.writeBoolean(enforce);
			str(o, userHostNetName);
			str(o, chainedKeyId);
			str(o, sealedAppPwd);
			o.write(PkCrypt.rawPublic(pair.getPublic()));
			byte[] signed = bo.toByteArray();
			o.write(PkCrypt.sign(pair.getPrivate(), signed));
			return KEY_PREFIX + Crypt.text(bo.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes the key, which must be for product pn and made with public key pk (null: any). */
	protected void decodeKeyFor(String key, String pn, String pk) throws EzLicExceptionBase
	{
		byte[] pub = decodeKey(key);
		if (pk != null && !pk.equals(Crypt.text(pub)))
			EzLicExceptionBase.throwLicenseException(3,
				"License key was not made with the given application password public key");
		if (pn != null && !pn.equals(productName))
			EzLicExceptionBase.throwLicenseException(2,
				"License key is for product '" + productName + "', not '" + pn + "'");
	}

	/** Verifies the key's signature, fills this object and returns the key's public key. */
	protected byte[] decodeKey(String key) throws EzLicExceptionBase
	{
		byte[] all = key != null && key.startsWith(KEY_PREFIX)
			? Crypt.bytes(key.substring(KEY_PREFIX.length())) : null;
		if (all == null || all.length < 97
			|| !PkCrypt.verify(Arrays.copyOfRange(all, all.length - 96, all.length - 64),
				Arrays.copyOf(all, all.length - 64), Arrays.copyOfRange(all, all.length - 64, all.length)))
			EzLicExceptionBase.throwLicenseException(1, "Invalid license key");
		try {
			DataInputStream i = new DataInputStream(new ByteArrayInputStream(all, 0, all.length - 96));
			keyVersion = i.readUnsignedByte();
			id = str(i);
			creationDate = date(i.readLong());
			creatorUsername = str(i);
			productName = str(i);
			endCustomerCompanyName = str(i);
			licenseModelCode = i.readInt();
			licenseTypeCode = i.readInt();
			licenseModeBitmap = i.readInt();
			usageValue = i.readLong();
			quotaValue = i.readLong();
			expirationDate = date(i.readLong());
			options = str(i);
			customKey = str(i);
			customCookie = str(i);
			enforce = i.readBoolean();
			userHostNetName = str(i);
			chainedKeyId = str(i);
			sealedAppPwd = str(i);
			appPwd = null;
			licenseKey = key;
		} catch (IOException e) {
			EzLicExceptionBase.throwLicenseException(1, "Invalid license key");
		}
		return Arrays.copyOfRange(all, all.length - 96, all.length - 64);
	}

	private static void str(DataOutputStream o, String s) throws IOException
	{
		o.writeBoolean(s != null);
		if (s != null)
			o.writeUTF(s);
	}

	private static String str(DataInputStream i) throws IOException
	{
		return i.readBoolean() ? i.readUTF() : null;
	}

	private static Date date(long t)
	{
		return t == Long.MIN_VALUE ? null : new Date(t);
	}

	private static boolean osMatches(String bound)
	{
		String user = System.getProperty("user.name", "");
		String host = osHostName();
		return bound.equalsIgnoreCase(user) || bound.equalsIgnoreCase(host)
			|| bound.equalsIgnoreCase(user + "@" + host);
	}

	static String osHostName()
	{
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	// ---- seeds and cookies: prefix + base64(three longs + MAC bound to product and public key)

	static String sealToken(String prefix, String kind, String pn, String pk, long a, long b, long c)
	{
		ByteBuffer buf = ByteBuffer.allocate(40);
		buf.putLong(a).putLong(b).putLong(c);
		buf.put(mac(kind, pn, pk, Arrays.copyOf(buf.array(), 24)));
		return prefix + Crypt.text(buf.array());
	}

	/** The three longs of a seed or cookie; throws the code when it is not one for pn / pk. */
	static long[] openToken(String prefix, String token, String kind, String pn, String pk, int code)
		throws EzLicExceptionBase
	{
		byte[] b = token != null && token.startsWith(prefix)
			? Crypt.bytes(token.substring(prefix.length())) : null;
		if (b == null || b.length != 40
			|| !MessageDigest.isEqual(mac(kind, pn, pk, Arrays.copyOf(b, 24)), Arrays.copyOfRange(b, 24, 40)))
			EzLicExceptionBase.throwLicenseException(code,
				"Invalid key " + kind + " for this product name and application password public key");
		ByteBuffer buf = ByteBuffer.wrap(b);
		return new long[] { buf.getLong(), buf.getLong(), buf.getLong() };
	}

	private static byte[] mac(String kind, String pn, String pk, byte[] data)
	{
		return Arrays.copyOf(Crypt.hmac(Crypt.sha256(kind + "\u0000" + pn + "\u0000" + pk), data), 16);
	}
}
