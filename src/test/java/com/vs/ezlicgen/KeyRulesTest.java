package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionExceededLimits;
import com.vs.ezlicrun.EzLicExceptionExpired;
import com.vs.ezlicrun.EzLicenseExtendedAPI;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the key checks, the generator and the extended API enforce. */
public class KeyRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final String userDir = System.getProperty("user.dir");
    /**
     * Matches the application password "secret1" that keys in these tests are generated with.
     */
    private final String pub = PkCrypt.makePublicKey("secret1");

    @Before
    public void vendorLicence() throws Exception {
        KeyFiles.vendorConfig(tmp.getRoot(), 100, null);
    }

    @After
    public void restore() {
        System.setProperty("user.dir", userDir);
    }

    private int check(String key, long quotaUsed, String uh, String pn, String pk) throws EzLicExceptionBase {
        // Every argument except the key, quota used, user/host, product and public key is fixed
        // for all checks.
        return new EzLicenseInfo().checkLicenseKey(key, null, null, 5, quotaUsed, 10, 30, 5, uh, 0, pn, pk);
    }

    @Test
    public void generateParseRoundTripKeepsEveryField() throws Exception {
        EzLicenseFullInfo f = new EzLicenseFullInfo();
        Date created = new Date(1790000000000L), exp = new Date(System.currentTimeMillis() + 400 * KeyFiles.DAY);
        f.setCreationDate(created);
        f.setProductName("Prod1");
        f.setEndCustomerCompanyName("Customer Inc");
        f.setLicenseModelCode(2);
        f.setLicenseTypeCode(3);
        f.setLicenseModeBitmap(0x1f);
        f.setUsageValue(8);
        f.setQuotaValue(500);
        f.setExpirationDate(exp);
        f.setOptions("a=1;b=x=y");
        f.setCustomKey("service=svc");
        f.setCustomCookie("license-server=none");
        f.setEnforce(false);
        f.setUserHostNetName("alice");
        f.generateKey("vendor", "ckHlf0fjai==", null, false, "secret1");
        String key = f.getLicenseKey();
        // A key contains only letters, digits, '_' and '-'.
        assertEquals(key, key.replaceAll("[^A-Za-z0-9_-]", ""));

        EzLicenseFullInfo p = new EzLicenseFullInfo();
        p.parseLicenseKey(key, "VtO7Q8WqR9Oj", "Prod1", pub);
        assertEquals(f.getId(), p.getId());
        assertEquals("vendor|Customer Inc|Prod1|secret1|" + created + "|" + exp,
            p.getCreatorUsername() + "|" + p.getEndCustomerCompanyName() + "|" + p.getProductName() + "|"
                + p.getAppPwd() + "|" + p.getCreationDate() + "|" + p.getExpirationDate());
        EzLicenseInfo c = new EzLicenseInfo();
        c.checkLicenseKey(key, null, null, 5, 0, 10, 0, 0, "alice", 0, "Prod1", pub);
        for (EzLicenseInfo i : new EzLicenseInfo[] { p, c })
            assertEquals("25 2 3 31 8 500 a=1;b=x=y service=svc license-server=none false alice null " + exp,
                i.getKeyVersion() + " " + i.getLicenseModelCode() + " " + i.getLicenseTypeCode() + " "
                    + i.getLicenseModeBitmap() + " " + i.getUsageValue() + " " + i.getQuotaValue() + " "
                    + i.getOptions() + " " + i.getCustomKey() + " " + i.getCustomCookie() + " " + i.getEnforce()
                    + " " + i.getUserHostNetName() + " " + i.getChainedKeyId() + " " + i.getExpirationDate());

        EzLicenseFullInfo chained = EzLicenseFullInfo.generateChainedKey(key, "vendor", "Prod1", p.getAppPwd(),
            2, true, null, true, -1, new String[] { "" });
        chained.checkLicenseKey(chained.getLicenseKey(), null, null, 5, 0, 10, 0, 0, "alice", 0, "Prod1", pub);
        // The chained key carries the original id, the usage value 10 passed in, and the original
        // quota and custom key.
        assertEquals(f.getId() + " 10 500 service=svc", chained.getChainedKeyId() + " " + chained.getUsageValue()
            + " " + chained.getQuotaValue() + " " + chained.getCustomKey());
        // 27 is 31 with the bit of value 4 cleared.
        assertEquals(27, chained.getLicenseModeBitmap());
    }

    @Test
    public void expiryWithGraceAndNotify() throws Exception {
        // Masking with 5 compares only bits 1 and 4. 20 days left gives 1, 3 days past gives 4,
        // and 30 days past throws code 5.
        assertEquals(1, check(KeyFiles.key("Prod1", null, "", "timed:20").getLicenseKey(), 0, null, null, null) & 5);
        assertEquals(4, check(KeyFiles.key("Prod1", null, "", "timed:-3").getLicenseKey(), 0, null, null, null) & 5);
        assertCode(5, KeyFiles.key("Prod1", null, "", "timed:-30").getLicenseKey(), 0, null, null, null);
    }

    @Test
    public void quotaWithGraceAndNotify() throws Exception {
        String key = KeyFiles.key("Prod1", null, "", "metered:100").getLicenseKey();
        // For a quota of 100: 90 used gives 0, 96 gives 2, 105 gives 8, and 106 throws code 6.
        assertEquals(0, check(key, 90, null, null, null));
        assertEquals(2, check(key, 96, null, null, null));
        assertEquals(8, check(key, 105, null, null, null));
        assertCode(6, key, 106, null, null, null);
    }

    @Test
    public void userHostProductAndPublicKeyMustMatch() throws Exception {
        String key = KeyFiles.key("Prod1", "secret1", "alice", "user").getLicenseKey();
        assertEquals(0, check(key, 0, "alice", "Prod1", pub));
        assertCode(7, key, 0, "bob", "Prod1", pub);
        assertCode(7, key, 0, null, "Prod1", pub);
        assertCode(2, key, 0, "alice", "Prod2", pub);
        assertCode(3, key, 0, "alice", "Prod1", PkCrypt.makePublicKey("secret2"));
        // One character is changed to 'A' or 'B', whichever differs from it, so the key always
        // changes and must fail with code 1. The key must be longer than 61 characters.
        assertCode(1, key.substring(0, 60) + (key.charAt(60) == 'A' ? 'B' : 'A') + key.substring(61), 0, "alice", null, null);
    }

    @Test
    public void generationChargesVendorUnitsAndStopsAtExpiryOrNoUnits() throws Exception {
        // One key drops the balance from 100 to 99.
        KeyFiles.key("Prod1", null, "", "user");
        assertEquals(99, EzLicenseConfig.loadConfig().getQuotaBalance());
        KeyFiles.vendorConfig(tmp.getRoot(), 0, null);
        try {
            KeyFiles.key("Prod1", null, "", "user");
            fail();
        } catch (EzLicExceptionExceededLimits e) {
        }
        // An expiry of yesterday blocks generation, and the balance asserted below stays 10, so a
        // refused generation charges nothing.
        KeyFiles.vendorConfig(tmp.getRoot(), 10, new Date(System.currentTimeMillis() - KeyFiles.DAY));
        try {
            KeyFiles.key("Prod1", null, "", "user");
            fail();
        } catch (EzLicExceptionExpired e) {
        }
        assertEquals(10, EzLicenseConfig.loadConfig().getQuotaBalance());
    }

    @Test
    public void extendedApiQuotaWrongProductAndDeactivatedCookie() throws Exception {
        String dir = tmp.getRoot().getPath();
        String key = KeyFiles.key("Prod1", "secret1", "alice", "metered:3").getLicenseKey();
        String cookie = EzLicenseExtendedAPI.activateLicense(key, null, null, null, "alice", "Prod1", pub, "s",
            dir, false, false).getKeyCookie();
        // After this call the cookie records 3 units to date, the whole metered:3 quota, so the
        // next check on the activation cookie fails with code 6.
        EzLicenseExtendedAPI e = EzLicenseExtendedAPI.checkLicense(cookie, null, null, 0, -3, 10, 0, 0, "alice",
            0, "Prod1", pub, "s2", dir, false);
        assertEquals(3, EzLicenseInfo.getKeyCookieQuotaToDate(e.getKeyCookie(), "Prod1", pub));
        assertEquals("s2", e.getUserAppstate());
        assertExtCode(6, cookie, "Prod1", pub, dir);
        // Through the extended API a wrong product gives code 3, not the 2 that checkLicenseKey
        // gives.
        assertExtCode(3, cookie, "Prod2", pub, dir);
        assertExtCode(3, cookie, "Prod1", PkCrypt.makePublicKey("secret2"), dir);
        try {
            EzLicenseExtendedAPI.activateLicense(key, null, null, null, "alice", "Prod1",
                PkCrypt.makePublicKey("secret2"), "s", dir, false, false);
            fail();
        } catch (EzLicExceptionBase x) {
            assertEquals(3, x.getMessageCode());
        }
        EzLicenseExtendedAPI.deactivateLicense(cookie, "Prod1", pub, dir, true);
        // After deactivation the same cookie fails with code 12.
        assertExtCode(12, cookie, "Prod1", pub, dir);
    }

    private void assertExtCode(int code, String cookie, String pn, String pk, String dir) {
        try {
            EzLicenseExtendedAPI.checkLicense(cookie, null, null, 0, -1, 10, 0, 0, "alice", 0, pn, pk, null, dir, false);
            fail();
        } catch (EzLicExceptionBase e) {
            assertEquals(e.getMessage(), code, e.getMessageCode());
        }
    }

    private void assertCode(int code, String key, long used, String uh, String pn, String pk) {
        try {
            check(key, used, uh, pn, pk);
            fail();
        } catch (EzLicExceptionBase e) {
            assertEquals(e.getMessage(), code, e.getMessageCode());
        }
    }
}
