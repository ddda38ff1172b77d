package com.vs.ezdbmgr;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * These are the methods (functions) that have to be implemented for a
 * persistent db object to be serialized to XML by the EZDBManager (they are
 * used by the EZDBManager to propagate db changes, such as updates, to the
 * backing XML store.
 */
public interface EZDBRowManager {

	/**
	 * When this returns null, the file sits directly under user.dir when no path is given.
	 */
	public String getDbSubDirectory();

	/**
	 * This name is joined to the directory when the manager is built without an explicit path.
	 */
	public String getDbFileName();

	public String getDefaultCsvFileName();

	public String getDefaultCsvFileNameExtension();

	public String getDefaultXmlFileName();

	public String getDefaultXmlFileNameExtension();
	
	/**
	 * The element name of a row; the root element is this name plus "-list".
	 */
	public String getTableName();
	
	/**
	 * getId's value is matched against this field by matchUniqueId. Two rows with one value make
	 * every lookup of that value throw.
	 */
	public String getIdKeyName(); /* the id-field. This must always be unique for the object/rows */

	/**
	 * Lookups, deletes and the duplicate and missing messages all use this value as the row id.
	 */
	public String getId(Object obj); /* the actual id value for this object */

	// must implement for proper use of EZDBManager:
	public Element createNode(Object row, Document inDoc) throws Exception; /* builds the XML element for a row */

	/**
	 * Must rebuild a row from the element built by createNode. getMatchingRows sorts the results,
	 * so the rows must be mutually Comparable.
	 */
	public Object parseNode(Element node) throws Exception; /* restores a row from its XML element */
	
	/**
	 * @return
	 *         <ul>
	 *         <li>true - if the given node matches on the given uniqueId for this instance 
	 *         <li>false - if no unique PK match
	 *         </ul>
	 */
	public boolean matchUniqueId(Element node, String uniqueId) throws Exception;
	
	/**
	 * <p>With the passed predicate object, the code can make decisions
	 * and return 'true' if the node matches the predicate (criteria)
	 * or 'false' if no match. Calling code is responsible for creating
	 * and passing the selection criteria object.
	 *
	 * @param node the node to check
	 * @param predicate an object to use to decide if match or not.
	 *
	 * @return 'true' if match was found
	 */
	public boolean matchPredicate(Element node, Object predicate) throws Exception;
	
	/**
	 * Its result becomes the EZDBDuplicateKeyException message.
	 */
	public String makeDupKeyMsg(String valueStr);
	
	/**
	 * Its result becomes the EZDBMissingKeyException message.
	 */
	public String makeMissingKeyMsg(String valueStr);
}
