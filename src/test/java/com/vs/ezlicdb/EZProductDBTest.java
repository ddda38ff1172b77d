package com.vs.ezlicdb;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vs.ezdbmgr.EZDBDuplicateKeyException;
import com.vs.ezdbmgr.EZDBMissingKeyException;

public class EZProductDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static EZProduct product(String name, String pwd, String... options) {
		EZProduct p = new EZProduct();
		p.setProductName(name);
		p.setAppPwd(pwd);
		Vector v = new Vector();
		// Options come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		// Only the first option is enabled.
		for (int i = 0; i < options.length; i += 2) {
			EZProduct.OptionDataHolder o = new EZProduct.OptionDataHolder();
			o.setOptionEnabled(i == 0);
			o.setOptionName(options[i]);
			o.setOptionValue(options[i + 1]);
			v.add(o);
		}
		p.setOptionData(v);
		return p;
	}

	@Test
	public void storesOptionsAndPasswordAndEnforcesUniqueNames() throws Exception {
		String path = new File(tmp.getRoot(), "ezproddb").getPath();
		EZProductDB db = new EZProductDB(path, false);
		// The ';' in an option value must survive storage unchanged.
		db.insertRow(product("Editor Pro", "s3cret", "edition", "std;pro", "seats", "5"), true);
		// A blank password is read back as null, as asserted below.
		db.insertRow(product("Viewer", "  "), true);

		// Read through a new instance, so the options and password come from the stored file.
		EZProduct p = new EZProductDB(path, false).findRow("Editor Pro");
		assertEquals("s3cret", p.getAppPwd());
		assertEquals(2, p.getOptionData().size());
		EZProduct.OptionDataHolder o = (EZProduct.OptionDataHolder) p.getOptionData().get(0);
		assertTrue(o.getOptionEnabled());
		assertEquals("edition", o.getOptionName());
		assertEquals("std;pro", o.getOptionValue());
		assertFalse(((EZProduct.OptionDataHolder) p.getOptionData().get(1)).getOptionEnabled());
		EZProduct v = db.findRow("Viewer");
		assertNull(v.getAppPwd());
		assertEquals(0, v.getOptionData().size());
		assertNull(db.findRow("Nothing"));

		try {
			db.insertRow(product("Viewer", null), true);
			fail();
		} catch (EZDBDuplicateKeyException e) {
			assertEquals("Product 'Viewer' already exists.", e.getMessage());
		}
		try {
			db.updateRow(product("Player", null));
			fail();
		} catch (EZDBMissingKeyException e) {
			assertEquals("Product 'Player' does not exist.", e.getMessage());
		}
	}

	@Test
	public void filtersByNameAndDeletes() throws Exception {
		EZProductDB db = new EZProductDB(new File(tmp.getRoot(), "ezproddb").getPath(), false);
		db.insertRow(product("Viewer", null), true);
		db.insertRow(product("Editor Pro", null), true);
		db.insertRow(product("Editor", null), true);
		assertEquals(3, db.getMatchingEZProducts("", null, null).size());
		Vector v = db.getMatchingEZProducts("EDIT", null, null);
		assertEquals(2, v.size());
		// Both names containing "EDIT" match regardless of case. "Editor" comes first although it
		// was inserted after "Editor Pro".
		assertEquals("Editor", ((EZProduct) v.get(0)).getProductName());
		// Quotes ask for an exact name, so "Editor Pro" is not returned.
		assertEquals(1, db.getMatchingEZProducts("\"Editor\"", null, null).size());
		assertTrue(db.deleteRow("Editor"));
		// Deleting a name that is no longer present returns false instead of throwing.
		assertFalse(db.deleteRow("Editor"));
		assertEquals(1, db.getMatchingEZProducts("\"Editor Pro\"", null, null).size());
	}
}
