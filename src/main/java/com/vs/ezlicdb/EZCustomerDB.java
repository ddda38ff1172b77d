package com.vs.ezlicdb;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezdbmgr.EZDBRowManager;

/**
 * The customer table, data/ezcustdb, one row per customer name. A row has the layout of the
 * customer XML export, so an exported file can be read with this row manager too.
 */
public class EZCustomerDB implements EZDBRowManager {

	private final EZDBManager dbm;

	/** The installation's customer table. */
	public EZCustomerDB() {
		// This is stored at user.dir/data/ezcustdb and created empty on first use.
		dbm = new EZDBManager(this, null, false);
	}

	/** A customer table (or customer XML file) at the given path. */
	public EZCustomerDB(String dbFilePath, boolean deleteExisting) {
		dbm = new EZDBManager(this, dbFilePath, deleteExisting);
	}

	/** The one store all of this object's methods go through, for shared transactions. */
	public EZDBManager getDbm() {
		return dbm;
	}

	public void insertRow(EZCustomer customer, boolean chkDupKey) throws Exception {
		dbm.insertRow(customer, chkDupKey);
	}

	public void updateRow(EZCustomer customer) throws Exception {
		dbm.updateRow(customer);
	}

	public boolean deleteRow(String customerName) throws Exception {
		return dbm.deleteRow(customerName);
	}

	/** Returns null when there is no such customer. */
	public EZCustomer findRow(String customerName) throws Exception {
		return (EZCustomer) dbm.findRow(customerName);
	}

	/**
	 * Customers whose name matches (see EZDBUtil.matchName), created within [from, to] and whose
	 * notes contain the given text (ignoring case); null or blank criteria match everything.
	 */
	public Vector getMatchingEZCustomers(final String name, final Date from, final Date to,
			final String notes) throws Exception {
		// matchPredicate parses each node to apply this filter, and getMatchingRows parses the
		// kept rows again for the result.
		return dbm.getMatchingRows(new EZDBUtil.RowFilter() {
			public boolean accepts(Object row) {
				EZCustomer c = (EZCustomer) row;
				return EZDBUtil.matchName(name, c.getCustomerName())
						&& EZDBUtil.inDateRange(c.getCreationDate(), from, to)
						&& (notes == null || c.getNotes().toLowerCase().indexOf(notes.trim().toLowerCase()) >= 0);
			}
		});
	}

	// --- EZDBRowManager

	public String getDbSubDirectory() { return "data"; }
	public String getDbFileName() { return "ezcustdb"; }
	public String getDefaultCsvFileName() { return "customers"; }
	public String getDefaultCsvFileNameExtension() { return "csv"; }
	public String getDefaultXmlFileName() { return "customers"; }
	public String getDefaultXmlFileNameExtension() { return "xml"; }
	public String getTableName() { return "customer"; }
	public String getIdKeyName() { return "customer-name"; }

	public String getId(Object row) {
		return ((EZCustomer) row).getCustomerName();
	}

	public Element createNode(Object row, Document doc) throws Exception {
		EZCustomer c = (EZCustomer) row;
		// The element name must match getTableName(), or getMatchingRows and getNodeById will not
		// find the row.
		Element el = doc.createElement("customer");
		// Written with the time of day; parseNode reads both the time and the day-only forms.
		EZDBUtil.setAttr(el, "create-date", EZDBUtil.formatDate(c.getCreationDate()));
		EZDBUtil.setAttr(el, "mod-date", EZDBUtil.formatDate(c.getModificationDate()));
		// setAttr skips null values, so an unset field leaves no attribute and reads back as null.
		EZDBUtil.setAttr(el, "customer-name", c.getCustomerName());
		EZDBUtil.setAttr(el, "address1", c.getAddress1());
		EZDBUtil.setAttr(el, "address2", c.getAddress2());
		EZDBUtil.setAttr(el, "city", c.getCity());
		EZDBUtil.setAttr(el, "state", c.getState());
		EZDBUtil.setAttr(el, "zip", c.getZip());
		EZDBUtil.setAttr(el, "country", c.getCountry());
		EZDBUtil.setAttr(el, "company-phone", c.getPhone());
		EZDBUtil.setAttr(el, "company-fax", c.getFax());
		EZDBUtil.setAttr(el, "company-url", c.getURL());
		EZDBUtil.setAttr(el, "company-email", c.getEmail());
		EZDBUtil.setAttr(el, "custom1", c.getCustom1());
		EZDBUtil.setAttr(el, "custom2", c.getCustom2());
		EZDBUtil.setAttr(el, "custom3", c.getCustom3());
		EZDBUtil.setAttr(el, "custom4", c.getCustom4());

		EZCustomer.EZContactInfo ci = c.getContactInfo();
		Element contact = doc.createElement("contact");
		EZDBUtil.setAttr(contact, "first-name", ci.getFirstName());
		EZDBUtil.setAttr(contact, "last-name", ci.getLastName());
		EZDBUtil.setAttr(contact, "contact-email", ci.getEMail());
		EZDBUtil.setAttr(contact, "contact-altemail", ci.getAltEMail());
		EZDBUtil.setAttr(contact, "contact-phone", ci.getPhone());
		EZDBUtil.setAttr(contact, "contact-altphone", ci.getAltPhone());
		EZDBUtil.setAttr(contact, "contact1", ci.getContact1());
		EZDBUtil.setAttr(contact, "contact2", ci.getContact2());
		EZDBUtil.setAttr(contact, "contact3", ci.getContact3());
		EZDBUtil.setAttr(contact, "contact4", ci.getContact4());
		el.appendChild(contact);

		Element isv = doc.createElement("isv-representative");
		EZDBUtil.setAttr(isv, "isv-rep-name", c.getIsvName());
		EZDBUtil.setAttr(isv, "isv-rep-title", c.getIsvTitle());
		// Each line becomes one text element, and limit -1 keeps empty lines. For example,
		// "a\n\nb\n" gives four elements "a", "", "b" and "", which parseNode joins back into the
		// same notes. Empty notes write no element.
		if (c.getNotes().length() > 0) {
			String[] lines = c.getNotes().split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				Element text = doc.createElement("text");
				text.appendChild(doc.createTextNode(lines[i]));
				isv.appendChild(text);
			}
		}
		el.appendChild(isv);
		return el;
	}

	public Object parseNode(Element el) throws Exception {
		EZCustomer c = new EZCustomer();
		c.setCustomerName(EZDBUtil.attr(el, "customer-name"));
		c.setCreationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "create-date")));
		c.setModificationDate(EZDBUtil.parseDate(EZDBUtil.attr(el, "mod-date")));
		c.setAddress1(EZDBUtil.attr(el, "address1"));
		c.setAddress2(EZDBUtil.attr(el, "address2"));
		c.setCity(EZDBUtil.attr(el, "city"));
		c.setState(EZDBUtil.attr(el, "state"));
		c.setZip(EZDBUtil.attr(el, "zip"));
		c.setCountry(EZDBUtil.attr(el, "country"));
		c.setPhone(EZDBUtil.attr(el, "company-phone"));
		c.setFax(EZDBUtil.attr(el, "company-fax"));
		c.setURL(EZDBUtil.attr(el, "company-url"));
		c.setEMail(EZDBUtil.attr(el, "company-email"));
		c.setCustom1(EZDBUtil.attr(el, "custom1"));
		c.setCustom2(EZDBUtil.attr(el, "custom2"));
		c.setCustom3(EZDBUtil.attr(el, "custom3"));
		c.setCustom4(EZDBUtil.attr(el, "custom4"));

		// Only the first contact element is read; a row without one keeps an empty contact.
		NodeList contacts = el.getElementsByTagName("contact");
		if (contacts.getLength() > 0) {
			Element contact = (Element) contacts.item(0);
			EZCustomer.EZContactInfo ci = c.getContactInfo();
			ci.setFirstName(EZDBUtil.attr(contact, "first-name"));
			ci.setLastName(EZDBUtil.attr(contact, "last-name"));
			ci.setEMail(EZDBUtil.attr(contact, "contact-email"));
			ci.setAltEMail(EZDBUtil.attr(contact, "contact-altemail"));
			ci.setPhone(EZDBUtil.attr(contact, "contact-phone"));
			ci.setAltPhone(EZDBUtil.attr(contact, "contact-altphone"));
			ci.setContact1(EZDBUtil.attr(contact, "contact1"));
			ci.setContact2(EZDBUtil.attr(contact, "contact2"));
			ci.setContact3(EZDBUtil.attr(contact, "contact3"));
			ci.setContact4(EZDBUtil.attr(contact, "contact4"));
		}

		// A row without an isv-representative element keeps empty notes.
		NodeList isvs = el.getElementsByTagName("isv-representative");
		if (isvs.getLength() > 0) {
			Element isv = (Element) isvs.item(0);
			c.setIsvName(EZDBUtil.attr(isv, "isv-rep-name"));
			c.setIsvTitle(EZDBUtil.attr(isv, "isv-rep-title"));
			NodeList texts = isv.getElementsByTagName("text");
			StringBuffer notes = new StringBuffer();
			for (int i = 0; i < texts.getLength(); i++) {
				if (i > 0)
					notes.append('\n');
				notes.append(texts.item(i).getTextContent());
			}
			c.setNotes(notes.toString());
		}
		return c;
	}

	public boolean matchUniqueId(Element el, String id) throws Exception {
		// This is an exact, case-sensitive comparison of the customer name.
		return el.getAttribute("customer-name").equals(id);
	}

	/** The predicate is the filter object built by getMatchingEZCustomers. */
	public boolean matchPredicate(Element el, Object predicate) throws Exception {
		// The cast requires the filter object built by getMatchingEZCustomers.
		return ((EZDBUtil.RowFilter) predicate).accepts(parseNode(el));
	}

	public String makeDupKeyMsg(String id) {
		return "Customer '" + id + "' already exists.";
	}

	public String makeMissingKeyMsg(String id) {
		return "Customer '" + id + "' does not exist.";
	}
}
