package com.vs.ezlicdb;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vs.ezdbmgr.EZDBDuplicateKeyException;
import com.vs.ezdbmgr.EZDBMissingKeyException;

public class EZCustomerDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EZCustomerDB db;

	static EZCustomer customer(String name, String created, String notes) throws Exception {
		EZCustomer c = new EZCustomer();
		c.setCustomerName(name);
		c.setCreationDate(new SimpleDateFormat("yyyy-MM-dd").parse(created));
		c.setModificationDate(c.getCreationDate());
		c.setCity("Springfield");
		// Derives the address from the name, e.g. "Acme Corp" becomes "info@acme-corp.com".
		c.setEMail("info@" + name.toLowerCase().replace(' ', '-') + ".com");
		c.getContactInfo().setFirstName("Ann");
		// An empty phone is stored so the reload can show it comes back as null.
		c.getContactInfo().setPhone("");
		c.setNotes(notes);
		return c;
	}

	@Before
	public void setUp() throws Exception {
		db = new EZCustomerDB(new File(tmp.getRoot(), "ezcustdb").getPath(), false);
		db.insertRow(customer("Acme Corp", "2026-01-10", "gold\nsince 2020"), true);
		db.insertRow(customer("Acme", "2026-02-10", ""), true);
		db.insertRow(customer("Globex", "2026-03-10", "Silver"), true);
	}

	@Test
	public void findsStoredRowsAndNullForUnknownName() throws Exception {
		// A second instance on the same path proves the rows were persisted, not just held by db.
		EZCustomer c = new EZCustomerDB(new File(tmp.getRoot(), "ezcustdb").getPath(), false)
				.findRow("Acme Corp");
		assertEquals("Springfield", c.getCity());
		assertEquals("info@acme-corp.com", c.getEmail());
		assertEquals("Ann", c.getContactInfo().getFirstName());
		assertNull(c.getContactInfo().getPhone());
		assertNull(c.getAddress1());
		assertEquals("gold\nsince 2020", c.getNotes());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-10"), c.getCreationDate());
		// Name lookup is case-sensitive, so a lowercase name finds nothing.
		assertNull(db.findRow("acme corp"));
	}

	@Test
	public void filtersByNameDatesAndNotes() throws Exception {
		assertEquals(3, db.getMatchingEZCustomers(null, null, null, null).size());
		// Name filtering ignores case and matches substrings, and "Acme" sorts before "Acme Corp".
		Vector v = db.getMatchingEZCustomers("acme", null, null, "");
		assertEquals(2, v.size());
		assertEquals("Acme", ((EZCustomer) v.get(0)).getCustomerName());
		// A quoted name matches exactly, so "Acme Corp" drops out.
		assertEquals(1, db.getMatchingEZCustomers("\"Acme\"", null, null, null).size());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Both date bounds are inclusive, so the rows from 02-10 and 03-10 both match.
		v = db.getMatchingEZCustomers("", f.parse("2026-02-10"), f.parse("2026-03-10"), "");
		assertEquals(2, v.size());
		v = db.getMatchingEZCustomers("", null, null, "SILVER");
		assertEquals("Globex", ((EZCustomer) v.get(0)).getCustomerName());
	}

	@Test
	public void duplicateInsertAndMissingUpdateAreRefused() throws Exception {
		try {
			db.insertRow(customer("Globex", "2026-04-01", ""), true);
			fail();
		} catch (EZDBDuplicateKeyException e) {
			assertEquals("Customer 'Globex' already exists.", e.getMessage());
		}
		try {
			db.updateRow(customer("Initech", "2026-04-01", ""));
			fail();
		} catch (EZDBMissingKeyException e) {
			assertEquals("Customer 'Initech' does not exist.", e.getMessage());
		}
		EZCustomer c = db.findRow("Globex");
		c.setCity("Shelbyville");
		db.updateRow(c);
		assertEquals("Shelbyville", db.findRow("Globex").getCity());
	}

	@Test
	public void deleteRemovesOnlyThatRowAndRollbackUndoesIt() throws Exception {
		assertTrue(db.deleteRow("Acme"));
		assertFalse(db.deleteRow("Acme"));
		assertNotNull(db.findRow("Acme Corp"));
		// With auto-commit off, the delete can be rolled back. Reopening then shows 2 rows: three
		// minus the committed "Acme" delete.
		db.getDbm().setAutoCommit(false);
		db.deleteRow("Globex");
		db.getDbm().rollback();
		db.getDbm().setAutoCommit(true);
		assertEquals(2, new EZCustomerDB(new File(tmp.getRoot(), "ezcustdb").getPath(), false)
				.getMatchingEZCustomers(null, null, null, null).size());
	}
}
