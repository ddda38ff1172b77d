package com.vs.ezlicdb;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezdbmgr.EZDBRowManager;

/**
 * The product table, data/ezproddb, one row per product name, in the layout of the product XML
 * export.
 */
public class EZProductDB implements EZDBRowManager {

	private final EZDBManager dbm;

	/** The installation's product table. */
	public EZProductDB() {
		dbm = new EZDBManager(this, null, false);
	}

	/** A product table (or product XML file) at the given path. */
	public EZProductDB(String dbFilePath, boolean deleteExisting) {
		dbm = new EZDBManager(this, dbFilePath, deleteExisting);
	}

	public EZDBManager getDbm() {
		return dbm;
	}

	public void insertRow(EZProduct product, boolean chkDupKey) throws Exception {
		dbm.insertRow(product, chkDupKey);
	}

	public void updateRow(EZProduct product) throws Exception {
		dbm.updateRow(product);
	}

	public boolean deleteRow(String productName) throws Exception {
		return dbm.deleteRow(productName);
	}

	/** Returns null when there is no such product. */
	public EZProduct findRow(String productName) throws Exception {
		return (EZProduct) dbm.findRow(productName);
	}

	/** Products whose name matches (see EZDBUtil.matchName), created within [from, to]. */
	public Vector getMatchingEZProducts(final String name, final Date from, final Date to) throws Exception {
		return dbm.getMatchingRows(new EZDBUtil.RowFilter() {
			public boolean accepts(Object row) {
				EZProduct p = (EZProduct) row;
				return EZDBUtil.matchName(name, p.getProductName())
						&& EZDBUtil.inDateRange(p.getCreationDate(), from, to);
			}
		});
	}

	// --- EZDBRowManager

	public String getDbSubDirectory() { return "data"; }
	public String getDbFileName() { return "ezproddb"; }
	public String getDefaultCsvFileName() { return "products"; }
	public String getDefaultCsvFileNameExtension() { return "csv"; }
	public String getDefaultXmlFileName() { return "products"; }
	public String getDefaultXmlFileNameExtension() { return "xml"; }
	public String getTableName() { return "product"; }
	/**
	 * Must match the attribute createNode writes and matchUniqueId compares.
	 */
	public String getIdKeyName() { return "product-name"; }

	public String getId(Object row) {
		return ((EZProduct) row).getProductName();
	}

	public Element createNode(Object row, Document doc) throws Exception {
		EZProduct p = (EZProduct) row;
		Element el = doc.createElement("product");
		// Option attributes below are set directly, because a holder never has a null name or
		// value.
		EZDBUtil.setAttr(el, "create-date", EZDBUtil.formatDate(p.getCreationDate()));
		EZDBUtil.setAttr(el, "mod-date", EZDBUtil.formatDate(p.getModificationDate()));
		EZDBUtil.setAttr(el, "product-name", p.getProductName());
		EZDBUtil.setAttr(el, "app-password", p.getAppPwd());
		EZDBUtil.setAttr(el, "app-public-key", p.getAppPubkey());
		// Options are written in list order and read back in document order, so their order is
		// kept.
		Enumeration en = p.getOptionData().elements();
		while (en.hasMoreElements()) {
			EZProduct.OptionDataHolder odh = (EZProduct.OptionDataHolder) en.nextElement();
			Element option = doc.createElement("option");
			option.setAttribute("option-enabled", String.valueOf(odh.getOptionEnabled()));
			option.setAttribute("option-name", odh.getOptionName());
			option.setAttribute("option-value", odh.getOptionValue());
			el.appendChild(option);
		}
		return el;
	}

	public Object parseNode(Element el) throws Exception {
		EZProduct p = new EZProduct();
		p.setProductName(EZDBUtil.attr(el, "product-name"));
		p.setCreationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "create-date")));
		p.setModificationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "mod-date")));
		p.setAppPwd(EZDBUtil.attr(el, "app-password"));
		p.setAppPubkey(EZDBUtil.attr(el, "app-public-key"));
		Vector options = new Vector();
		// Finds option elements at any depth below the product, not only direct children.
		NodeList list = el.getElementsByTagName("option");
		for (int i = 0; i < list.getLength(); i++) {
			Element option = (Element) list.item(i);
			EZProduct.OptionDataHolder odh = new EZProduct.OptionDataHolder();
			// A missing attribute reads as "", so the option comes back disabled.
			odh.setOptionEnabled(Boolean.valueOf(option.getAttribute("option-enabled")).booleanValue());
			odh.setOptionName(option.getAttribute("option-name"));
			odh.setOptionValue(option.getAttribute("option-value"));
			options.addElement(odh);
		}
		p.setOptionData(options);
		return p;
	}

	public boolean matchUniqueId(Element el, String id) throws Exception {
		// A missing attribute reads as "", so it never matches a non-empty name.
		return el.getAttribute("product-name").equals(id);
	}

	/** The predicate is the filter object built by getMatchingEZProducts. */
	public boolean matchPredicate(Element el, Object predicate) throws Exception {
		return ((EZDBUtil.RowFilter) predicate).accepts(parseNode(el));
	}

	public String makeDupKeyMsg(String id) {
		return "Product '" + id + "' already exists.";
	}

	public String makeMissingKeyMsg(String id) {
		return "Product '" + id + "' does not exist.";
	}
}
