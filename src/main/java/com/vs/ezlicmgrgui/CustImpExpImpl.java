/*
 * Converts EZCustomer records into export text (XML, CSV, tab-delimited and plain text) and parses
 * CSV and tab-delimited text back into EZCustomer objects. It implements ImpExpInterface: callers
 * get per-format headers and footers, one string per customer from the create methods, and one
 * customer object per record from the parse methods. CSV and tab share one writer and one parser
 * that differ only in the delimiter and depend on the same fixed order of thirty fields. XML, INI,
 * KEY and text parsing, and INI and KEY writing, always throw. Database managers come from
 * EZCustomerDB, and the on-screen table from a FilterCustomersMediator stored on the dialog.
 */
package com.vs.ezlicmgrgui;

import com.vs.ezdbmgr.EZDBManager;
import com.vs.ezlicdb.EZCustomer;
import com.vs.ezlicdb.EZCustomerDB;

import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * Holds no state, so one instance can serve every export or import call.
 */
public class CustImpExpImpl implements ImpExpInterface {

	/**
	 * The header opens the customer-list root element and the footer closes it, so the customer
	 * elements from createXmlRecord go between the two.
	 */
	public String getXmlHeader(Object settings) { return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<customer-list>"; }
	/**
	 * CSV and tab-delimited output gets no header or footer text; these methods return null.
	 */
	public String getCsvHeader(Object settings) { return null; }
	public String getTabHeader(Object settings) { return null; }
	/**
	 * Ends with a newline, while each text record starts with one.
	 */
	public String getTxtHeader(Object settings) { 
		return "Customer List:\n--------------\n"; }
	public String getXmlFooter(Object settings) { return "</customer-list>"; }
	public String getCsvFooter(Object settings) { return null; }
	public String getTabFooter(Object settings) { return null; }
	public String getTxtFooter(Object settings) { return "---------------"; }
	
	/**
	 * Export reads from the manager of a default EZCustomerDB, while import builds one from a file
	 * name.
	 */
	public EZDBManager makeDbm(Object settings) { return new EZCustomerDB().getDbm(); }
	/**
	 * The dialog must already hold a FilterCustomersMediator under this client-property key; a
	 * missing property gives a NullPointerException and another type a ClassCastException.
	 */
	public JTable getUITable(Object settings, JComponent parentDialog, String key) throws Exception {
		return ((FilterCustomersMediator) parentDialog.getClientProperty(key)).getCustomersTable();
	}
	/**
	 * The false flag is passed through to EZCustomerDB unchanged.
	 */
	public EZDBManager makeImportDbm(Object settings, String fileName) { return new EZCustomerDB(fileName, false).getDbm(); }
	
	/**
	 * Customers need no setup before or cleanup after the table scan.
	 */
	public void doTableScanPreamble(Object settings) throws Exception { }
	public void doTableScanPostamble(Object settings) throws Exception { }
	/**
	 * Customer keys are used as given, with no mapping.
	 */
	public String getRealKeyFromKey(Object settings, String key) throws Exception { return key; }
	
	// escapes XML special characters in attribute values and text
	private static String xmlEscape(String value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again: "<" becomes "&lt;", whereas escaping "&" last would turn it into
		// "&amp;lt;". A null value throws NullPointerException, so the callers below pass fields
		// through fixNullString first.
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}

	/**
	 * Builds one customer element in three parts: a contact element, an isv-representative element
	 * that holds the notes, and the customer element, whose attributes are the company fields and
	 * whose children are those two parts. Dates are written as yyyy-MM-dd.
	 */
	public String createXmlRecord(Object settings, Object dbCurrRecord) throws Exception {
		EZCustomer p = (EZCustomer) dbCurrRecord;
		// Attribute values pass through fixNullString, so null becomes whatever that helper
		// returns, and are then XML-escaped before being placed between quotes.
		String contact = "\n  <contact " +
			"first-name=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getFirstName())) + "\" " +
			"last-name=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getLastName())) + "\" " +
			"contact-email=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getEMail())) + "\" " +
			"contact-altemail=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getAltEMail())) + "\" " +
			"contact-phone=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getPhone())) + "\" " +
			"contact-altphone=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getAltPhone())) + "\" " +
			"contact1=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getContact1())) + "\" " +
			"contact2=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getContact2())) + "\" " +
			"contact3=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getContact3())) + "\" " +
			"contact4=\"" + xmlEscape(ImpExpManager.fixNullString(p.getContactInfo().getContact4())) + "\" />"
			;

		// Notes
		String notes = ImpExpManager.fixNullString(p.getNotes()).trim();
		// Stays empty when the notes are blank after trimming, so the isv-representative element
		// then holds only a newline.
		String tnotes = "";
		if(notes.length() > 0) {
			if(!notes.substring(notes.length() - 1).equals("\n")) notes += "\n";
			// Each non-empty line of the notes becomes its own text element. The tokenizer drops
			// empty tokens, so blank lines vanish: " Call back\n\nMonday " trims to "Call
			// back\n\nMonday" and yields two text elements, "Call back" and "Monday".
			StringTokenizer st = new StringTokenizer(notes, "\n");
			while(st.hasMoreTokens()) {
				String noteLine = st.nextToken();
				tnotes += "\n        <text>" + xmlEscape(noteLine) + "</text>";
			}
		}

		// The notes go inside this element as child text elements, not as an attribute.
		String isvRep = "\n  <isv-representative " +
			"isv-rep-name=\"" + xmlEscape(ImpExpManager.fixNullString(p.getIsvName())) + "\" " +
			"isv-rep-title=\"" + xmlEscape(ImpExpManager.fixNullString(p.getIsvTitle())) + "\" >" +
			tnotes + "\n  </isv-representative>" 
			;
		
		// record itself
		String record = "<customer " +
			"create-date=\"" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getCreationDate()) + "\" " +
			"mod-date=\"" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getModificationDate()) + "\" " +
			"customer-name=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCustomerName())) + "\" " +
			"address1=\"" + xmlEscape(ImpExpManager.fixNullString(p.getAddress1())) + "\" " +
			"address2=\"" + xmlEscape(ImpExpManager.fixNullString(p.getAddress2())) + "\" " +
			"city=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCity())) + "\" " +
			"state=\"" + xmlEscape(ImpExpManager.fixNullString(p.getState())) + "\" " +
			"zip=\"" + xmlEscape(ImpExpManager.fixNullString(p.getZip())) + "\" " +
			"country=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCountry())) + "\" " +
			"company-phone=\"" + xmlEscape(ImpExpManager.fixNullString(p.getPhone())) + "\" " +
			"company-fax=\"" + xmlEscape(ImpExpManager.fixNullString(p.getFax())) + "\" " +
			"company-url=\"" + xmlEscape(ImpExpManager.fixNullString(p.getURL())) + "\" " +
			"company-email=\"" + xmlEscape(ImpExpManager.fixNullString(p.getEmail())) + "\" " +
			"custom1=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCustom1())) + "\" " +
			"custom2=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCustom2())) + "\" " +
			"custom3=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCustom3())) + "\" " +
			"custom4=\"" + xmlEscape(ImpExpManager.fixNullString(p.getCustom4())) + "\" >" +
			   contact + isvRep + 
			"\n</customer>"
			;

		// No trailing newline; the next record or the footer follows straight after.
		return record;
	}
	/**
	 * XML import is not supported for customers; this always throws.
	 */
	public Object parseXmlRecord(Object settings, String record) throws Exception {
		throw new Exception("Internal error: cannot parse XML record");
	}
	/**
	 * CSV and tab records share one writer and one parser, so the only difference is the
	 * delimiter.
	 */
	public String createCsvRecord(Object settings, Object dbCurrRecord) throws Exception {
		return createDelimitedRecord(settings, dbCurrRecord, ",");
	}
	public Object parseCsvRecord(Object settings, String record) throws Exception {
		return parseDelimitedRecord(settings, record, ",");
	}
	/**
	 * INI and KEY formats are not supported for customers in either direction.
	 */
	public String createIniRecord(Object settings, Object dbCurrRecord) throws Exception {
		throw new Exception("Internal error: cannot create INI record");
	}
	public Object parseIniRecord(Object settings, String record) throws Exception {
		throw new Exception("Internal error: cannot parse INI record");
	}
	public String createKeyRecord(Object settings, Object dbCurrRecord) throws Exception {
		throw new Exception("Internal error: cannot create KEY record");
	}
	public Object parseKeyRecord(Object settings, String record) throws Exception {
		throw new Exception("Internal error: cannot parse KEY record");
	}
	public String createTabRecord(Object settings, Object dbCurrRecord) throws Exception {
		return createDelimitedRecord(settings, dbCurrRecord, "\t");
	}
	public Object parseTabRecord(Object settings, String record) throws Exception {
		return parseDelimitedRecord(settings, record, "\t");
	}
	/**
	 * Unlike the delimited writer, which writes [NULL], this omits any optional field that is
	 * null. The result is meant for reading only, since parseTxtRecord always throws.
	 */
	public String createTxtRecord(Object settings, Object dbCurrRecord) throws Exception {
		EZCustomer p = (EZCustomer) dbCurrRecord;
		String record = "\n" + 
			"Customer: " + p.getCustomerName() +
			"-----------------------------------" +
			"\n\tCreation Date:\t" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getCreationDate()) +
			"\n\tModification Date:\t" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getModificationDate())
			;
		// Each optional field adds a newline, a tab, a label and a tab, so the fields line up
		// under the customer heading.
		if(p.getAddress1() != null) record += "\n\tAddress:\t" + p.getAddress1();
		if(p.getAddress2() != null) record += "\n\tAddress (continued:\t" + p.getAddress2();
		if(p.getCity() != null) record += "\n\tCity:\t" + p.getCity();
		if(p.getState() != null) record += "\n\tState:\t" + p.getState();
		if(p.getZip() != null) record += "\n\tZip:\t" + p.getZip();
		if(p.getCountry() != null) record += "\n\tCountry:\t" + p.getCountry();
		if(p.getPhone() != null) record += "\n\tPhone:\t" + p.getPhone();
		if(p.getFax() != null) record += "\n\tFax:\t" + p.getFax();
		if(p.getURL() != null) record += "\n\tURL:\t" + p.getURL();
		if(p.getEmail() != null) record += "\n\tEmail:\t" + p.getEmail();
		if(p.getCustom1() != null) record += "\n\tCustom1:\t" + p.getCustom1();
		if(p.getCustom2() != null) record += "\n\tCustom2:\t" + p.getCustom2();
		if(p.getCustom3() != null) record += "\n\tCustom3:\t" + p.getCustom3();
		if(p.getCustom4() != null) record += "\n\tCustom4:\t" + p.getCustom4();
		if(p.getContactInfo().getFirstName() != null) record += "\n\tContact First Name:\t" + p.getContactInfo().getFirstName();
		if(p.getContactInfo().getLastName() != null) record += "\n\tContact LastName:\t" + p.getContactInfo().getLastName();
		if(p.getContactInfo().getEMail() != null) record += "\n\tContact Email:\t" + p.getContactInfo().getEMail();
		if(p.getContactInfo().getAltEMail() != null) record += "\n\tContact Alternate Email:\t" + p.getContactInfo().getAltEMail();
		if(p.getContactInfo().getPhone() != null) record += "\n\tContact Phone:\t" + p.getContactInfo().getPhone();
		if(p.getContactInfo().getAltPhone() != null) record += "\n\tContact Alternate Phone:\t" + p.getContactInfo().getAltPhone();
		if(p.getContactInfo().getContact1() != null) record += "\n\tContact Custom Field #1:\t" + p.getContactInfo().getContact1();
		if(p.getContactInfo().getContact2() != null) record += "\n\tContact Custom Field #2:\t" + p.getContactInfo().getContact2();
		if(p.getContactInfo().getContact3() != null) record += "\n\tContact Custom Field #3:\t" + p.getContactInfo().getContact3();
		if(p.getContactInfo().getContact4() != null) record += "\n\tContact Custom Field #4:\t" + p.getContactInfo().getContact4();
		if(p.getIsvName() != null) record += "\n\tISV Representative:\t" + p.getIsvName();
		if(p.getIsvTitle() != null) record += "\n\tISV Title:\t" + p.getIsvTitle();
		// Notes are written raw after their own label line and may span several lines.
		if(p.getNotes() != null) record += "\n\tNotes:\n" + p.getNotes();
		return record;
	}
	public Object parseTxtRecord(Object settings, String record) throws Exception {
		throw new Exception("Internal error: trying to parse a text record");
	}
	
	/**
	 * No filtering: every record is kept on both import and export.
	 */
	public boolean checkDiscardImportRecord(Object settings, Object dbCurrRecord) throws Exception { return false; }
	public boolean checkDiscardExportRecord(Object settings, Object dbCurrRecord) throws Exception { return false; }
	
	/**
	 * Writes thirty fields in a fixed order: name, the two dates, address, city, state, zip,
	 * country, company phone, fax, URL and email, four custom fields, ten contact fields, ISV name
	 * and title, and notes. parseDelimitedRecord reads them back by position, so any change here
	 * must be made in the same place there.
	 */
	private String createDelimitedRecord(Object settings, Object dbCurrRecord, String DELIM) throws Exception {
		EZCustomer p = (EZCustomer) dbCurrRecord;
		String record;
		
		// Name, dates and first address line
		record = 
			  ImpExpManager.fixString(p.getCustomerName(), DELIM) + DELIM
			+ new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getCreationDate()) + DELIM
			+ new java.text.SimpleDateFormat("yyyy-MM-dd").format(p.getModificationDate()) + DELIM
			+ ImpExpManager.fixString(p.getAddress1(), DELIM)
			;
		
		// Remaining fields; missing values are written as [NULL]
		record += DELIM + (p.getAddress2() == null ? "[NULL]" : ImpExpManager.fixString(p.getAddress2(), DELIM));
		// City, state and zip, like name and address1, rely on fixString, which writes [NULL] for
		// a null or empty value.
		record += DELIM + ImpExpManager.fixString(p.getCity(), DELIM);
		// For example, a customer whose address2 is null gets the literal [NULL] in the fifth
		// position, so the parser still finds city as the sixth token.
		record += DELIM + ImpExpManager.fixString(p.getState(), DELIM);
		record += DELIM + ImpExpManager.fixString(p.getZip(), DELIM);
		// From here on each nullable field gets an explicit null check that writes [NULL] before
		// fixString is called.
		record += DELIM + (p.getCountry() == null ? "[NULL]" : ImpExpManager.fixString(p.getCountry(), DELIM));
		record += DELIM + (p.getPhone() == null ? "[NULL]" : ImpExpManager.fixString(p.getPhone(), DELIM));
		record += DELIM + (p.getFax() == null ? "[NULL]" : ImpExpManager.fixString(p.getFax(), DELIM));
		record += DELIM + (p.getURL() == null ? "[NULL]" : ImpExpManager.fixString(p.getURL(), DELIM));
		record += DELIM + (p.getEmail() == null ? "[NULL]" : ImpExpManager.fixString(p.getEmail(), DELIM));
		record += DELIM + (p.getCustom1() == null ? "[NULL]" : ImpExpManager.fixString(p.getCustom1(), DELIM));
		record += DELIM + (p.getCustom2() == null ? "[NULL]" : ImpExpManager.fixString(p.getCustom2(), DELIM));
		record += DELIM + (p.getCustom3() == null ? "[NULL]" : ImpExpManager.fixString(p.getCustom3(), DELIM));
		record += DELIM + (p.getCustom4() == null ? "[NULL]" : ImpExpManager.fixString(p.getCustom4(), DELIM));
		record += DELIM + (p.getContactInfo().getFirstName() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getFirstName(), DELIM));
		record += DELIM + (p.getContactInfo().getLastName() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getLastName(), DELIM));
		record += DELIM + (p.getContactInfo().getEMail() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getEMail(), DELIM));
		record += DELIM + (p.getContactInfo().getAltEMail() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getAltEMail(), DELIM));
		record += DELIM + (p.getContactInfo().getPhone() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getPhone(), DELIM));
		record += DELIM + (p.getContactInfo().getAltPhone() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getAltPhone(), DELIM));
		record += DELIM + (p.getContactInfo().getContact1() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getContact1(), DELIM));
		record += DELIM + (p.getContactInfo().getContact2() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getContact2(), DELIM));
		record += DELIM + (p.getContactInfo().getContact3() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getContact3(), DELIM));
		record += DELIM + (p.getContactInfo().getContact4() == null ? "[NULL]" : ImpExpManager.fixString(p.getContactInfo().getContact4(), DELIM));
		record += DELIM + (p.getIsvName() == null ? "[NULL]" : ImpExpManager.fixString(p.getIsvName(), DELIM));
		record += DELIM + (p.getIsvTitle() == null ? "[NULL]" : ImpExpManager.fixString(p.getIsvTitle(), DELIM));
		// An empty string counts as missing here as well as null. Present notes go through the
		// delimiter pass of fixString and then through the three-argument newline and "|" pass,
		// and the parser undoes both with matching unfixString calls.
		record += DELIM + (p.getNotes() == null || p.getNotes().equals("") ? "[NULL]" : 
			ImpExpManager.fixString(
				ImpExpManager.fixString(p.getNotes(), DELIM),
					"\n", "|")
			);
		
		// No trailing delimiter or newline: the notes are the last field.
		return record;
	}
	/**
	 * Reads the thirty fields in the same order as createDelimitedRecord and throws "Invalid
	 * record format" as soon as a field is missing. Tokens after the notes are ignored.
	 */
	private Object parseDelimitedRecord(Object settings, String record, String DELIM) throws Exception {
		EZCustomer ret = new EZCustomer();
		// Created before parsing because the ten contact fields below are set through
		// getContactInfo().
		ret.setContactInfo(new EZCustomer.EZContactInfo());
		// StringTokenizer skips empty tokens, so an empty field between two delimiters is not seen
		// as a field: every following value shifts one place left, and a record with too few
		// non-empty tokens fails with "Invalid record format". The writer emits [NULL] for every
		// missing or empty value so that such fields still produce a token.
		StringTokenizer st = new StringTokenizer(record, DELIM);
		
		// customer-name
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		// Each text field goes through unfixString with the same delimiter, which undoes the
		// fixString pass the writer applied.
		ret.setCustomerName(ImpExpManager.unfixString(st.nextToken(), DELIM));
		
		// creation date
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		// Dates use the writer's yyyy-MM-dd pattern; a token in another form makes
		// SimpleDateFormat.parse throw ParseException, which rejects the whole record.
		ret.setCreationDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(st.nextToken()));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setModificationDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse(st.nextToken()));
		
		// address
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setAddress1(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setAddress2(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCity(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setState(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setZip(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCountry(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setPhone(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setFax(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setURL(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		// Tokens thirteen to seventeen are the company email and the four custom fields, in the
		// same order as the writer.
		ret.setEMail(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCustom1(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCustom2(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCustom3(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setCustom4(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		// Tokens eighteen to twenty-seven fill the contact info in the writer's order: names,
		// emails, phones, then the four contact fields.
		ret.getContactInfo().setFirstName(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setLastName(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setEMail(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setAltEMail(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setPhone(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setAltPhone(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setContact1(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setContact2(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setContact3(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.getContactInfo().setContact4(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setIsvName(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		ret.setIsvTitle(ImpExpManager.unfixString(st.nextToken(), DELIM));
		if(!st.hasMoreTokens()) throw new Exception("Invalid record format");
		// Notes undo both writer passes: the delimiter pass inside, then the newline and "|" pass
		// around it, nested the same way as the fixString calls in createDelimitedRecord.
		ret.setNotes(ImpExpManager.unfixString(ImpExpManager.unfixString(st.nextToken(), DELIM), "\n", "|"));

		// The customer is returned as a new object; storing it is left to the caller.
		return ret;
	}

}
