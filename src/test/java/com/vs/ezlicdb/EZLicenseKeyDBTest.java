package com.vs.ezlicdb;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vs.ezdbmgr.EZDBDuplicateKeyException;
import com.vs.ezdbmgr.EZDBMissingKeyException;

public class EZLicenseKeyDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One day in milliseconds (86,400,000). The long type makes daysAgo * DAY a long
	 * multiplication, so large day counts cannot overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private EZLicenseKeyDB db;

	static EZLicenseKey key(String id, String customer, String product, int daysAgo) {
		EZLicenseKey k = new EZLicenseKey();
		k.setId(id);
		k.setCustomer(customer);
		k.setProduct(product);
		k.setCreator("vendor");
		k.setCreationDate(new Date(System.currentTimeMillis() - daysAgo * DAY));
		// Model 2 with type 4 is read back unchanged in findReturnsEveryFieldOrNull; type 4 is
		// paired only with model 2 in the round-trip table below.
		k.setLicenseModel(2);
		k.setLicenseType(4);
		k.setLicenseKey("KEYTEXT-" + id);
		return k;
	}

	@Before
	public void setUp() throws Exception {
		// Each test starts from an empty table under a fresh temporary folder, holding k1 (10 days
		// old, expires in 5 days, quota 50, published), k2 (5 days old, quota 500, unpublished)
		// and k3 (1 day old, optional fields unset).
		db = new EZLicenseKeyDB(new File(tmp.getRoot(), "ezlicdb").getPath(), false);
		EZLicenseKey k = key("k1", "Acme", "Editor", 10);
		k.setExpirationDate(new Date(System.currentTimeMillis() + 5 * DAY));
		k.setQuota(50);
		k.setOptions("edition=pro");
		k.setPublished(true);
		db.insertRow(k, false);
		k = key("k2", "Acme Corp", "Editor", 5);
		k.setQuota(500);
		k.setPublished(false);
		db.insertRow(k, false);
		db.insertRow(key("k3", "Globex", "Viewer", 1), false);
	}

	@Test
	public void findReturnsEveryFieldOrNull() throws Exception {
		// A second instance over the same path must see the rows inserted through the first, so
		// rows reach the file, not only memory.
		EZLicenseKey k = new EZLicenseKeyDB(new File(tmp.getRoot(), "ezlicdb").getPath(), false).findRow("k1");
		assertEquals("Acme", k.getCustomer());
		assertEquals(2, k.getLicenseModel());
		assertEquals(4, k.getLicenseType());
		assertTrue(k.expirationDateIsDefined());
		assertEquals(50, k.getQuota());
		assertFalse(k.usageIsDefined());
		assertEquals("edition=pro", k.getOptions());
		assertTrue(k.getPublished());
		assertEquals("KEYTEXT-k1", k.getLicenseKey());
		EZLicenseKey k3 = db.findRow("k3");
		// Fields never set must report themselves undefined rather than carry a default value.
		assertFalse(k3.publishedIsDefined() || k3.quotaIsDefined() || k3.expirationDateIsDefined());
		assertNull(k3.getOptions());
		assertNull(db.findRow("k9"));
	}

	@Test
	public void filtersByNamesDatesStateExpiryAndQuota() throws Exception {
		assertEquals(3, db.getMatchingEZKeys("", "", null, null, true, true, -1, -1).size());
		// The customer match ignores case and matches part of a name: "acme" finds both "Acme" and
		// "Acme Corp".
		assertEquals(2, db.getMatchingEZKeys("acme", null, null, null, true, true, -1, -1).size());
		// A quoted name is matched exactly, so k1 ("Acme") comes first.
		Vector v = db.getMatchingEZKeys("\"Acme\"", "", null, null, true, true, -1, -1);
		assertEquals("k1", ((EZLicenseKey) v.get(0)).getId());
		// With only the first state flag set, two rows come back. k3, whose published flag was
		// never set, counts along with k1; the second flag alone returns just k2.
		assertEquals(2, db.getMatchingEZKeys("", "", null, null, true, false, -1, -1).size());
		assertEquals(1, db.getMatchingEZKeys("", "", null, null, false, true, -1, -1).size());
		// A window from 6 days ago to now keeps k2 (5 days old) and k3 (1 day old) but drops k1
		// (10 days old).
		assertEquals(2, db.getMatchingEZKeys("", "", new Date(System.currentTimeMillis() - 6 * DAY), new Date(), true, true, -1, -1).size());
		// Only k1 expires, 5 days from now. Expiry within 7 days finds it; within 2 days finds
		// nothing.
		assertEquals(1, db.getMatchingEZKeys("", "", null, null, true, true, 7, -1).size());
		assertEquals(0, db.getMatchingEZKeys("", "", null, null, true, true, 2, -1).size());
		// A quota limit of 100 keeps only k1 (50). k2 (500) is over the limit, and k3 has no
		// quota.
		assertEquals(1, db.getMatchingEZKeys("", "", null, null, true, true, -1, 100).size());
	}

	@Test
	public void updateDeleteAndDuplicateIds() throws Exception {
		EZLicenseKey k = db.findRow("k3");
		k.setPublished(true);
		db.updateRow(k);
		assertTrue(db.findRow("k3").getPublished());
		try {
			db.updateRow(key("k9", "Acme", "Editor", 0));
			fail();
		} catch (EZDBMissingKeyException e) {
			assertEquals("License key 'k9' does not exist.", e.getMessage());
		}
		assertTrue(db.deleteRow("k2"));
		assertNull(db.findRow("k2"));

		// ids are not checked on insert; a stored duplicate is reported, not half-deleted
		db.insertRow(key("k3", "Globex", "Viewer", 0), false);
		try {
			db.deleteRow("k3");
			fail();
		} catch (EZDBDuplicateKeyException e) {
			assertEquals("License key 'k3' already exists.", e.getMessage());
		}
		try {
			// An update on a duplicated id throws and writes nothing; the Initech search below
			// proves no row changed.
			db.updateRow(key("k3", "Initech", "Viewer", 0));
			fail();
		} catch (EZDBDuplicateKeyException e) {
		}
		db.insertRow(key("k4", "Globex", "Viewer", 0), false);
		assertEquals(0, db.getMatchingEZKeys("Initech", "", null, null, true, true, -1, -1).size());
		// After reopening: k1, the two k3 rows and k4, with k2 deleted.
		assertEquals(4, new EZLicenseKeyDB(new File(tmp.getRoot(), "ezlicdb").getPath(), false)
				.getMatchingEZKeys("", "", null, null, true, true, -1, -1).size());
	}

	@Test
	public void modelAndTypeWordsRoundTrip() throws Exception {
		int[][] pairs = { { 1, 1 }, { 1, 2 }, { 1, 3 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 4 } };
		for (int[] p : pairs) {
			assertEquals(p[0], EZLicenseKeyDB.mapLicenseModelFromString(EZLicenseKeyDB.mapLicenseModelToString(p[0])));
			// The type-to-word mapping needs the model as well as the type, while mapping back
			// needs only the word.
			assertEquals(p[1], EZLicenseKeyDB.mapLicenseTypeFromString(EZLicenseKeyDB.mapLicenseTypeToString(p[0], p[1])));
		}
		try {
			EZLicenseKeyDB.mapLicenseTypeFromString("bogus");
			fail();
		} catch (Exception e) {
		}
	}
}
