package com.vs.ezlicrun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Activate, check and deactivate a key with a key cookie. Activation keeps the key's state in a
 * hidden file ".ezlm" + the key's 16-hex-digit id in the given directory: the key, the user
 * application state, the system user@host, the activation and expiration times and the quota
 * consumed to date. The key cookie names that state and is bound to the product name and
 * application-password public key; checks add to the quota to date, and deactivation removes the
 * state, after which the cookie no longer checks.
 */
public class EzLicenseExtendedAPI extends EzLicenseInfo
{
	private int statusCode;
	private String keyCookie;
	private String userAppstate;
	private String userhost;
	private long actTs;
	private long expTs;

	public static EzLicenseExtendedAPI activateLicense(String key, String auxKey,
		EzLicCustomLicenseInterface h, Object ctx, String uh, String pn, String pk, String appState,
		String hdir, boolean b, boolean useAux) throws EzLicExceptionBase
	{
		// The auxiliary key is checked with no product or public key. A failure throws before any
		// state file is touched.
		if (useAux && auxKey != null)
			new EzLicenseInfo().checkLicenseKey(auxKey, null, null, 5, 0, 10L, 0, 0L, null, 0L, null, null);
		EzLicenseExtendedAPI e = new EzLicenseExtendedAPI();
		// The key is checked before the state file is read or written, so an invalid key creates
		// no file.
		e.statusCode = e.checkLicenseKey(key, h, ctx, 5, 0, 10L, 0, 0L, uh, 0L, pn, pk);
		// The id is the first 8 bytes of the key's SHA-256 digest. The same key therefore always
		// maps to the same file, and reactivation reuses it.
		long id = stateId(key);
		File f = stateFile(hdir, id);
		Properties p = f.exists() ? load(f) : new Properties();
		long now = System.currentTimeMillis();
		// Activation time and quota are set only on the first activation. Reactivating keeps both.
		if (p.getProperty("actTs") == null) {
			p.setProperty("actTs", String.valueOf(now));
			p.setProperty("quotaToDate", "0");
		}
		p.setProperty("key", key);
		p.setProperty("userhost", System.getProperty("user.name", "") + "@" + osHostName());
		// The value is 0 when the key lacks expiry mode bit 1 or has no expiration date.
		p.setProperty("expTs", String.valueOf((e.licenseModeBitmap & 1) != 0 && e.expirationDate != null
			? e.expirationDate.getTime() : 0));
		e.save(f, p, appState, id, pn, pk, now);
		return e;
	}

	public static EzLicenseExtendedAPI checkLicense(String cookie, EzLicCustomLicenseInterface h,
		Object ctx, int q, long fq, long eg, int en, long qn, String uh, long tm, String pn, String pk,
		String appState, String hdir, boolean b) throws EzLicExceptionBase
	{
		// The cookie must be for the same product and public key, or this fails with code 3. Only
		// its id is used, and the quota comes from the file.
		long id = openToken("C", cookie, "cookie", pn, pk, 3)[0];
		File f = stateFile(hdir, id);
		if (!f.exists())
			EzLicExceptionBase.throwLicenseException(12, "License is not activated in '" + hdir + "'");
		Properties p = load(f);
		long quota = Long.parseLong(p.getProperty("quotaToDate"));
		// a negative forced quota is an increment of the quota consumed to date
		quota = fq < 0 ? quota - fq : fq > 0 ? fq : quota;
		EzLicenseExtendedAPI e = new EzLicenseExtendedAPI();
		// The check runs on the stored key. If it throws, the file and its quota are left
		// unchanged.
		e.statusCode = e.checkLicenseKey(p.getProperty("key"), h, ctx, q, quota, eg, en, qn, uh, tm, pn, pk);
		p.setProperty("quotaToDate", String.valueOf(quota));
		e.save(f, p, appState, id, pn, pk, System.currentTimeMillis());
		return e;
	}

	public static void deactivateLicense(String cookie, String pn, String pk, String hdir, boolean b)
		throws EzLicExceptionBase
	{
		// Only the cookie is checked here, not the key it names.
		File f = stateFile(hdir, openToken("C", cookie, "cookie", pn, pk, 3)[0]);
		if (!f.exists())
			EzLicExceptionBase.throwLicenseException(12, "License is not activated in '" + hdir + "'");
		if (!f.delete())
			EzLicExceptionBase.throwLicenseException(9, "Cannot remove license state file " + f);
	}

	public int getStatusCode() { return statusCode; }
	public String getKeyCookie() { return keyCookie; }
	public String getLicKey() { return licenseKey; }
	public String getUserAppstate() { return userAppstate; }
	public String getUserhost() { return userhost; }
	public long getActTs() { return actTs; }
	public long getExpTs() { return expTs; }

	private void save(File f, Properties p, String appState, long id, String pn, String pk, long now)
		throws EzLicExceptionBase
	{
		if (appState != null)
			p.setProperty("appState", appState);
		p.setProperty("ts", String.valueOf(now));
		// The whole file is rewritten. A write failure throws code 9 before any field or cookie is
		// updated.
		try (OutputStream o = new FileOutputStream(f)) {
			p.store(o, null);
		} catch (Exception x) {
			EzLicExceptionBase.throwLicenseException(9, "Cannot write license state file " + f + ": " + x);
		}
		userAppstate = p.getProperty("appState");
		userhost = p.getProperty("userhost");
		actTs = Long.parseLong(p.getProperty("actTs"));
		expTs = Long.parseLong(p.getProperty("expTs"));
		// The cookie holds the id, the quota to date and the time. Earlier cookies of the same key
		// still open, since checkLicense uses only the id.
		keyCookie = sealToken("C", "cookie", pn, pk, id, Long.parseLong(p.getProperty("quotaToDate")), now);
	}

	private static Properties load(File f) throws EzLicExceptionBase
	{
		Properties p = new Properties();
		try (InputStream i = new FileInputStream(f)) {
			p.load(i);
		} catch (Exception x) {
			EzLicExceptionBase.throwLicenseException(9, "Cannot read license state file " + f + ": " + x);
		}
		// A file without a key or a quota is reported as a configuration error (code 11).
		if (p.getProperty("key") == null || p.getProperty("quotaToDate") == null)
			EzLicExceptionBase.throwLicenseException(11, "Corrupt license state file " + f);
		return p;
	}

	private static long stateId(String key)
	{
		try {
			return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
				.digest(key.getBytes(StandardCharsets.UTF_8))).getLong();
		} catch (Exception x) {
			// Every Java platform must provide SHA-256, so this is not a license failure.
			throw new IllegalStateException(x);
		}
	}

	private static File stateFile(String hdir, long id)
	{
		// A null directory means the current one. %016x zero-pads to 16 hex digits, so id 255
		// gives ".ezlm00000000000000ff", and a negative id prints in two's complement.
		return new File(hdir == null ? "." : hdir, String.format(".ezlm%016x", id));
	}
}
