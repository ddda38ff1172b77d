package com.vs.ezlicmgrgui;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZLicenseKey;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;

/** Customers, products and keys exported to csv, tab and xml and imported back unchanged. */
public class ImpExpRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static EZCustomer customer(String name, String notes) throws Exception {
		EZCustomer c = new EZCustomer();
		c.setCustomerName(name);
		// Fixed dates make the exported text identical after import.
		c.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"));
		c.setModificationDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-02"));
		c.setAddress1("1 Main St");
		c.setCity("Springfield");
		c.setURL("http://example.com");
		c.getContactInfo().setFirstName("Ann");
		c.getContactInfo().setEMail("ann@example.com");
		c.setIsvName("Bob");
		c.setNotes(notes);
		return c;
	}

	static EZProduct product(String name, String pwd, boolean withOption) {
		EZProduct p = new EZProduct();
		p.setProductName(name);
		if (withOption) {
			EZProduct.OptionDataHolder o = new EZProduct.OptionDataHolder();
			o.setOptionEnabled(true);
			o.setOptionName("edition");
			o.setOptionValue("std;pro");
			p.getOptionData().add(o);
		}
		p.setAppPwd(pwd);
		// The public key is derived from the password string and is null when there is none.
		p.setAppPubkey(pwd == null ? null : "PUB" + pwd);
		return p;
	}

	static EZLicenseKey key(String id, String customer, boolean full) {
		EZLicenseKey k = new EZLicenseKey();
		k.setId(id);
		k.setCreationDate(new java.util.Date());
		k.setCreator("vendor");
		k.setProduct("Editor");
		k.setCustomer(customer);
		k.setLicenseModel(full ? 2 : 1);
		k.setLicenseType(full ? 3 : 2);
		if (full) {
			k.setExpirationDate(new java.util.Date(System.currentTimeMillis() + 86400000L));
			k.setQuota(10);
			k.setUsage(3);
			k.setOptions("edition=pro;seats=5");
			k.setPublished(true);
		}
		// The key text holds '+', '/' and '=', which each format must carry through unchanged.
		k.setLicenseKey("AbC123+/xyz=");
		return k;
	}

	/** Writes the rows to FILE with the handler, imports FILE into a new table, returns its rows. */
	private Vector roundTrip(ImpExpInterface h, Object[] rows, String file, EZDBManager target) throws Exception {
		String path = new File(tmp.getRoot(), file).getPath();
		int fmt = ImpExpManager.getFileFormat(path);
		// Opens PATH for writing. Nothing counts as exported until commit().
		ImpExpManager out = new ImpExpManager(h, Boolean.FALSE, path, true, fmt);
		for (Object row : rows)
			out.writeOutputRecord(row);
		out.commit();
		ImpExpManager in = new ImpExpManager(h, null, path, false, fmt);
		long n = in.importToDb(target, false, false, false,
				fmt == ImpExpManager.IMPEXP_FORMAT_XML ? h.makeImportDbm(null, path) : null);
		assertEquals(rows.length, n);
		return target.getMatchingRows(null);
	}

	private static void assertSameRecords(ImpExpInterface h, Object[] expected, Vector actual) throws Exception {
		assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++) {
			// Rows are compared through the handler's own csv and xml output, by position, so the
			// target must return rows in the expected order.
			assertEquals(h.createCsvRecord(Boolean.FALSE, expected[i]), h.createCsvRecord(Boolean.FALSE, actual.get(i)));
			assertEquals(h.createXmlRecord(Boolean.FALSE, expected[i]), h.createXmlRecord(Boolean.FALSE, actual.get(i)));
		}
	}

	@Test
	public void everyFormatRoundTrips() throws Exception {
		EZCustomer noCity = customer("Umbrella", "");
		noCity.setCity("");
		// A comma, '&', angle brackets and a newline exercise quoting and escaping in each format;
		// the third customer has an empty city.
		Object[] customers = { customer("Globex", ""), customer("Smith & Sons, Inc.", "gold <vip>\nline two"), noCity };
		EZProduct noPassword = product("Writer", null, false);
		// An empty password stored alongside a public key must round-trip as well.
		noPassword.setAppPwd("");
		noPassword.setAppPubkey("PUBWRITER");
		Object[] products = { product("Editor", "s3cret", true), product("Player", "pw", false), product("Viewer", null, false), noPassword };
		Object[] keys = { key("K-2", "Globex", false), key("K-1", "Smith & Sons, Inc.", true) };
		for (String ext : new String[] { "csv", "tab", "xml" }) {
			ImpExpInterface h = new CustImpExpImpl();
			assertSameRecords(h, customers, roundTrip(h, customers, "customers." + ext,
					new EZCustomerDB(new File(tmp.getRoot(), "c-" + ext).getPath(), false).getDbm()));
			h = new ProdImpExpImpl();
			assertSameRecords(h, products, roundTrip(h, products, "products." + ext,
					new EZProductDB(new File(tmp.getRoot(), "p-" + ext).getPath(), false).getDbm()));
			h = new KeyImpExpImpl();
			assertSameRecords(h, keys, roundTrip(h, keys, "keys." + ext,
					new EZLicenseKeyDB(new File(tmp.getRoot(), "k-" + ext).getPath(), false).getDbm()));
		}
	}

	@Test
	public void aFailedExportPutsThePreviousFileBack() throws Exception {
		File file = tmp.newFile("customers.csv");
		java.nio.file.Files.write(file.toPath(), "earlier export\n".getBytes("UTF-8"));
		ImpExpManager out = new ImpExpManager(new CustImpExpImpl(), Boolean.FALSE, file.getPath(), true,
				ImpExpManager.IMPEXP_FORMAT_CSV);
		// Rolling back an export opened on an existing file must restore that file's earlier
		// content.
		out.rollback();
		assertEquals("earlier export\n", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
	}
}
