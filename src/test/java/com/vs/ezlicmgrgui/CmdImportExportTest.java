package com.vs.ezlicmgrgui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;
import com.vs.ezlicdb.EZLicenseKeyDB;
import com.vs.ezlicdb.EZProduct;
import com.vs.ezlicdb.EZProductDB;

import tests.ProgramRunner;

/** CmdImportExport run as its users run it, from an installation folder, behind the licence. */
public class CmdImportExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.getRoot();
		// These folders and the empty jar let CmdImportExport treat the temporary folder as an
		// installation folder.
		for (String d : new String[] { "lib", "extlib", "images", "errlog", "data", "export", "backup" })
			new File(home, d).mkdir();
		new File(home, "ezlicmgr25.jar").createNewFile();
	}

	private ProgramRunner run(String user, String type, String file, String... more) throws Exception {
		// args[0] is consumed by ImportBehindLicence as the configured user name. The rest are
		// CmdImportExport's own options.
		String[] args = new String[5 + more.length];
		args[0] = "vendor1";
		args[1] = "-u" + user;
		args[2] = "-cimport";
		args[3] = "-t" + type;
		args[4] = "-f" + file;
		System.arraycopy(more, 0, args, 5, more.length);
		// Runs in a child process with home as its working directory, so CmdImportExport's exit
		// codes and output can be checked.
		return ProgramRunner.run(home, ImportBehindLicence.class.getName(), args);
	}

	/**
	 * String rows are written as they stand, to give defective lines or an XML header and footer.
	 * Other rows go through the handler for the file's format.
	 */
	private void write(String file, ImpExpInterface h, Object... rows) throws Exception {
		int fmt = ImpExpManager.getFileFormat(file);
		try (PrintStream out = new PrintStream(new File(home, file))) {
			for (Object row : rows)
				out.println(row instanceof String ? row
						: fmt == ImpExpManager.IMPEXP_FORMAT_TAB ? h.createTabRecord(null, row)
						: fmt == ImpExpManager.IMPEXP_FORMAT_CSV ? h.createCsvRecord(null, row)
						: h.createXmlRecord(null, row));
		}
	}

	private static EZCustomer customer(String name, String city) throws Exception {
		EZCustomer c = ImpExpRoundTripTest.customer(name, "note");
		c.setCity(city);
		return c;
	}

	@Test
	public void importsWithEachDuplicatePolicyAndRefusesBadUserOrExtension() throws Exception {
		write("customers.csv", new CustImpExpImpl(), customer("Acme, Inc.", "Springfield"),
				customer("Globex", "Cypress Creek"), "Hooli,2026-01-01", customer("Acme, Inc.", "Elsewhere"),
				customer("Initech", "Austin"));
		// Of 5 rows: the "Hooli" line is defective, and the second "Acme, Inc." is discarded under
		// -dignore, so the first city, Springfield, is kept.
		ProgramRunner r = run("vendor1", "customer", "customers.csv", "-i", "-dignore");
		assertEquals(r.out + r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.contains("Total records processed during import: 5\n"
				+ "Number of records successfully processed: 3\n"
				+ "Number of defective records rejected: 1."));
		assertTrue(r.out, r.out.contains("Number of duplicate records discarded: 1."));
		EZCustomerDB cdb = new EZCustomerDB(new File(home, "data/ezcustdb").getPath(), false);
		assertEquals(3, cdb.getMatchingEZCustomers(null, null, null, null).size());
		assertEquals("Springfield", cdb.findRow("Acme, Inc.").getCity());
		// Defective lines go to FILE.bad and discarded duplicates to FILE.dup.
		assertEquals("Hooli,2026-01-01", new String(Files.readAllBytes(new File(home, "customers.csv.bad").toPath())).trim());
		assertTrue(new File(home, "customers.csv.dup").exists());

		EZProduct changed = ImpExpRoundTripTest.product("Editor", "new", false);
		write("products.tab", new ProdImpExpImpl(), ImpExpRoundTripTest.product("Editor", "old", true),
				ImpExpRoundTripTest.product("Viewer", null, false), "Player", changed);
		// With -dREPLACE the later "Editor" row replaces the earlier one, so its password becomes
		// "new".
		r = run("vendor1", "product", "products.tab", "-i", "-dREPLACE");
		assertEquals(r.out + r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.contains("Number of records successfully processed: 3\n"));
		assertTrue(r.out, r.out.contains("Number of duplicate records applied: 1."));
		assertEquals("new", new EZProductDB(new File(home, "data/ezproddb").getPath(), false).findRow("Editor").getAppPwd());

		write("keys.xml", new KeyImpExpImpl(), new KeyImpExpImpl().getXmlHeader(null),
				ImpExpRoundTripTest.key("K-1", "Globex", true), ImpExpRoundTripTest.key("K-2", "Globex", false),
				ImpExpRoundTripTest.key("K-1", "Initech", false), new KeyImpExpImpl().getXmlFooter(null));
		// Without a -d option a duplicate id fails the import with exit code 2. No key at all is
		// stored, so the earlier rows are not kept either.
		r = run("vendor1", "license", "keys.xml");
		assertEquals(r.out + r.err, 2, r.exitCode);
		assertTrue(r.out, r.out.contains("*** Import failed.  Details: Import Error. Details: Found duplicate record"));
		assertEquals(0, new EZLicenseKeyDB(new File(home, "data/ezlicdb").getPath(), false)
				.getMatchingEZKeys(null, null, null, null, true, true, -1, -1).size());

		// A -u user other than the configured "vendor1" exits with 6.
		r = run("intruder", "license", "keys.xml");
		assertEquals(6, r.exitCode);
		assertTrue(r.out, r.out.contains("Invalid / unauthorized username"));

		new File(home, "keys.txt").createNewFile();
		// An unsupported extension exits with 3.
		r = run("vendor1", "license", "keys.txt");
		assertEquals(3, r.exitCode);
		assertTrue(r.out, r.out.contains("Invalid file name extension."));
	}
}
