package tests;

import com.vs.ezlicgen.EzLicenseConfig;
import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicgen.EzLicenseVendorInfo;
import com.vs.ezlicgen.EzLicenseVendorLuPolicy;
import com.vs.ezlicmgrgui.EZLicenseManager;
import com.vs.ezlicmgrgui.VendorLicense;
import com.vs.ezlicmgrgui.actions.UninstAction;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * Puts a test behind the manager's vendor licence check without a vendor key: an installation
 * folder (user.dir and user.home point at it), an EzLicenseConfig made with its setters and saved
 * as that folder's ezconfig, and VendorLicense's cached fields set to it by reflection. The vendor
 * key itself stays absent, so anything that re-reads VendorLicense after invalidating it fails
 * until recache() is called.
 */
public final class BehindLicence {
    private static File home;
    private static EzLicenseConfig config;
    private static String oldDir;
    private static String oldHome;
    private static final Set<TableModel> followed = new HashSet<TableModel>();

    private BehindLicence() { }

    /**
     * Enters the (one per JVM) licensed installation folder: Professional edition, user "tester",
     * 1000 licence units, terms accepted and registered today, expiring in a year. Returns it.
     */
    public static synchronized File enter() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("ezlm").toFile().getCanonicalFile();
            for (String d : new String[] {"lib", "extlib", "images", "html", "errlog", "data", "export", "backup"})
                new File(home, d).mkdirs();
            new File(home, "ezlicmgr25.jar").createNewFile();
        }
        if (oldDir == null) {
            oldDir = System.getProperty("user.dir");
            oldHome = System.getProperty("user.home");
        }
        System.setProperty("user.dir", home.getPath());
        System.setProperty("user.home", home.getPath());
        if (config == null) {
            config = newConfig();
            recache();
            VendorLicense.saveConfig();
            UninstAction.createInstallation(null, home.getPath(), false);
        }
        recache();
        return home;
    }

    /** The configuration the tests run under (changes are seen after recache()). */
    public static EzLicenseConfig config() {
        return config;
    }

    /** Puts the test configuration back into VendorLicense's cache, e.g. after saveConfig(). */
    public static void recache() throws Exception {
        EzLicenseFullInfo info = new EzLicenseFullInfo();
        info.setExpirationDate(config.getExpireDate());
        EzLicenseVendorInfo vendor = new EzLicenseVendorInfo();
        vendor.parseVendorCookie("phone=" + config.getVendorPhone() + ";domain=" + config.getVendorDomain());
        set("config", config);
        set("licenseInfo", info);
        set("vendorInfo", vendor);
    }

    /**
     * Key generation invalidates VendorLicense after each key it makes: from now on, each row
     * added to this key table puts the test configuration back, with the licence units that
     * ezconfig was charged.
     */
    public static synchronized void recacheOnNewKeys(TableModel keys) {
        if (!followed.add(keys))
            return;
        keys.addTableModelListener(e -> {
            if (e.getType() != TableModelEvent.INSERT)
                return;
            try {
                EzLicenseConfig stored = EzLicenseConfig.loadConfig();
                config.setQuotaBalance(stored.getQuotaBalance());
                config.setQuotaToDate(stored.getQuotaToDate());
                recache();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** Gives user.dir and user.home back; the folder and the views already built stay. */
    public static synchronized void leave() {
        if (oldDir != null) {
            System.setProperty("user.dir", oldDir);
            System.setProperty("user.home", oldHome);
            oldDir = null;
        }
        VendorLicense.invalidate();
    }

    private static EzLicenseConfig newConfig() {
        long day = 86400000L;
        Date now = new Date();
        EzLicenseVendorLuPolicy policy = new EzLicenseVendorLuPolicy();
        policy.setDemoExpirationDays(30);
        policy.setDemoQuotaLimit(100);
        policy.setConcUserToLu(1);
        policy.setLuToCpu(1);
        policy.setCpuMhzToLu(1);
        policy.setLuToNamedUser(1);
        policy.setFloatUserToLu(2);
        EzLicenseConfig c = new EzLicenseConfig();
        c.setVsnId(1100);
        c.setEdition(2);
        c.setEval(false);
        c.setUserName("tester");
        c.setCompanyName("Test Vendor");
        c.setVendorDomain("example.com");
        c.setVendorPhone("555-0100");
        c.setOptions("");
        c.setInstallDir(home.getPath());
        c.setHostName(EZLicenseManager.getOsHostName());
        c.setInstallDate(now);
        c.setUpgradeDate(now);
        c.setLicenseAcceptDate(now);
        c.setRegisterDate(now);
        c.setLastUseDate(now);
        c.setExpireDate(new Date(now.getTime() + 365 * day));
        c.setQuotaLast(1000);
        c.setQuotaBalance(1000);
        c.setQuotaToDate(0);
        c.setVendorLuPolicy(policy);
        return c;
    }

    private static void set(String name, Object value) throws Exception {
        Field f = VendorLicense.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
