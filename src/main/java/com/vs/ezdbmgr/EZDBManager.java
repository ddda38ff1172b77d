package com.vs.ezdbmgr;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Stores rows, as described by an EZDBRowManager, in a single XML file.
 */
public class EZDBManager {

	private EZDBRowManager rowManager = null;
	private Document doc = null;
	private File dbFile = null;
	private DocumentBuilderFactory dbf = null;
	private DocumentBuilder db = null;
	private Element documentRoot = null;
	/**
	 * Only records that initFile has run; getDocument still calls initFile on every access.
	 */
	private boolean opened = false;
	/**
	 * True while doc holds changes that are not yet written to dbFile.
	 */
	private boolean isDirty = false;
	private boolean autoCommit = true;

	/**
	 * With a null path the file goes under user.dir, plus the sub-directory when one is given,
	 * named by getDbFileName. Deleting only removes the old file (one that cannot be deleted throws
	 * IllegalStateException); initFile writes the empty root on first use.
	 */
	public EZDBManager(EZDBRowManager inRowManager, String dbFilePathStr,
			boolean deleteExisting) {

		rowManager = inRowManager;

		if (dbFilePathStr != null) {
			dbFile = new File(dbFilePathStr);
		} else {
			// For example, user.dir "/opt/app", sub-directory "data" and file name "ezcustdb" give
			// "/opt/app/data/ezcustdb".
			String newPath = System.getProperty("user.dir");
			newPath += System.getProperty("file.separator");
			newPath += (rowManager.getDbSubDirectory() == null ? "" : rowManager.getDbSubDirectory());
			newPath += (rowManager.getDbSubDirectory() == null ? "" :System.getProperty("file.separator"));
			dbFile = new File(newPath, rowManager.getDbFileName());
		}

		// Delete the existing file and re-create it, if so desired:
		if (deleteExisting && dbFile.exists()) {

			String path = dbFile.getAbsolutePath();
			boolean deleted = dbFile.delete();
			if (!deleted) {
				throw new IllegalStateException("*** Cannot delete existing db file: '"
								+ dbFile.getAbsolutePath() + "' ***");
			}
			// A fresh File for the same path, so later exists() checks see the file's current
			// state.
			dbFile = new File(path);
		}
	}
	
	public boolean checkFileExists() throws Exception {

		return dbFile.exists();
	}

	public void setAutoCommit(boolean inAutoCommit) {

		autoCommit = inAutoCommit;
	}

	public void commit() throws Exception {

		// With no pending change, commit leaves the file untouched.
		if (isDirty) {
			if (!opened)
				initFile();

			// The whole document is written to a sibling file, for example
			// "/opt/app/data/ezcustdb.new". Only then is it swapped in, so the old file stays
			// whole if serialization fails.
			String absPath = dbFile.getAbsolutePath();
			String dbNewPath = absPath + ".new";
			File dbNewFile = new File(dbNewPath);
			// An existing ".new" file is not an error here; the FileWriter below truncates it.
			dbNewFile.createNewFile();

			// Now write our modified XML out to it,
			// then flip the old and new files:
			OutputFormat of = new OutputFormat(doc);
			FileWriter sw = new FileWriter(dbNewFile, java.nio.charset.StandardCharsets.UTF_8);
			try {
				XMLSerializer serializer = new XMLSerializer(sw, of);
				serializer.asDOMSerializer();
				serializer.serialize(doc.getDocumentElement());
				sw.flush();
			} finally {
				sw.close();
			}

			// Now, we replace the 'dbFile' with the 'dbNewFile':
			boolean deleteSuccessful = dbFile.delete();

			// Stops before the rename, so the ".new" copy is left on disk and isDirty stays true.
			if (!deleteSuccessful) {
				throw new Exception("*** Cannot delete old db file: '"
						+ dbFile.getAbsolutePath() + "' ***");
			}

			// A fresh File for the same path after the delete, so the rename targets the current
			// state of the path.
			dbFile = new File(absPath);
			boolean renameSuccessful = dbNewFile.renameTo(dbFile);
			if (!renameSuccessful) {
				throw new Exception("*** Cannot rename new db file '"
						+ dbNewFile.getAbsolutePath() + "' to old ***");
			}

			dbFile = new File(absPath);
			if (!dbFile.exists()) {
				throw new Exception(
						"*** Internal error: newly-renamed-to file "
								+ dbFile.getAbsolutePath()
								+ " thinks it doesn't exist! ***");
			}

			// Cleared only after the swap succeeds; any exception above leaves the changes
			// pending.
			isDirty = false;
		}
	}

	/**
	 * Drops the in-memory document so the next getDocument reparses the last committed file;
	 * nothing is restored when no change is pending.
	 */
	public void rollback() throws Exception {

		if (isDirty) {
			if (!opened)
				initFile();

			// Remove the .new file, if it exists (it shouldn't)
			String dbNewPath = dbFile.getAbsoluteFile() + ".new";
			File dbNewFile = new File(dbNewPath);
			if (dbNewFile.exists()) {
				dbNewFile.delete(); // will be recreated by commit
			}

			// Kill the current Document object, to restore from disk:
			doc = null;
			// With autoCommit on, every change is already committed, so this has nothing left to
			// undo.
			isDirty = false;
		}
	}

	public void insertRow(Object row, boolean chkdupkey) throws Exception {

		insertOrReplaceRow(row, chkdupkey, false);
	}

	/**
	 * Returns 'true' if the row was replaced. 'false' otherwise
	 */
	public boolean insertOrReplaceRow(Object row, boolean chkdupkey,
			boolean replaceIfExists) throws Exception {

		boolean replaced = false;

		if (!opened)
			initFile();

		// With chkdupkey false, no lookup is made and a second row with the same id can be
		// appended; later lookups of that id then throw EZDBDuplicateKeyException.
		if (chkdupkey) {

			// Step 1: See if a node with this idField value exists:
			Element aDupNode = getNodeById(rowManager.getId(row));

			// Replacement is delete-then-append, so the replaced row moves to the end of the
			// root's children.
			if (aDupNode != null && !replaceIfExists) {
				throw new EZDBDuplicateKeyException(
						rowManager.makeDupKeyMsg(rowManager.getId(row)));
			} else if (aDupNode != null) {
				// otherwise, we okay to do the deletion, and continue as if this
				// never happened:
				deleteRow(rowManager.getId(row));
				replaced = true;
			}
		}

		// Step 2: Add this row to the root element of the document.
		Document doc = getDocument();
		// The root is re-read from the current document, because the document is reparsed after a
		// rollback.
		documentRoot = doc.getDocumentElement();

		// Create and initialize the new element:
		Element newNode = rowManager.createNode(row, doc);
		documentRoot.appendChild(newNode);

		// With autoCommit off, the change stays in memory until commit, or is discarded by
		// rollback.
		isDirty = true;

		// With autoCommit on, every single change rewrites the whole file.
		if (autoCommit)
			commit();

		return replaced;
	}

	/**
	 * Replaces the row with this row's id in place, keeping its position. Throws
	 * EZDBMissingKeyException if no row has the id, and EZDBDuplicateKeyException if two do.
	 */
	public void updateRow(Object row) throws Exception {

		if (!opened)
			initFile();

		boolean updated = false;

		// Get the doc
		Document doc = getDocument(); // throws
		documentRoot = doc.getDocumentElement();

		// Create and initialize the updated element:
		Element replacement = rowManager.createNode(row, doc);

		// A duplicated id throws here, before any row is changed.
		getNodeById(rowManager.getId(row));

		// Iterate through the nodes and redo the one that needs it:
		NodeList rowKids = documentRoot.getChildNodes();
		for (int ii = 0; ii < rowKids.getLength(); ii++) {
			// Every child of the root is cast to Element, so the file must hold only row elements
			// there (no whitespace text nodes), or this throws ClassCastException.
			Element current = (Element) rowKids.item(ii);
			// The loop goes on after a match, so a second row with the same id is reported as a
			// duplicate.
			if (rowManager.matchUniqueId(current, rowManager.getId(row))) {
				// should be unique
				if (updated) {
					throw new EZDBDuplicateKeyException(
							rowManager.makeDupKeyMsg(rowManager.getId(row)));
				}
				// replaceChild keeps the list length, so the index stays valid.
				documentRoot.replaceChild(replacement, current);
				updated = true;
			}
		}

		if (!updated) {
			throw new EZDBMissingKeyException(
					rowManager.makeMissingKeyMsg(rowManager.getId(row)));
		}

		isDirty = true;

		if (autoCommit)
			commit();
	}

	// returns true if the row was found and deleted
	public boolean deleteRow(String rowId) throws Exception {

		if (!opened) {
			initFile();
		}

		boolean deleted = false;

		// Step 1: Get the doc:
		Document doc = getDocument(); // throws
		documentRoot = doc.getDocumentElement();

		// A duplicated id throws here, before any row is removed.
		getNodeById(rowId);

		// Step 2: Find the node and delete it:
		NodeList rowKids = documentRoot.getChildNodes();
		for (int ii = 0; ii < rowKids.getLength(); ii++) {

			// Same rule as updateRow: the root must hold only Element children.
			Element current = (Element) rowKids.item(ii);

			if (rowManager.matchUniqueId(current, rowId)) {

				// should be unique
				if (deleted) {
					throw new EZDBDuplicateKeyException(
							rowManager.makeDupKeyMsg(rowId));
				}

				// Deletion is in place, but not yet truly committed. The live list shifts down,
				// so the same index is looked at again.
				documentRoot.removeChild(current);
				deleted = true;
				ii--;
			}
		}

		// When nothing matched, no commit is made and false is returned.
		if (deleted) {
			isDirty = true;

			if (autoCommit)
				commit();
		}

		return deleted;
	}

	/**
	 * Given a row id, return the matching row object, or null if the id was
	 * not found. Throws if the id is duplicated in the database.
	 */
	public Object findRow(String searchRowId) throws Exception {

		if (!opened)
			initFile();

		Object row = null;

		Element found = getNodeById(searchRowId);

		if (found != null) {
			row = rowManager.parseNode(found);
		}

		// otherwise, not found.
		return row;
	}

	/**
	 * A null predicate returns every row.
	 */
	public Vector getMatchingRows(Object predicate) throws Exception {

		if (!opened)
			initFile();

		Vector matchingRows = new Vector();
		Element currentNode = null;
		Object currentRow = null;

		// Get the doc
		Document doc = getDocument(); // throws

		// Iterate through the row nodes:
		NodeList rowKids = doc
				.getElementsByTagName(rowManager.getTableName());

		for (int ii = 0; ii < rowKids.getLength(); ii++) {
			currentNode = (Element) rowKids.item(ii);
			// Predicates are applied to the stored nodes; a row is parsed only when it is kept.
			if (predicate == null
					|| rowManager.matchPredicate(currentNode, predicate)) {
				currentRow = rowManager.parseNode(currentNode);
				matchingRows.addElement(currentRow);
			}
		}

		// The parsed row objects must implement Comparable, or the sort throws ClassCastException.
		Collections.sort(matchingRows);
		return matchingRows;
	}

	/**
	 * Calls initFile on every call, so a missing file is recreated empty. After a rollback it
	 * reparses the file.
	 */
	protected Document getDocument() throws Exception {

		initFile();
		if (doc == null) {
			// A builder is made only when a parse is needed, that is, on first use or after a
			// rollback.
			dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs:
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			doc = db.parse(dbFile.getAbsolutePath());
		}
		return doc;
	}

	/**
	 * Given a row ID to find, return the matching Element node in the
	 * document, or null if the ID was not found. Throws if the ID is
	 * duplicated in the database.
	 */
	private Element getNodeById(String searchRowId) throws Exception {

		Element found = null;

		// Iterate through the row nodes:
		NodeList rowKids = getDocument().getElementsByTagName(
				rowManager.getTableName());

		// Each lookup scans every row, so the cost grows with the table size.
		for (int ii = 0; ii < rowKids.getLength(); ii++) {
			Element current = (Element) rowKids.item(ii);
			if (rowManager.matchUniqueId(current, searchRowId)) {
				// This should be unique! Check here:
				if (found == null)
					found = current;
				else {
					throw new EZDBDuplicateKeyException(
							rowManager.makeDupKeyMsg(searchRowId));
				}
			}
		}

		// otherwise, not found.
		return found;
	}

	/**
	 * Blocks construction without a row manager and file.
	 */
	private EZDBManager() {
		// make sure default is not accessible.
	}

	/**
	 * The root element name is the table name plus "-list", matching what EZDBRowManager's
	 * getTableName describes. The table name is written unescaped, so it must be a valid XML name.
	 */
	private void initFile() throws Exception {

		// If the file didn't exist originally, we'll create it
		// here with minimal content (XML declaration and
		// empty root node).
		if (!dbFile.exists()) {
			String tableName = rowManager.getTableName();

			// A table name of "customer" gives the content "<customer-list></customer-list>" after
			// the XML declaration.
			dbFile.createNewFile();
			FileWriter sw = new FileWriter(dbFile);
			try {
				sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

				sw
						.write("<" + tableName + "-list>" + "</" + tableName
								+ "-list>");

				sw.flush();
			} finally {
				sw.close();
			}
			// A newly created empty file has nothing pending, so any earlier changes are reset
			// here too.
			isDirty = false;
		}

		// This is set even when the file already existed; only a missing file is written.
		opened = true;
	}
}
